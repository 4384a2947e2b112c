/*
 * Binds each order in the list to a row showing its shop, fees, goods and status, and wires the
 * row's two buttons to the actions that status allows. Tapping the shop area opens the shop
 * screen, and tapping the order area opens the order screen. The buttons open a confirm dialog
 * that posts a cancel or delete request, start payment, post a receipt confirmation, or open the
 * review screen. Both network paths share one progress dialog. When the reply has a status of 1,
 * each sends the "order_cancel" broadcast so a listener can reload the list.
 */
package com.peltaria.ipoplarec.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peltaria.ipoplarec.DIY.ListView0;
import com.peltaria.ipoplarec.entity.Constant;
import com.peltaria.ipoplarec.entity.Data;
import com.peltaria.ipoplarec.entity.Goods;
import com.peltaria.ipoplarec.entity.Order;
import com.peltaria.ipoplarec.ui.OrderCommentActivity;
import com.peltaria.ipoplarec.ui.OrderViewActivity;
import com.peltaria.ipoplarec.ui.ShopActivity;
import com.peltaria.ipoplarec.util.Pay;
import com.peltaria.tutechan.R;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter over a list of orders; the Activity is kept apart from the Context because Pay is
 * constructed with it.
 */
public class OrderShopAdapter extends BaseAdapter {
	Context context;
	List<Order> list;
	private LayoutInflater myInflater;
	private RelativeLayout layout_shop;
	/**
	 * These widget fields are overwritten on each getView call, so they only refer to the row
	 * built last; the click handlers capture the final order, not these fields.
	 */
	public TextView shop_name,totlefee,transfee,order_num;
	private RelativeLayout layout_order;
	private TextView payment_time,status,payment_totlefee;
	private Button submit_btn,cancel_btn;
	private ListView0 listView;
	private OrderAffirmZhiAdapter adapter;
	private ProgressDialog pd;
	private Activity activity;
	/**
	 * Replaced by the goods of the order being bound on each getView call, so the initial empty
	 * list is only seen before the first row is built.
	 */
	List<Goods> goodslist=new ArrayList<Goods>();
	/**
	 * The progress dialog is made once here and shared by every row's network calls; touching
	 * outside it does not cancel it.
	 */
	public OrderShopAdapter(Context context, List<Order> list,Activity activity) {
		myInflater = LayoutInflater.from(context);
		this.context=context;
		this.list=list;
		this.activity=activity;
		pd=new ProgressDialog(context);
		pd.setTitle("提示");
		pd.setMessage("努力加载中...");
		pd.setCanceledOnTouchOutside(false);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * Ignores convertView and inflates a new row each time, which lets the status branches below
	 * hide buttons or change their text without resetting them; a reused row from a "待发货" order
	 * would otherwise keep its hidden submit button.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		System.out.println("shoppinglist_getView");
		final Order order=list.get(position);
		goodslist=order.getGoodsList();
		View view = myInflater.inflate(R.layout.order_shop_item, null);
		layout_order=(RelativeLayout) view.findViewById(R.id.layout_order);
		payment_time=(TextView) view.findViewById(R.id.payment_time);
		payment_totlefee=(TextView) view.findViewById(R.id.payment_totlefee);
		status=(TextView) view.findViewById(R.id.payment_status);
		cancel_btn=(Button) view.findViewById(R.id.cancel);
		submit_btn=(Button) view.findViewById(R.id.submit);
		order_num=(TextView) view.findViewById(R.id.order_num);
		shop_name=(TextView) view.findViewById(R.id.shop_name);
		transfee=(TextView) view.findViewById(R.id.order_transfee);
		totlefee=(TextView) view.findViewById(R.id.order_totlefee);
		layout_shop=(RelativeLayout) view.findViewById(R.id.layout_shop);
		
		payment_time.setText("订单时间:"+order.getTime());
		payment_totlefee.setText("实付：￥"+order.getTotleFee());
		status.setText(order.getStatus());
		order_num.setText("订单编号:"+order.getSn());
		shop_name.setText(order.getShopName());
		transfee.setText("运费:￥"+order.getTransFee());
		totlefee.setText("店铺合计（含运费）：￥"+order.getTotleFee());
		listView=(ListView0) view.findViewById(R.id.goodslist);
		// Each row gets its own OrderAffirmZhiAdapter over this order's goods.
		adapter = new OrderAffirmZhiAdapter(view.getContext(), goodslist);
		listView.setAdapter(adapter);
		layout_shop.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(context,ShopActivity.class);
				intent.putExtra("shopid", order.getShopId());
				context.startActivity(intent);
			}
		});

		layout_order.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(context,OrderViewActivity.class);
				intent.putExtra("orderid", order.getId());
				context.startActivity(intent);
			}
		});
		// The status text picks the buttons. 待付款 (awaiting payment) keeps both buttons for cancel
		// and pay. 待发货 shows only a reminder toast. 待收货 offers tracking and receipt confirmation.
		// 待评价 offers delete and review. 已评价 and any other status offer only delete. getStatus must
		// not return null or equals throws.
		if(order.getStatus().equals("待付款")){
			cancel_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					dialog(order.getId(),"取消");
				}
			});
			
			submit_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Payment is handed to Pay with the stored username (empty if none), the order
					// total and the order id; the Activity, not the Context, is passed.
					new Pay(activity,context.getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("username", ""),order.getTotleFee(),order.getId()).pay();
				}
			});
		}else if(order.getStatus().equals("待发货")){
			submit_btn.setVisibility(View.GONE);
			cancel_btn.setText("提醒卖家发货");
			cancel_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Toast.makeText(context, "已经成功提醒卖家发货！", Toast.LENGTH_LONG).show();
				}
			});
			
		}else if(order.getStatus().equals("待收货")){
			submit_btn.setText("确认收货");
			cancel_btn.setText("查看物流");
			cancel_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Intent intent=new Intent(context,OrderViewActivity.class);
					intent.putExtra("orderid", order.getId());
					context.startActivity(intent);
				}
			});
			submit_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					confirm_goods(order.getId());
				}
			});
			
		}else if(order.getStatus().equals("待评价")){
			submit_btn.setText("评价");
			cancel_btn.setText("删除订单");
			cancel_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					dialog(order.getId(),"删除");
				}
			});
			submit_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// The goods go through the Data singleton rather than the Intent, so the
					// review screen reads the list set here just before it starts.
					Data.getInstance().setGoodslist(order.getGoodsList());
					context.startActivity(new Intent(context, OrderCommentActivity.class).putExtra("order_id", order.getId()));
				}
			});
		}else if(order.getStatus().equals("已评价")){
			submit_btn.setVisibility(View.GONE);
			cancel_btn.setText("删除订单");
			cancel_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					dialog(order.getId(),"删除");
				}
			});
		}else{
			submit_btn.setVisibility(View.GONE);
			cancel_btn.setText("删除订单");
			cancel_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					dialog(order.getId(),"删除");
				}
			});
		}
		return view;
	}

	/**
	 * Used for both cancel and delete. The operation word only changes the message and toast text;
	 * both post to Constant.ORDER_CANCEL with the order id and the stored key (empty string if
	 * absent).
	 */
	protected void dialog(final String orderid,final String operation) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("确认"+operation+"这笔订单？");

		builder.setTitle("提示");

		builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The shared dialog shows only once the user has confirmed.
				if(!pd.isShowing()){
					pd.show();
				}
			AjaxParams params=new AjaxParams();
			params.put("order_id", orderid);
			params.put("key", context.getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("key", ""));
			System.out.println("orderid:"+orderid);
			// The request is asynchronous; the callbacks run later and dismiss the shared progress
			// dialog on failure or after the reply is parsed.
			new FinalHttp().post(Constant.ORDER_CANCEL, params, new AjaxCallBack<String>() {

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					super.onFailure(t, errorNo, strMsg);
					if(pd.isShowing()){
						pd.dismiss();
					}
					Toast.makeText(context,context.getResources().getString(R.string.net_connect_failed), Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onSuccess(String t) {
					super.onSuccess(t);
					System.out.println(t);
					try {
						// Only a JSON status of 1 counts as success, and any other value shows the
						// failure toast; a JSONException skips the dismiss below and is only
						// printed.
						if(new JSONObject(t.toString()).getInt("status")==1){
							Toast.makeText(context, operation+"成功！", Toast.LENGTH_SHORT).show();
							Intent intent=new Intent();
							// The "order_cancel" action is sent after every successful operation
							// here and in confirm_goods, so one receiver of that action can
							// refresh the list for all of them.
							intent.setAction("order_cancel");
							context.sendBroadcast(intent);
						}else{
							Toast.makeText(context, operation+"失败！", Toast.LENGTH_SHORT).show();
						}
						if(pd.isShowing()){
							pd.dismiss();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
				}
		});

		builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	/**
	 * Posts the receipt confirmation at once with no confirm dialog, sending the same order id and
	 * stored key as dialog and using the same status-of-1 success rule.
	 */
	public void confirm_goods(final String orderid){
		AjaxParams params=new AjaxParams();
		params.put("order_id", orderid);
		params.put("key", context.getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("key", ""));
		new FinalHttp().post(Constant.CONFIRM_ORDER, params, new AjaxCallBack<String>() {

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				if(pd.isShowing()){
					pd.dismiss();
				}
				Toast.makeText(context,context.getResources().getString(R.string.net_connect_failed), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				System.out.println(t);
				try {
					if(new JSONObject(t.toString()).getInt("status")==1){
						Toast.makeText(context, "操作成功！", Toast.LENGTH_SHORT).show();
						Intent intent=new Intent();
						intent.setAction("order_cancel");
						context.sendBroadcast(intent);
					}else{
						Toast.makeText(context, "操作失败！", Toast.LENGTH_SHORT).show();
					}
					if(pd.isShowing()){
						pd.dismiss();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
