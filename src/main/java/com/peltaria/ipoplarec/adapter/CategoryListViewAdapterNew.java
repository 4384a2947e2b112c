/*
 * Drives a two-pane category screen: this adapter lists parent categories, and the ListView passed
 * in shows the children of the selected one through a CategoryChildListViewAdapter. Tapping a row
 * records its position in index and redraws this list so only that row is painted white. It then
 * sets a new child adapter for the chosen parent. index starts at 0, matching the constructor,
 * which shows the first parent's children.
 */
package com.peltaria.ipoplarec.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peltaria.ipoplarec.entity.Constant;
import com.peltaria.ipoplarec.entity.TypeP;
import com.peltaria.tutechan.R;

import java.io.File;
import java.util.List;

import net.tsz.afinal.FinalBitmap;

public class CategoryListViewAdapterNew extends BaseAdapter {

	private Context context;
	private ListView listview;
	private LayoutInflater myInflater;
	private List<TypeP> list;
	private FinalBitmap fb;
	private CategoryChildListViewAdapter adapter;
	/**
	 * Stays an empty TypeP when the list is empty, so the child pane still gets an adapter.
	 */
	private TypeP typep = new TypeP();

	public CategoryListViewAdapterNew(Context context, List<TypeP> list,
			ListView listview) {
		this.context = context;
		this.listview = listview;
		this.myInflater = LayoutInflater.from(context);
		this.list = list;

		if (list.size() != 0) {
			typep = list.get(0);
		}

		adapter = new CategoryChildListViewAdapter(context, typep);
		listview.setAdapter(adapter);

		fb = FinalBitmap.create(context);
		fb.configLoadingImage(R.drawable.default_image);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		convertView = myInflater.inflate(R.layout.category_listitem, null);
		ImageView type_pic = (ImageView) convertView
				.findViewById(R.id.type_pic);
		TextView typep_name = (TextView) convertView
				.findViewById(R.id.parent_name);
		View line = (View) convertView.findViewById(R.id.line);
		
		if(index == position){
			line.setBackgroundResource(R.color.white);
			convertView.setBackgroundResource(R.color.white);
		}
		
		typep_name.setText(list.get(position).getName());

		File sdDir = null;
		sdDir = Environment.getExternalStorageDirectory();// 获取根目录
		String ImagePath = sdDir.toString() + "/" + Constant.DATA_CATE_NAME
				+ "/" + "image" + position + ".jpg";

		System.out.println("path-------------" + ImagePath);

		File image = new File(ImagePath);
		if (image.exists()) {
			BitmapFactory.Options option = new BitmapFactory.Options();
			// Decodes at half width and height, a quarter of the pixels; the file name depends on
			// row position only.
			option.inSampleSize = 2;
			Bitmap bm = BitmapFactory.decodeFile(ImagePath, option);
			type_pic.setImageBitmap(bm);
			System.out.println("显示了本地图片！！！！！");
		} else if (!list.get(position).getPic_url().trim().equals("")) {
			fb.display(type_pic, list.get(position).getPic_url());
			System.out.println("显示了网络图片！！！！！");
		}

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				index = position;
				// Rebuilding the rows repaints the highlight; rows are inflated fresh, so only the
				// matching one turns white.
				notifyDataSetChanged();
				// 传递参数到CategoryChildListViewAdapter中
				typep = list.get(position);
				adapter = new CategoryChildListViewAdapter(context, typep);
				listview.setAdapter(adapter);
			}
		});
		return convertView;
	}
	
	/**
	 * Selected row; as an int field it defaults to 0, so the first row starts highlighted.
	 */
	private int index ;
}
