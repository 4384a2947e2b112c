/*
 * Turns each Comment into a row showing the reviewer's avatar, either the member name or an
 * anonymous label, a star rating, the trimmed text and the time it was added. A new row is
 * inflated on every getView call, and getItem and getItemId both return the position.
 */
package com.peltaria.ipoplarec.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.peltaria.ipoplarec.entity.Comment;
import com.peltaria.tutechan.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.tsz.afinal.FinalBitmap;

public class CommentViewAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<Comment> comments;
	FinalBitmap fb;

	public CommentViewAdapter(Context context, ArrayList<Comment> comments) {
		this.context = context;
		this.comments = comments;
		this.fb = FinalBitmap.create(context);
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = LayoutInflater.from(context).inflate(R.layout.comment_view_item, null);
		ImageView iv = (ImageView) v.findViewById(R.id.head);
		TextView name = (TextView) v.findViewById(R.id.name);
		RatingBar scores = (RatingBar) v.findViewById(R.id.ratingBar1);
		TextView content = (TextView) v.findViewById(R.id.comment);
		TextView time = (TextView) v.findViewById(R.id.time);

		fb.display(iv, comments.get(position).getMember_avatar());
		// Only the exact value "1" marks a comment as anonymous; any other value shows the member
		// name.
		if (comments.get(position).getGeval_isanonymous().equals("1")) {
			name.setText("匿名");
		} else {
			name.setText(comments.get(position).getGeval_frommembername());
		}
		scores.setRating(comments.get(position).getGeval_scores());
		content.setText(comments.get(position).getGeval_content().trim());
		// The add time is read as seconds since the epoch and multiplied by 1000 for Date, which
		// takes milliseconds; for example "1400000000" becomes 1400000000000. A non-numeric value
		// makes Long.parseLong throw NumberFormatException.
		long tim = Long.parseLong(comments.get(position).getGeval_addtime()) * 1000;
		Date d = new Date(tim);
		// A formatter is built for each row and uses the device's default locale and time zone;
		// the SuppressLint annotation silences the lint warning about the missing locale.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		time.setText(df.format(d));
		return v;
	}

}
