/*
 * Shows parent categories, each with an image, a name and its child categories laid out as
 * wrapping tags by AutoNewline. Tapping the row opens ShoppingListActivity for the parent, and
 * tapping a tag opens it for that child. Both intents carry tag "cate", the category id and its
 * name. The row image comes from a file on external storage named by row position when one exists,
 * otherwise from the category's pic_url through FinalBitmap.
 */
package com.peltaria.ipoplarec.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltaria.ipoplarec.DIY.AutoNewline;
import com.peltaria.ipoplarec.entity.Type;
import com.peltaria.ipoplarec.entity.TypeP;
import com.peltaria.ipoplarec.ui.ShoppingListActivity;
import com.peltaria.tutechan.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;

public class CategoryListViewAdapter extends BaseAdapter {

	private LayoutInflater myInflater;
	Context context;
	List<TypeP> list;
	private FinalBitmap fb;
	/**
	 * pic, typep_name and typeView are overwritten by each getView call, so they hold the views of
	 * the row built last.
	 */
	private ViewGroup typeView;
	public ImageView pic;
	public TextView typep_name;

	public CategoryListViewAdapter(Context context, List<TypeP> list) {
		this.myInflater = LayoutInflater.from(context);
		this.context = context;
		this.list = list;
		fb = FinalBitmap.create(context);
		fb.configLoadingImage(R.drawable.default_image);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// A new row is inflated every time, so each call also creates a new AutoNewline for it.
		convertView = myInflater.inflate(R.layout.category_item, null);
		typeView = (ViewGroup) convertView.findViewById(R.id.type);
		pic = (ImageView) convertView.findViewById(R.id.pic);
		typep_name = (TextView) convertView.findViewById(R.id.type_fu);

		final TypeP typep = list.get(position);
		typep_name.setText(typep.getName());
		final String typepId = typep.getId();

		File sdDir = Environment.getExternalStorageDirectory();// 获取根目录
		// The cached file is keyed by position, not by category id; for example, row 3 reads
		// image3.jpg.
		String ImagePath = sdDir.toString() + "/" + "zhongciwangCateImage"
				+ "/" + "image" + position + ".jpg";

		File image = new File(ImagePath);
		// When neither the file nor a non-blank pic_url exists, the image view keeps what the
		// layout gives it.
		if (image.exists()) {
			Bitmap bm = BitmapFactory.decodeFile(ImagePath);
			pic.setImageBitmap(bm);
			System.out.println("显示了本地图片！！！！！");
		} else if (!list.get(position).getPic_url().trim().equals("")) {
			fb.display(pic, list.get(position).getPic_url());
			System.out.println("显示了网络图片！！！！！");
		}

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println("点击了某个父级分类");
				Intent intent = new Intent(context, ShoppingListActivity.class);
				intent.putExtra("cateId", typepId);
				intent.putExtra("tag", "cate");
				intent.putExtra("cateName", typep.getName());
				context.startActivity(intent);
				Log.e("cateId", typepId);

			}
		});

		final List<Type> ctype = list.get(position).getCtype();
		final ArrayList<String> tags = new ArrayList<String>();
		for (int i = 0; i < ctype.size(); i++) {
			tags.add(ctype.get(i).getName());
		}
		String[] tagss = new String[tags.size()];
		tagss = tags.toArray(tagss);
		// The callback runs after AutoNewline's queued layout; tvs.get(i) and ctype.get(i) line up
		// because tags were built in ctype order.
		new AutoNewline(context, typeView, tagss, new AutoNewline.Callback() {
			@Override
			public void callback(ArrayList<TextView> tvs) {
				// 设置TextView的点击事件
				for (int i = 0; i < tvs.size(); i++) {
					// Each tag gets its own Intent built up front, so its listener needs no index.
					final Intent intent = new Intent(context,
							ShoppingListActivity.class);
					intent.putExtra("tag", "cate").putExtra("cateId",
							ctype.get(i).getId());
					intent.putExtra("cateName", tags.get(i));
					tvs.get(i).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							context.startActivity(intent);// 弹出intent
						}
					});
				}
			}
		});
		return convertView;
	}
}
