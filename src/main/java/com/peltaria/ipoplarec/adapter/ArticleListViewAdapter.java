/*
 * Turns a list of Article objects into rows with picture, title, summary and time, and opens
 * ArticleDetailActivity when a row is tapped. Pictures load asynchronously through FinalBitmap.
 * The category id given at construction goes into every detail intent.
 */
package com.peltaria.ipoplarec.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltaria.ipoplarec.entity.Article;
import com.peltaria.ipoplarec.ui.ArticleDetailActivity;
import com.peltaria.tutechan.R;

import java.util.List;

import net.tsz.afinal.FinalBitmap;

/**
 * Article list of one category. Tapping a row opens the article details.
 */
public class ArticleListViewAdapter extends BaseAdapter {

	private LayoutInflater myInflater;
	private Context context;
	private List<Article> list;
	// 文章分类id，详情页请求时带上
	private String ac_id;
	private FinalBitmap fb;

	public ArticleListViewAdapter(Context context, List<Article> list, String ac_id) {
		myInflater = LayoutInflater.from(context);
		this.context = context;
		this.list = list;
		this.ac_id = ac_id;
		fb = FinalBitmap.create(context);
		// Shown in the ImageView while its picture is still loading.
		fb.configLoadingImage(R.drawable.default_image);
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Article article = list.get(position);
		// A new row is inflated on every call and convertView is never reused, so hiding the
		// picture in one row cannot carry into another.
		View view = myInflater.inflate(R.layout.article_list_item, null);
		ImageView pic = (ImageView) view.findViewById(R.id.ivv1);
		TextView title = (TextView) view.findViewById(R.id.tv1);
		TextView introduce = (TextView) view.findViewById(R.id.tv_introduce);
		TextView time = (TextView) view.findViewById(R.id.tv2);
		title.setText(article.getTitle());
		introduce.setText(article.getIntroduce());
		time.setText(article.getTime());
		// Articles restored from the local database have no picture URL.
		if (article.getPic_url() == null || article.getPic_url().equals("")) {
			pic.setVisibility(View.GONE);
		} else {
			fb.display(pic, article.getPic_url());
		}
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The detail screen receives articleId, title, time and ac_id as string extras.
				Intent intent = new Intent(context, ArticleDetailActivity.class);
				intent.putExtra("articleId", article.getId());
				intent.putExtra("title", article.getTitle());
				intent.putExtra("time", article.getTime());
				intent.putExtra("ac_id", ac_id);
				context.startActivity(intent);
			}
		});
		return view;
	}

}
