/*
 * Collects a review of a finished order and posts it to the review endpoint. The goods come from
 * the shared Data singleton and are shown through OrderCommentAdapter, which also holds the
 * per-goods comments and pictures. A tap on the submit button sends the key, the order id, the
 * anonymity flag, the three store ratings and a JSON array of the adapter's comments. jiexi reads
 * the reply: success closes the screen, and an expired login clears the stored user data and
 * offers the login screen. onActivityResult puts a captured or picked picture into the adapter
 * slot chosen by its index pair.
 */
package com.peltaria.ipoplarec.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RatingBar;
import android.widget.Toast;

import com.peltaria.ipoplarec.DIY.ListView0;
import com.peltaria.ipoplarec.adapter.OrderCommentAdapter;
import com.peltaria.ipoplarec.entity.Comment;
import com.peltaria.ipoplarec.entity.Constant;
import com.peltaria.ipoplarec.entity.Data;
import com.peltaria.ipoplarec.entity.Goods;
import com.peltaria.tutechan.R;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderCommentActivity extends Activity{
	
	private OrderCommentAdapter adapter;
	private CheckBox isLiMing;
	private ListView0 listview;
	private Button ping;
	private RatingBar ratingBar1;
	private RatingBar ratingBar2;
	private RatingBar ratingBar3;
	/**
	 * Filled from "user_info" in onResume, which runs before the user can tap submit, so each
	 * request sends the key stored at that time, or "" if none is stored.
	 */
	private String key = "";
	private String order_id = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.order_comment_activity);
		
		findId();
		// getStringExtra returns null when the extra is absent, which replaces the "" default.
		order_id = getIntent().getStringExtra("order_id");
		// The unchecked cast needs the singleton to hold an ArrayList, or it throws
		// ClassCastException.
		ArrayList<Goods> goods = (ArrayList<Goods>) Data.getInstance().getGoodslist();
		adapter = new OrderCommentAdapter(OrderCommentActivity.this, goods);
		listview.setAdapter(adapter);
		
		ping.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String url = Constant.evaluate_add;
				
				AjaxParams params = new AjaxParams();
				params.put("key", key);
				params.put("order_id", order_id);//订单ID
				if(isLiMing.isChecked()){
					params.put("anony", "1");//匿名评论
				}else{
					params.put("anony", "0");
				}
				// The bars are not sent in index order: bar 2 is description, bar 1 is service and
				// bar 3 is delivery. Ratings are floats, so four stars is sent as "4.0".
				params.put("store_desccredit", ratingBar2.getRating()+"");//店铺描述评分
				params.put("store_servicecredit", ratingBar1.getRating()+"");//店铺服务评分
				params.put("store_deliverycredit", ratingBar3.getRating()+"");//店铺物流评分
				// One JSON object per adapter comment, in list order. If a put throws, comm.put is
				// skipped, so only that entry is left out.
				ArrayList<Comment> comments = adapter.comments;
				JSONArray comm = new JSONArray();
				for(int i=0; i<comments.size(); i++){
					JSONObject comment = new JSONObject();
					try {
						comment.put("goodsId", comments.get(i).getGeval_id());
						// The score becomes a string, so a score of 5 is sent as "5".
						comment.put("scores", comments.get(i).getGeval_scores()+"");//分数
						comment.put("content", comments.get(i).getGeval_content());
						
						comm.put(comment);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The whole array goes as one text field, e.g.
				// [{"goodsId":…,"scores":"5","content":"…"}].
				params.put("comments", comm.toString());
				System.out.println("评论："+comm.toString());
				System.out.println("访问的接口及参数："+url+params.toString());
				
				FinalHttp fh = new FinalHttp();
				fh.post(url, params, new AjaxCallBack<String>() {

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						toast(strMsg);
					}

					@Override
					public void onSuccess(String t) {
						jiexi(t.toString());
					}
				});
			}
		});
	}

	/**
	 * Must run after setContentView, because before that findViewById finds no views and the
	 * fields stay null.
	 */
	private void findId() {
		listview = (ListView0) findViewById(R.id.listview);
		ping = (Button) findViewById(R.id.ping);
		isLiMing = (CheckBox) findViewById(R.id.isLiMing);
		ratingBar1 = (RatingBar) findViewById(R.id.ratingBar1);
		ratingBar2 = (RatingBar) findViewById(R.id.ratingBar2);
		ratingBar3 = (RatingBar) findViewById(R.id.ratingBar3);
	}
	
	/**
	 * 解析json数据
	 */
	private void jiexi(String str){
		System.out.println("访问提交评论接口成功："+str);
		
		try {
			JSONObject obj = new JSONObject(str);
			// A missing or non-numeric "status" throws JSONException, which is caught below, so no
			// toast is shown.
			if( 1 == obj.getInt("status") ){
				toast("评价成功");
				finish();
			}else{
				// Any status other than 1 with no "login" of "0" shows "datas.error". A missing
				// datas.error throws JSONException, which is only printed, so the user sees nothing.
				if("0".equals(obj.optString("login"))){//登录失效，请重新请求登录接口获取key
					// Clears every "user_info" entry, not only the key, so later screens see no
					// login.
					SharedPreferences.Editor editor = getSharedPreferences("user_info", MODE_PRIVATE).edit();
					editor.clear().commit();
					hintLogin();
				}else{
					toast(obj.getJSONObject("datas").getString("error"));
				}
				
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 提示用户登录
	 */
	private void hintLogin(){
		new AlertDialog.Builder(OrderCommentActivity.this)
			.setTitle("提示！")
			.setMessage("亲，您还未登录，是否立即去登录？")
			.setPositiveButton("是", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// This screen is not finished, so returning from login resumes it, and
					// onResume reloads the new key.
					startActivity(new Intent(OrderCommentActivity.this, LoginActivity.class));
				}
			})
			.setNegativeButton("否", null)
			.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("走了沒呀~~~~~~~~~~~~~0");
		Bitmap bitmap = null;
		if( resultCode == RESULT_OK ){
			// index[0] picks the goods row and index[1] the picture slot in that row. The row's
			// picture strip is made visible before the picture is read, so it stays visible even
			// if no bitmap is obtained.
			if( adapter.holders.get(adapter.index[0]).pics.getVisibility() == View.GONE ){
				adapter.holders.get(adapter.index[0]).pics.setVisibility(View.VISIBLE);
			}
			// Request code 1 takes the Bitmap from the result's "data" extra, and code 2 loads it
			// from the returned content Uri. Any other code with RESULT_OK, or a picture that
			// cannot be read, leaves bitmap null and the slot as it was.
			if( requestCode == 1 ){
				System.out.println("走了沒呀~~~~~~~~~~~~~1");
				bitmap = (Bitmap) data.getExtras().get("data");
			}else if( requestCode == 2 ){
				System.out.println("走了沒呀~~~~~~~~~~~~~2");
				Uri uri = data.getData();
				try {
					bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
			if( bitmap != null ){
				// The JPEG stream and the preview go into the same [row][slot] position, so the
				// stored upload data and the visible image match.
				adapter.iss.get(adapter.index[0])[adapter.index[1]] = Bitmap2InputStream(bitmap);
				adapter.holders.get(adapter.index[0]).ivs.get(adapter.index[1]).setImageBitmap(bitmap);
			}
		}
	}
	
	/**
	 * 把bitmap转InputStream
	 */
	public InputStream Bitmap2InputStream(Bitmap bm){
		// Quality 100 with JPEG, so the full encoded image is held in memory, and the returned
		// stream reads from that byte copy.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		return new ByteArrayInputStream(baos.toByteArray());
	}
	
	/**
	 * 将图片保存到SD卡
	 */
	@SuppressLint("SimpleDateFormat")
	public void Bitmat_Save2Sd(Bitmap bitmap){
		// The name is the 14-digit time "yyyyMMddHHmmss" in the storage root. Two saves in the
		// same second reuse one name, and FileOutputStream overwrites the first file.
		String SD = Environment.getExternalStorageDirectory().getAbsolutePath();
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String formatDate = sdf.format(date);
		File file = new File(SD+"/"+formatDate+".jpg");
		BufferedOutputStream bos = null;
		try {
			if( !file.exists() ){
				file.createNewFile();
			}
			bos = new BufferedOutputStream(new FileOutputStream(file));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);//压缩
			
		} catch (IOException e) {
			e.printStackTrace();

		} finally{
			try {
				if (bos != null) {
					bos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Public with one View parameter, the form a layout onClick handler needs. It just closes the
	 * screen.
	 */
	public void doClick(View view){
		finish();
	}
	
	private void toast(String str){
		Toast.makeText(OrderCommentActivity.this, str, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Read on every resume, so a login made on another screen takes effect here.
		key = getSharedPreferences("user_info", MODE_PRIVATE).getString("key", "");
	}
}
