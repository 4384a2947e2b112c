/*
 * Shows one review row per purchased goods item, where the user sets a star rating, writes text
 * and attaches up to five pictures. Ratings and text go straight into comments, which holds one
 * Comment per goods in list order, starting at score 5 with empty text. Tapping the add button or
 * a picture slot stores the row and slot in index and asks whether to use the camera or the
 * gallery. A long press on a slot offers to delete its picture. holders and iss grow together, one
 * entry per inflated row view, so they share indexes.
 */
package com.peltaria.ipoplarec.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.peltaria.ipoplarec.entity.Comment;
import com.peltaria.ipoplarec.entity.Goods;
import com.peltaria.tutechan.R;

import java.io.InputStream;
import java.util.ArrayList;

import net.tsz.afinal.FinalBitmap;

public class OrderCommentAdapter extends BaseAdapter {
	private Activity activity;
	private ArrayList<Goods> goods = new ArrayList<Goods>();
	public ArrayList<Holder> holders = new ArrayList<Holder>();
	/**
	 * Each entry has five slots, matching the five picture views of a row; a null slot means there
	 * is no picture there.
	 */
	public ArrayList<InputStream[]> iss = new ArrayList<InputStream[]>();
	public ArrayList<Comment> comments = new ArrayList<Comment>();//评论内容
	private FinalBitmap fb;
	private int width;
	/**
	 * index[0] is the row position and index[1] the picture slot (0 to 4) of the last tap, and
	 * both stay set after the dialog closes.
	 */
	public int index [] = new int[2];
	public OrderCommentAdapter(Activity activity,ArrayList<Goods> goods){
		this.activity = activity;
		this.goods = goods;
		fb = FinalBitmap.create(activity);
		fb.configLoadingImage(R.drawable.default_image);
		// The thumbnail side is a fifth of the display width, so a 1080 px display gives 216 px
		// squares and five fit across a row.
		width = activity.getWindowManager().getDefaultDisplay().getWidth()/5;
		for(int i = 0 ; i< goods.size() ; i++){
			comments.add(new Comment(goods.get(i).getId(), 5f, ""));
		}
	}
	@Override
	public int getCount() {
		return goods.size();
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
	public View getView( final int position, View convertView, ViewGroup parent) {
		Holder holder;
		// Only newly inflated rows get listeners and are appended to holders and iss; reused rows
		// keep what they got when they were inflated.
		if(convertView==null){
			holder = new Holder();
			convertView = LayoutInflater.from(activity).inflate(R.layout.order_comment_item, null);
			findId(convertView,holder,position);
			initEdittext((EditText)convertView.findViewById(R.id.text),holder);
			initRatingBar((RatingBar)convertView.findViewById(R.id.ratingBar1), holder);
			holders.add(holder);
			iss.add(new InputStream[5]);
			holder.button.setOnClickListener(new View.OnClickListener() {//点击添加图片
				@Override
				public void onClick(View v) {
					// The add button always targets slot 0 of its row.
					index[0] = position;
					index[1] = 0;
					hintChecked();
				}
			});
			convertView.setTag(holder);
		}else{
			holder = (Holder) convertView.getTag();
		}
		// A reused row shows and takes the comment of the goods it now shows.
		holder.position = position;
		((EditText)convertView.findViewById(R.id.text)).setText(comments.get(position).getGeval_content());
		((RatingBar)convertView.findViewById(R.id.ratingBar1)).setRating(comments.get(position).getGeval_scores());
		System.out.println("评价商品图片地址："+goods.get(position).getPicurl());
		fb.display(holder.head, goods.get(position).getPicurl().toString());
		holder.title.setText(goods.get(position).getName());
		holder.price.setText("￥"+goods.get(position).getPrice());
		return convertView;
	}
	/*
	 * 对评分框设置监听
	 */
	private void initRatingBar(RatingBar ratingBar,final Holder holder){
		// The callback also runs for the setRating made while binding a row, writing the same
		// value into the comment at holder.position, which getView updates first. A rating of 4.5
		// is stored as the text "4.5".
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				/*
				 * 存储评分
				 */
				comments.get(holder.position).setGeval_scores(rating+"");

			}
		});
	}
	/*
	 * 对编辑框设置监听
	 */
	private void initEdittext(EditText et , final Holder holder){
		et.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {//转换时
				System.out.println("转换时："+s);
				// This also runs when getView refills the text. holder.position is updated before
				// that, so the echo lands on the comment of the goods now shown.
				comments.get(holder.position).setGeval_content(s+"");
			}
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {//转换前
				System.out.println("转换前："+s);
			}
			public void afterTextChanged(Editable s) {//转换后
				System.out.println("转换后："+s);
			}
		});
	}
	/*
	 * 查找控件并设置图片点击
	 */
	private void findId(View v, Holder holder ,final int position){
		holder.head = (ImageView)v.findViewById(R.id.goods_pic);
		holder.title = (TextView)v.findViewById(R.id.title);
		holder.price = (TextView)v.findViewById(R.id.price);
		holder.button = (Button)v.findViewById(R.id.button);
		holder.pics =  v.findViewById(R.id.pics);
		
		holder.ivs.add((ImageView)v.findViewById(R.id.iv1));
		holder.ivs.add((ImageView)v.findViewById(R.id.iv2));
		holder.ivs.add((ImageView)v.findViewById(R.id.iv3));
		holder.ivs.add((ImageView)v.findViewById(R.id.iv4));
		holder.ivs.add((ImageView)v.findViewById(R.id.iv5));
		
		// Each slot is sized as a square and gets listeners carrying the row position captured at
		// inflation and its slot number i.
		for(int i = 0 ; i < holder.ivs.size() ; i++){
			holder.ivs.get(i).getLayoutParams().width = width;
			holder.ivs.get(i).getLayoutParams().height = width;
			setIvClick(holder.ivs.get(i),position,i);
		}
	}
	/*
	 * 图片添加点击现象
	 */
	private void setIvClick(ImageView iv,final int item,final int index){
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The class name is needed because the parameter index hides the field.
				OrderCommentAdapter.this.index[0] = item;
				OrderCommentAdapter.this.index[1] = index;
				hintChecked();
			}
		});
		iv.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				OrderCommentAdapter.this.index[0] = item;
				OrderCommentAdapter.this.index[1] = index;
				hintDel();
				// Returning true consumes the long press, so the click listener does not also fire
				// on release.
				return true;
			}
		});
	}
	/*
	 * 提示是否删除图片
	 */
	private void hintDel(){
		new AlertDialog.Builder(activity).setTitle("提示：确定要删除吗？").setPositiveButton("删除", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The picture is removed from both the view and the stream slot of the chosen row.
				holders.get(index[0]).ivs.get(index[1]).setImageDrawable(null);//清除图片
				iss.get(index[0])[index[1]] = null;
				boolean hasImage = false;
				// The picture area is hidden only when all five slots are null; with a stream left
				// in slot 2, for example, it stays visible.
				for(int i = 0 ; i < iss.get(index[0]).length; i++){
					if(iss.get(index[0])[i] !=null){
						hasImage = true;
						break;
					}
				}
				if(!hasImage){
					holders.get(index[0]).pics.setVisibility(View.GONE);//没有图片时隐藏图片区域
				}
			}
		}).setNegativeButton("取消",null).show();
	}
	/*
	 * 提示怎么选择图片
	 */
	private void hintChecked(){
		// The camera starts with request code 1 and the gallery with code 2, so results from the
		// two sources arrive with different codes; both switch screens with a fade.
		new AlertDialog.Builder(activity).setTitle("请选择图片来源：").setPositiveButton("拍照", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//重定向到相机应用程序
				activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1);
				 
				//进入动画, 退出动画
				activity.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
			}
		}).setNegativeButton("相册", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(
						Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				activity.startActivityForResult(intent, 2);
				activity.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
			}
		}).show();
	}
	/**
	 * Caches one row's widgets and is set as the row view's tag, so a reused view skips the
	 * lookups.
	 */
	public class Holder{
		ImageView head;
		TextView title;
		TextView price;
		Button button;
		/**
		 * Hidden when the row has no picture left after a delete.
		 */
		public View pics;
		public ArrayList<ImageView> ivs = new ArrayList<ImageView>();
		int position;// 当前显示的商品位置
	}
}
