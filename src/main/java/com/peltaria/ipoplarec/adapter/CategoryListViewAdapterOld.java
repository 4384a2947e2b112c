/*
 * Builds each row of a list of top-level categories: a name, an optional picture, an arrow, and a
 * grid of the category's sub-categories that opens and closes when the row is tapped. getView
 * fills a SimpleAdapter from the TypeP's getCtype() list. It attaches click listeners that open
 * ShoppingListActivity with a category id, a category name and the tag "cate". Only the row at
 * position 0 starts expanded; on every other row the grid and its divider start hidden.
 */
package com.peltaria.ipoplarec.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.peltaria.ipoplarec.DIY.MyGridView;
import com.peltaria.ipoplarec.entity.TypeP;
import com.peltaria.ipoplarec.ui.ShoppingListActivity;
import com.peltaria.tutechan.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalBitmap;

public class CategoryListViewAdapterOld extends BaseAdapter {
	/**
	 * These view fields are reassigned on every getView call, so afterwards they refer to the
	 * views of the row built most recently, not to any particular position.
	 */
	private RelativeLayout parent_layout;
	private LinearLayout list_context;
	public TextView typep_name;
	private FinalBitmap fb;
	public ImageView type_pic;
	Context context;

	private LayoutInflater myInflater;
	/**
	 * Column count for every sub-category grid, so at most four sub-category names share one line
	 * of a grid.
	 */
	private int collum_nun = 4;
	List<TypeP> list;

	public CategoryListViewAdapterOld(Context context, List<TypeP> list) {
		myInflater = LayoutInflater.from(context);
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
		// convertView is ignored and a new row is inflated on each call, so the grid and divider
		// added below go into a freshly inflated list_context rather than into a recycled row that
		// already holds them.
		View view = myInflater.inflate(R.layout.category_child_listitem, null);

		parent_layout = (RelativeLayout) view.findViewById(R.id.parent_item);
		list_context = (LinearLayout) view.findViewById(R.id.list_context);
		type_pic = (ImageView) view.findViewById(R.id.type_pic);
		typep_name = (TextView) view.findViewById(R.id.parent_name);
		final TypeP typep = list.get(position);
		typep_name.setText(typep.getName());
		final String typepId = typep.getId();
		// Tapping the name opens the product list for the whole parent category; typepId and typep
		// are final locals, so the listener keeps this row's values.
		typep_name.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				System.out.println("点击了某个父级分类");
				Intent intent = new Intent(context, ShoppingListActivity.class);
				intent.putExtra("cateId", typepId);
				intent.putExtra("tag", "cate");
				intent.putExtra("cateName", typep.getName());
				context.startActivity(intent);
				Log.e("cateId", typepId);
			}
		});
		// A picture is requested only when the URL is not blank after trimming; a blank URL leaves
		// the image view as the layout defines it.
		if (!list.get(position).getPic_url().trim().equals("")) {
			fb.display(type_pic, list.get(position).getPic_url());
		}

		final MyGridView grid_child = new MyGridView(view.getContext());
		grid_child.setNumColumns(collum_nun);
		grid_child.setVisibility(View.GONE);
		ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
		int child_num = list.get(position).getCtype().size();

		// ids is filled in the same order as lstImageItem, so a tapped grid position pos maps both
		// to ids.get(pos) and to getCtype().get(pos) in the click handler.
		final List<String> ids = new ArrayList<String>();

		for (int i = 0; i < child_num; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemText", list.get(position).getCtype().get(i).getName());
			lstImageItem.add(map);
			ids.add(list.get(position).getCtype().get(i).getId());

		}

		// Each map's "ItemText" value goes into R.id.ItemText of one cate_grid_item cell; for
		// example, a category with three children yields three cells.
		SimpleAdapter simple = new SimpleAdapter(view.getContext(), lstImageItem, R.layout.cate_grid_item, new String[] { "ItemText" }, new int[] {
		R.id.ItemText });
		grid_child.setAdapter(simple);
		// A transparent drawable replaces the grid's selector, so a pressed cell shows no
		// highlight.
		grid_child.setSelector(new ColorDrawable(Color.TRANSPARENT));
		grid_child.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> p, View view, int pos, long id) {
				System.out.println("点击了某个二级分类");
				Intent intent = new Intent(context, ShoppingListActivity.class);
				intent.putExtra("cateId", ids.get(pos));
				intent.putExtra("cateName", typep.getCtype().get(pos).getName());
				intent.putExtra("tag", "cate");
				context.startActivity(intent);
				Log.e("cateId", ids.get(pos));
			}

		});

		// A bar 3 pixels high in the cate_bottom colour that sits under the grid; it is always
		// shown and hidden together with the grid.
		final TextView textView = new TextView(context);
		textView.setBackgroundColor(context.getResources().getColor(R.color.cate_bottom));
		textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 3));
		textView.setVisibility(View.GONE);

		final ImageView parentArrow = (ImageView) view.findViewById(R.id.parentArrow);
		// The first row starts open, with the down arrow, the grid and the bar visible.
		if (position == 0) {
			parentArrow.setImageResource(R.drawable.arrow_down);
			textView.setVisibility(View.VISIBLE);
			grid_child.setVisibility(View.VISIBLE);
		}

		grid_child.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		list_context.addView(grid_child);
		list_context.addView(textView);
		// Tapping the row flips between two states: hidden grid becomes visible with the down
		// arrow, visible grid becomes hidden with the right arrow. The state lives only in this
		// row's views, so a row rebuilt for the same position starts again from the position-0
		// rule.
		parent_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (grid_child.getVisibility() == View.GONE) {
					parentArrow.setImageResource(R.drawable.arrow_down);
					grid_child.setVisibility(View.VISIBLE);
					textView.setVisibility(View.VISIBLE);
				} else if (grid_child.getVisibility() == View.VISIBLE) {
					parentArrow.setImageResource(R.drawable.arrow_right);
					grid_child.setVisibility(View.GONE);
					textView.setVisibility(View.GONE);
				}

			}
		});

		return view;
	}

}
