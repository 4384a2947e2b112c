/*
 * Lays tag TextViews into a view group in rows that wrap, then hands the tag views back through a
 * callback. The constructor queues the work on a Handler, so addTextView runs later on the same
 * thread's message loop and reads the group's measured width at that time. addTextView sizes a
 * Paint like the inflated textview layout and measures each tag with it. It fills horizontal
 * LinearLayout rows until the next tag no longer fits, then starts a new row. addItemView appends
 * each tag followed by a thin separator, and the trailing separator of every row has its params
 * reset.
 */
package com.peltaria.ipoplarec.DIY;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltaria.tutechan.R;

import java.util.ArrayList;

public class AutoNewline {
	static final int itemMargins = 0; // 每个item的间距
	static final int lineMargins = 0; // 每行的间距
	private boolean isFristTime = true;
	private String[] tags = { "大约在冬季", "漂洋过海的来看你", "天下有情人", "我很认真", "夜夜夜夜","想你的夜",
			"背叛", "趁早","旧情绵绵", "谁明浪子心", "安妮", "说谎的爱人","不浪漫的罪名", "不愿一个人", "风吹麦浪"};
	/**
	 * Only tag views go in here, never separators, so tvs.get(i) shows tags[i]; the list is filled
	 * once, by the queued runnable.
	 */
	private ArrayList<TextView> tvs = new ArrayList<TextView>();

	public AutoNewline(final Context context, final ViewGroup viewGroup,
			final String[] tags, final Callback callback) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				addTextView(context, viewGroup, tags);
				callback.callback(tvs);
			}
		}, 0);
	}

	private void addTextView(Context context, ViewGroup viewGroup, String[] tags) {
		// Width left for tags inside the group's horizontal padding; every row starts with this
		// budget.
		final int viewGroupWidth = viewGroup.getMeasuredWidth()
				- viewGroup.getPaddingRight() - viewGroup.getPaddingLeft();
		int tmpWidth = viewGroupWidth;
		LayoutInflater inflater = LayoutInflater.from(context);
		Paint mPaint = new Paint();
		TextView tempTextView = (TextView) inflater.inflate(R.layout.textview, null);
		// 2. 获取TextView的内间距ltrb
		int tvPadding = tempTextView.getCompoundPaddingLeft()
				+ tempTextView.getCompoundPaddingRight();
		// 3. 初始化一些尺寸
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(itemMargins, 0, itemMargins, 0);
		mPaint.setTextSize(tempTextView.getTextSize());

		LinearLayout childLayout = new LinearLayout(context);
		childLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		childLayout.setOrientation(LinearLayout.HORIZONTAL);
		viewGroup.addView(childLayout);
		LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		childParams.setMargins(0, 0, 0, lineMargins);
		for (int i = 0; i < tags.length; i++) {
			String tag = tags[i];
			// 根据字符串大小和画笔大小算出要显示的长度
			float tvWidth = mPaint.measureText(tag) + tvPadding;
			// +2 hack pixel errors
			if (tmpWidth > tvWidth) {
				// The comparison is strict, so a tag exactly as wide as the remaining space goes
				// to a new row instead.
				addItemView(context, inflater, childLayout, layoutParams, tag);
			} else {
				// 更改前面一个控件的marginRight大小，解决两行之间换行时出现的间隙问题
				resetTextViewMarginsRight(childLayout);
				// 前面一个布局放不下就新建一个布局来存放
				childLayout = new LinearLayout(context);
				// Rows after the first use childParams, which add lineMargins below; the first row
				// was created without it.
				childLayout.setLayoutParams(childParams);
				childLayout.setOrientation(LinearLayout.HORIZONTAL);

				tmpWidth = viewGroupWidth;
				// A tag wider than a whole row still lands here, alone on its new row, since it is
				// added without a second width check.
				addItemView(context, inflater, childLayout, layoutParams, tag);
				viewGroup.addView(childLayout);
			}
			// Charges the tag's width, rounded, plus margins and 2 px; e.g. a budget of 300 and a
			// 100.3 px tag leave (int)199.2 - 0 - 2 = 197.
			tmpWidth = (int) (tmpWidth - tvWidth - 0.5f) - itemMargins - 2;
		}
		// The last row never reaches the else branch, so its trailing separator is reset here.
		resetTextViewMarginsRight(childLayout);
	}

	/**
	 * The last child is the separator that addItemView adds after each tag, so its 2 px params are
	 * replaced by wrap-content ones and its margins dropped. A row with no tags yet (no child
	 * categories, or a first tag wider than the row) has nothing to reset.
	 */
	private void resetTextViewMarginsRight(ViewGroup childLayout) {
		if (childLayout.getChildCount() == 0) {
			return;
		}
		TextView tempTextView = (TextView) childLayout.getChildAt(childLayout.getChildCount() - 1);
		tempTextView
				.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	private void addItemView(Context context,LayoutInflater inflater, ViewGroup childLayout,
			LinearLayout.LayoutParams layoutParams, String tag) {
		TextView tagView = (TextView) inflater.inflate(R.layout.textview, null);
		tagView.setText(tag);
		tvs.add(tagView);
		childLayout.addView(tagView, layoutParams);
		
		TextView tvLine = (TextView) inflater.inflate(R.layout.tags_line, null);
		// The separator is 2 px wide and as tall as the row, inset top and bottom by 8 px plus the
		// tag's top compound padding.
		LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(2, LinearLayout.LayoutParams.MATCH_PARENT);
		int topMargin = 8 + tagView.getCompoundPaddingTop();
		llParams.setMargins(0, topMargin, 0, topMargin);
		childLayout.addView(tvLine, llParams);
	}
	
	/**
	 * Receives the tag views after they are attached, in the same order as the tags passed in.
	 */
	public interface Callback {
		public void callback(ArrayList<TextView> tvs);
	}
}
