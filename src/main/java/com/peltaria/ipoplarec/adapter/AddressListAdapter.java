/*
 * Backs a list of addresses and lets the user mark one as the default. getView builds each row
 * from an Address and shows the default icon when is_default is "1". Tapping the icon of a
 * non-default row calls setDefaultAdress, which posts the stored user key and the address id with
 * FinalHttp. On status 1 the response handler rewrites every entry's is_default so only the tapped
 * one is "1", then refreshes the list. Any other status, a JSON error or a network failure only
 * shows a toast. One ProgressDialog, built in the constructor, is shown for each request and
 * dismissed on every outcome.
 */
package com.peltaria.ipoplarec.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.peltaria.ipoplarec.entity.Address;
import com.peltaria.ipoplarec.entity.Constant;
import com.peltaria.tutechan.R;

import java.util.ArrayList;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressListAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Address> addressList;
	private ProgressDialog pd;
	
	public AddressListAdapter(Context context, ArrayList<Address> address) {
		this.context = context;
		addressList = address;
		initPd();
	}

	@Override
	public int getCount() {
		return addressList.size();
	}

	@Override
	public Object getItem(int position) {
		return addressList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not reused; every call inflates a new row and binds a new click listener.
		View view = LayoutInflater.from(context).inflate(R.layout.address_list_item, null);
		final TextView name = (TextView) view.findViewById(R.id.name);
		final TextView phone = (TextView) view.findViewById(R.id.phone);
		final TextView address = (TextView) view.findViewById(R.id.address);
		ImageView is_defult = (ImageView) view.findViewById(R.id.is_defult);
		final int index = position;
		
		// Rows whose flag is not "1" keep whatever icon the layout gives them.
		if(addressList.get(index).getIs_default().trim().equals("1")) {
			is_defult.setImageResource(R.drawable.defult);
		}
		is_defultClick(is_defult,index);
		name.setText(addressList.get(position).getName());
		phone.setText(addressList.get(position).getMob_phone());
		address.setText(addressList.get(position).getArea_info() + " " + addressList.get(position).getAddress());
		return view;
	}
	//设置默认地址
	private void is_defultClick(ImageView iv , final int index) {
		iv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!addressList.get(index).getIs_default().equals("1")){
					setDefaultAdress(index);
				}
			}
		});
	}
	/**
	 * 
	 * 设置默认地址
	 */
	private void setDefaultAdress(final int index) {
		pd.show();
		String url = Constant.address_editdefault();
		SharedPreferences sp =  context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
		// Falls back to an empty key when none is stored; the request is still sent.
		String key = sp.getString("key", "");
		AjaxParams params = new AjaxParams();
		params.put("key", key);
		params.put("address_id", addressList.get(index).getAddressId());
		FinalHttp fh = new FinalHttp();
		fh.post(url, params,
				new AjaxCallBack<String>() {
					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						pd.dismiss();
						Toast.makeText(context, "设置默认地址失败，请检查网络", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(String t) {
						System.out.println(t.toString());
						try {
							JSONObject json = new JSONObject(t.toString());
							// getInt throws JSONException when status is absent or not numeric,
							// which lands in the catch below.
							int status = json.getInt("status");
							if(status == 1){
								Toast.makeText(context, "设置默认地址成功", Toast.LENGTH_SHORT).show();
								//设置好后在list中修改
								setDefault(index);
								pd.dismiss();
								//更新
								AddressListAdapter.this.notifyDataSetChanged();
							}else{
								pd.dismiss();
								Toast.makeText(context, "设置默认地址失败", Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							pd.dismiss();
							Toast.makeText(context, "设置默认地址失败", Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}

					// Walks the whole list so the previous default is cleared; index is the
					// position captured when the icon was tapped.
					private void setDefault(int index) {
						for (int i = 0; i < addressList.size(); i++) {
							if (i == index) {
								addressList.get(i).setIs_default("1");
							} else {
								addressList.get(i).setIs_default("0");
							}
						}
					}
				});
	}
	private void initPd() {
		pd = new ProgressDialog(context);
		pd.setTitle("提示：");
		pd.setMessage("努力加载中...");
		// Touching outside the dialog does not close it, so it stays up until a callback dismisses
		// it.
		pd.setCanceledOnTouchOutside(false);
	}
}
