/*
 * Runs the shop's home screen: each refresh fetches banners and goods from one endpoint and
 * categories from another, parses the JSON replies into three lists, and fills a carousel, three
 * fixed goods slots, a goods grid and eight category tiles from them. onCreate builds the views,
 * starts the carousel timer and calls onRefresh, which shows the spinner and starts both requests.
 * A successful banner/goods reply runs json_data, which refills the lists and then rebuilds the
 * carousel in initBanner; the category reply runs json_cate_data. The flag canFanYe is shared by
 * the timer handler, the pager's touch listener, onRefresh and the lifecycle methods, and decides
 * whether the carousel may advance on its own.
 */
package com.peltaria.ipoplarec.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peltaria.ipoplarec.DIY.MyGridView;
import com.peltaria.ipoplarec.DIY.VerticalScrollView;
import com.peltaria.ipoplarec.adapter.BannerAdapter;
import com.peltaria.ipoplarec.adapter.GoodsGridViewAdapter;
import com.peltaria.ipoplarec.banner.JazzyViewPager;
import com.peltaria.ipoplarec.entity.Banner;
import com.peltaria.ipoplarec.entity.Constant;
import com.peltaria.ipoplarec.entity.Goods;
import com.peltaria.ipoplarec.entity.TypeP;
import com.peltaria.tutechan.R;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lint's API check is suppressed for calls such as View.setBackground on the banner images, which requires API
 * 16.
 */
@SuppressLint("NewApi")
public class HomeActivity extends Activity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener  {

	/**
	 * Category tiles. The first eight get click listeners in json_cate_data once categories load;
	 * the ninth is wired in onCreate and handled by this activity's onClick.
	 */
	private RelativeLayout relative1,relative2,relative3,relative4,relative5,relative6,relative7,relative8,relative9;//各个分类
	private TextView cate1,cate2,cate3,cate4,cate5,cate6,cate7,cate8,cate9;
	/**
	 * Text for the three fixed goods slots, filled from goodslist entries 0 to 2 in json_data.
	 */
	private TextView name1,price1,name2,price2,name3,price3;//3个商品
	private ImageView image1,image2,image3;
	/**
	 * Click targets of the three fixed slots; their listeners are attached only in json_data, and
	 * only when at least three goods arrived.
	 */
	private RelativeLayout goods_relative1,goods_relative2,goods_relative3;
	private MyGridView gridView;
	/**
	 * Built over goodslist in onCreate; json_data refills that same list in place and calls
	 * notifyDataSetChanged instead of creating a new adapter, so goodslist must not be reassigned.
	 */
	private GoodsGridViewAdapter adapter_grid;
	private RelativeLayout head_relative;
	private VerticalScrollView scrollView_home;
	/**
	 * The inflated home_content layout. All content views are looked up from it, while the head
	 * bar and swipe layout come from the activity layout; TouchListenerImpl reads it back as the
	 * scroll view's child 0.
	 */
	private View child;
	private SwipeRefreshLayout mSwipeLayout;
	/**
	 * Gate for automatic paging. It is set true by onRefresh, onResume, a finger lift on the pager
	 * and vertical moves, and false by a press on the pager and by onPause; it starts false until
	 * onCreate's onRefresh call sets it.
	 */
	private boolean canFanYe;
	
	/**
	 * Still null when onCreate queues the first timer message; assigned later in onCreate.
	 */
	private JazzyViewPager mViewPager = null;
	/**
	 * Rebuilt by initBanner on every successful load, one entry per banner, so their length always
	 * equals list.size(); onPageSelected indexes mIndicators by page position and relies on that.
	 */
	private ImageView[] mImageViews;
	private ImageView[] mIndicators;
	private LinearLayout mIndicator = null;
    /**
     * Delay in milliseconds both before the first automatic page change and between later ones.
     */
    private static final int PHOTO_CHANGE_TIME = 3000;
    private static final int MSG_CHANGE_PHOTO = 1;
    /**
     * Bound to the main looper so handleMessage can touch views; it only reacts to
     * MSG_CHANGE_PHOTO.
     */
    protected Handler mHandler = null;
    /**
     * Image loader shared by the banner pages and the three goods slots; onCreate caps bitmap
     * height at 400 and sets default_image as the loading picture.
     */
    private FinalBitmap fb;
	private BannerAdapter adapter_banner;

	
	/**
	 * Banners parsed from adv_list. The timer's wrap check, the dot count and each banner's click
	 * listener all index into this list, which json_data clears and refills in place.
	 */
	private List<Banner> list = new ArrayList<Banner>();//banner列表
	private List<Goods> goodslist = new ArrayList<Goods>();//商品列表
	/**
	 * Categories parsed from class_list; the tile listeners read it by index when tapped.
	 */
	private List<TypeP> pTypes=new ArrayList<TypeP>();//分类列表

	
	/**
	 * Builds the view tree, wires the listeners, creates the carousel timer and image loader, then
	 * calls onRefresh for the first load. fb and mViewPager are assigned before onRefresh so
	 * json_data and initBanner find them set when a reply arrives.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature has to be requested before setContentView, so this call must stay
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home_activity);

		mSwipeLayout=(SwipeRefreshLayout)findViewById(R.id.id_swipe_ly);
		mSwipeLayout.setOnRefreshListener(this);
		// The four color resources are the colors the refresh spinner cycles through.
		mSwipeLayout.setColorScheme(R.color.index2, R.color.index1, R.color.index1,
                R.color.index1);
		
		scrollView_home=(VerticalScrollView)findViewById(R.id.scrollView_home);
		// Inflated with a null parent, so it joins the screen only through the addView call on the
		// scroll view.
		child=LayoutInflater.from(HomeActivity.this).inflate(R.layout.home_content, null);
		
		head_relative=(RelativeLayout)findViewById(R.id.head);
		relative1=(RelativeLayout)child.findViewById(R.id.relative1);
		relative2=(RelativeLayout)child.findViewById(R.id.relative2);
		relative3=(RelativeLayout)child.findViewById(R.id.relative3);
		relative4=(RelativeLayout)child.findViewById(R.id.relative4);
		relative5=(RelativeLayout)child.findViewById(R.id.relative5);
		relative6=(RelativeLayout)child.findViewById(R.id.relative6);
		relative7=(RelativeLayout)child.findViewById(R.id.relative7);
		relative8=(RelativeLayout)child.findViewById(R.id.relative8);
		relative9=(RelativeLayout)child.findViewById(R.id.relative9);
		name1 = (TextView) child.findViewById(R.id.home_goods_name1);
		name2 = (TextView) child.findViewById(R.id.home_goods_name2);
		name3 = (TextView) child.findViewById(R.id.home_goods_name3);
		price1 = (TextView) child.findViewById(R.id.home_goods_price1);
		price2 = (TextView) child.findViewById(R.id.home_goods_price2);
		price3 = (TextView) child.findViewById(R.id.home_goods_price3);
		image1 = (ImageView) child.findViewById(R.id.home_goods_pic1);
		image2 = (ImageView) child.findViewById(R.id.home_goods_pic2);
		image3 = (ImageView) child.findViewById(R.id.home_goods_pic3);
		goods_relative1=(RelativeLayout)child.findViewById(R.id.goods_relative1);
		goods_relative2=(RelativeLayout)child.findViewById(R.id.goods_relative2);
		goods_relative3=(RelativeLayout)child.findViewById(R.id.goods_relative3);
		// The head bar is found in the activity layout rather than in child; relative9 is the only
		// tile routed through this activity's onClick.
		head_relative.setOnClickListener(this);
		relative9.setOnClickListener(this);
		cate1 = (TextView) child.findViewById(R.id.cate1);
		cate2 = (TextView) child.findViewById(R.id.cate2);
		cate3 = (TextView) child.findViewById(R.id.cate3);
		cate4 = (TextView) child.findViewById(R.id.cate4);
		cate5 = (TextView) child.findViewById(R.id.cate5);
		cate6 = (TextView) child.findViewById(R.id.cate6);
		cate7 = (TextView) child.findViewById(R.id.cate7);
		cate8 = (TextView) child.findViewById(R.id.cate8);
		cate9 = (TextView) child.findViewById(R.id.cate9);
		gridView=(MyGridView)child.findViewById(R.id.gridView_home);
		gridView.setFocusable(false);
		adapter_grid=new GoodsGridViewAdapter(this, goodslist);
		
		// child becomes the scroll view's only child, which TouchListenerImpl measures as
		// getChildAt(0).
		scrollView_home.addView(child);
		scrollView_home.setOnTouchListener(new TouchListenerImpl());
		gridView.setAdapter(adapter_grid);
		mHandler = new Handler(getMainLooper()){
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
					case MSG_CHANGE_PHOTO:
						// Page shown now, read fresh on each tick so manual swipes are respected:
						// if the user swiped to page 1, the next tick goes to 2.
						int index = mViewPager.getCurrentItem();
						if(index == (list.size() - 1)){
							index = -1;
						}
						
						// Wraps the carousel: on the last banner the index becomes -1, so the next
						// item is 0. With 3 banners the pages go 0, 1, 2, 0. Each message posts
						// the next one, so the cycle repeats every PHOTO_CHANGE_TIME ms; the page
						// turns only while canFanYe (no finger on it, screen in front).
						if(canFanYe)
						mViewPager.setCurrentItem(index + 1);
						mHandler.sendEmptyMessageDelayed(MSG_CHANGE_PHOTO, PHOTO_CHANGE_TIME);
						break;
					}
				}
		    };
		
		// The first message is delayed 3000 ms and handled on the main looper after onCreate
		// returns, so mViewPager is assigned below before handleMessage reads it.
		mHandler.sendEmptyMessageDelayed(MSG_CHANGE_PHOTO, PHOTO_CHANGE_TIME);
		fb = FinalBitmap.create(this);
		fb.configBitmapMaxHeight(400);
		fb.configLoadingImage(R.drawable.default_image);
	    // The pager and dot row live in the inflated content, so they are looked up from child.
	    mViewPager = (JazzyViewPager) child.findViewById(R.id.index_product_images_container);
	    mIndicator = (LinearLayout) child.findViewById(R.id.index_product_images_indicator);
		// Shows the spinner and starts both requests; called here because no pull gesture has
		// happened yet.
		onRefresh();

	}
		
	/**
	 * Rebuilds the dot row and one image page per banner, then attaches a new BannerAdapter and
	 * new page and touch listeners. json_data calls it after each successful parse, so every
	 * refresh replaces the previous carousel. With no banners both arrays are empty and the dot
	 * row is hidden.
	 */
	private void initBanner() {
		mIndicators = new ImageView[list.size()];
		// Dots appear only with two or more banners; a single banner shows no dot.
		if(list.size()<=1)
		{
			mIndicator.setVisibility(View.GONE);
		} else {
			mIndicator.setVisibility(View.VISIBLE);
		}
        // Clears the dots left by the previous load before new ones are added.
        mIndicator.removeAllViews();
		for (int i = 0; i < mIndicators.length; i++) {
			 ImageView iv = new ImageView(this);
			 iv.setImageResource(R.drawable.yuandian);
			  // Each dot is 40 by 60 pixels with 10 pixels of padding on every side.
			  iv.setLayoutParams(new LinearLayout.LayoutParams(40, 60));
			  iv.setPadding(10, 10, 10, 10);
			 // The first dot starts highlighted to match mViewPager.setCurrentItem(0) below.
			 if (i == 0) {
				  iv.setImageResource(R.drawable.yuandian1);
			 }
			 // The view id is the banner index so the listener can jump straight to it; tapping
			 // the third dot (id 2) shows page 2.
			 iv.setId(i);
			 mIndicators[i] = iv;
			  mIndicator.addView(iv);
			  iv.setOnClickListener(new View.OnClickListener() {
			   @Override
			   public void onClick(View v) {
			    mViewPager.setCurrentItem(v.getId());
			   }
			  });
			 }

			 mImageViews = new ImageView[list.size()];
			 for (int i = 0; i < mImageViews.length; i++) {
				 // Captured as final so the anonymous click listener can read the banner it
				 // belongs to.
				 final int position=i;
				 ImageView imageView = new ImageView(this);
				 imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);  //图片填充整个ImageView，必要时进行缩放，保持纵横比，中心部分会充满整个ImageView
				// The placeholder background stays visible until fb has loaded the banner image
				// over it.
				imageView.setBackground(getResources().getDrawable(R.drawable.default_image));
				fb.display(imageView, list.get(i).getImage());
				imageView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The banner's tag picks the target and keyword is read per target: 0
						// goods details by goodsId, 1 category list with title as cateName, 2
						// keyword search, 3 shop page, 4 a notice only, 5 dialing. Any other
						// number does nothing.
						int tag=Integer.parseInt(list.get(position).getTag());
						switch (tag) {
						case 0:
						{
							Intent intent=new Intent(HomeActivity.this, ShoppingDetailsActivity.class);
							intent.putExtra("goodsId", list.get(position).getKeyword());
							startActivity(intent);
						}
							break;
						case 1://分类
						{
							Intent intent=new Intent(HomeActivity.this,ShoppingListActivity.class);
							intent.putExtra("cateId", list.get(position).getKeyword());
							intent.putExtra("tag", "cate");
							intent.putExtra("cateName", list.get(position).getTitle());
			    		   	startActivity(intent);
						}
							break;
						case 2: //搜索
						{
							Intent intent=new Intent(HomeActivity.this, ShoppingListActivity.class);
							intent.putExtra("kw", list.get(position).getKeyword());
							intent.putExtra("tag", "search");
			    		   	startActivity(intent);
						}
							break;
						case 3://店铺
						{
							Intent intent=new Intent(HomeActivity.this, ShopActivity.class);
							intent.putExtra("shopid", list.get(position).getKeyword());
							startActivity(intent);
						}
							break;
						case 4:
							Toast.makeText(getApplicationContext(), "文章跳转，二期即将开启",Toast.LENGTH_LONG).show();
							break;
						case 5:
						{
							// Builds a tel: URI from keyword, so keyword "123" becomes "tel:123"
							// and the VIEW action opens a dialer with that number.
							Intent intent=new Intent("android.intent.action.VIEW",Uri.parse("tel:"+list.get(position).getKeyword()));
							startActivity(intent);
						}
						break;

						default:
							break;
						}
					}
				});
				 mImageViews[i] = imageView;
			 }
			 adapter_banner = new BannerAdapter(mViewPager, mImageViews);

			 mViewPager.setAdapter(adapter_banner);
		     mViewPager.setTransitionEffect(JazzyViewPager.TransitionEffect.Standard);
		     // Starts on page 0 to match the first dot, which is drawn highlighted.
		     mViewPager.setCurrentItem(0);
		     mViewPager.setOnPageChangeListener(new MyPageChangeListener());

		     //滑动时滚动广告栏或横向滚动层
		  	mViewPager.setOnTouchListener(new View.OnTouchListener() {
				// Coordinates of the current press, saved on ACTION_DOWN and compared on each
				// ACTION_MOVE.
				float x;
				float y;

				@Override
				public boolean onTouch(View arg0, MotionEvent event) {
					// 这个事件用于scrollView滚动和旋转木马之间的纷争事件
					// 拦截功能
					if (event.getAction() == MotionEvent.ACTION_DOWN) { // 按下
						canFanYe=false;
						System.out.println("按下canFanYe改变"+canFanYe);
						x = event.getX(); // 记录按下时的坐标
						y = event.getY();
					} else if (event.getAction() == MotionEvent.ACTION_MOVE) { // 移动时根据纵向横向移动的距离
						// 来判断，如果是以Y轴滑动为主，则让scrollView收拦它的事件
						if ((Math.abs(event.getX() - x)) > (Math.abs(event
								.getY() - y))) {
							// A mostly sideways move (say 30 px across, 10 px down) keeps parents
							// from taking the gesture and turns pull-to-refresh off, so the swipe
							// pages the carousel.
							mViewPager.requestDisallowInterceptTouchEvent(true); // 让ViewPager处理
							mSwipeLayout.setEnabled(false);
						} else {
							mSwipeLayout.setEnabled(true); // 纵向滑动交给下拉刷新处理
							// A mostly vertical move gives the gesture back to pull-to-refresh and
							// lets automatic paging resume.
							canFanYe=true;
						}
					} else if (event.getAction() == MotionEvent.ACTION_UP) { // 抬起
						canFanYe=true;
						System.out.println("抬起canFanYe改变"+canFanYe);
					}


					// Returning false leaves the event to the pager's own handling, so swiping
					// still works after this listener has seen it.
					return false;
				}
			});
		}
	
	/**
	 * Keeps the dots in step with the pager: on each page change every dot is reset, then the one
	 * at the new position is highlighted.
	 */
	class MyPageChangeListener implements ViewPager.OnPageChangeListener {         
		@Override
		public void onPageSelected(int position) {
			for (int i = 0; i < mIndicators.length; i++) {
				mIndicators[i].setImageResource(R.drawable.yuandian);
			}
		mIndicators[position].setImageResource(R.drawable.yuandian1);
			
		}
		
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
	}
		
	/**
	 * Both requests run independently and can finish in either order; each reply updates only its
	 * own part of the screen.
	 */
	private void initData() {
		get_data();//首页获取banner及商品
		get_cate_data();//获取分类
	}

	/**
	 * Fetches Constant.INDEX. A failure shows a network error toast and stops the spinner; a
	 * success hands the trimmed body to json_data.
	 */
	private void get_data(){
		FinalHttp fh=new FinalHttp();
		fh.get(Constant.INDEX, new AjaxCallBack<String>() {

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.net_connect_failed), Toast.LENGTH_LONG).show();
				mSwipeLayout.setRefreshing(false);
			}

			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				// Surrounding whitespace is trimmed so it cannot get in the way of the JSON parse.
				json_data(t.trim());
			}

			@Override
			public void onLoading(long count, long current) {
				super.onLoading(count, current);
			}

		});
	}
	
	/**
	 * Fetches Constant.CATEGORY. Only its failure path stops the spinner here; on success
	 * json_cate_data leaves the spinner as it is.
	 */
	private void get_cate_data(){
		FinalHttp fh=new FinalHttp();
		fh.get(Constant.CATEGORY, new AjaxCallBack<String>() {

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.net_connect_failed), Toast.LENGTH_LONG).show();
				mSwipeLayout.setRefreshing(false);
			}

			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				System.out.println("get_cate_data返回数据："+t);
				json_cate_data(t.toString());
				
			}

			@Override
			public void onLoading(long count, long current) {
				super.onLoading(count, current);
			}

		});
	}
	
    /**
     * Expects status plus datas.adv_list and datas.goods_list, whose entries need every key read
     * below. Any JSONException, such as a missing key, leaves the catch to print the trace; lists
     * cleared before it stay partly filled, and the grid update and initBanner are skipped.
     */
    private void json_data(String t) 
	{
    	System.out.println("get_dataGGGGGG返回数据："+t);
		try {
			JSONObject obj_result=new JSONObject(t);
			// Status is read before anything is cleared, so a reply with any other status only
			// shows the json_failed toast and leaves the current lists and screen as they were.
			int status =  obj_result.getInt("status");
			if (status==1) 
			{
				list.clear();
				JSONObject obj_data=obj_result.getJSONObject("datas");

				JSONArray array=obj_data.getJSONArray("adv_list");
				System.out.println("解析adv_list成功");
				for(int i=0;i<array.length();i++){
					JSONObject obj=array.getJSONObject(i);
					Banner banner=new Banner();
					banner.setTitle(obj.getString("title"));
					banner.setImage(obj.getString("image"));
					banner.setTag(obj.getString("tag"));
					banner.setKeyword(obj.getString("keyword"));
					list.add(banner);
				}
				JSONArray array1=obj_data.getJSONArray("goods_list"); 
				goodslist.clear();
				System.out.println("array1的长度是"+array1.length());

				for(int i=0;i<array1.length();i++){
					JSONObject obj_goods=(JSONObject) array1.opt(i);
					Goods goods=new Goods();
					goods.setId(obj_goods.getString("goods_id"));
					goods.setName(obj_goods.getString("goods_name"));
					goods.setPrice(obj_goods.getString("goods_price"));
					goods.setOldPrice(obj_goods.getString("goods_marketprice"));
					goods.setSaleNum(obj_goods.getString("goods_salenum"));
					goods.setPicurl(obj_goods.getString("goods_image"));
					goods.setScore(obj_goods.getString("evaluation_good_star"));
					goodslist.add(goods);
				}
				
			    System.out.println("goodslist的长度是"+goodslist.size());

					// The three fixed slots read indices 0 to 2, so they are filled only when
					// goods_list holds at least three entries; with fewer they are left as they are.
					if (goodslist.size() >= 3) {
					name1.setText(goodslist.get(0).getName());
					name2.setText(goodslist.get(1).getName());
					name3.setText(goodslist.get(2).getName());
					price1.setText("\uffe5"+goodslist.get(0).getPrice());
					price2.setText("\uffe5"+goodslist.get(1).getPrice());
					price3.setText("\uffe5"+goodslist.get(2).getPrice());
					// An empty picture URL skips loading, so that slot keeps the image it already
					// shows.
					if(!(goodslist.get(0).getPicurl()).equals("")){
						fb.display(image1, goodslist.get(0).getPicurl());
					}
					if(!(goodslist.get(1).getPicurl()).equals("")){
						fb.display(image2, goodslist.get(1).getPicurl());
					}
					if(!(goodslist.get(2).getPicurl()).equals("")){
						fb.display(image3, goodslist.get(2).getPicurl());
					}
		    		   // The listener reads goodslist when tapped, not when attached, so after a
		    		   // later refresh it opens whatever goods then sit at index 0.
		    		   goods_relative1.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent=new Intent(HomeActivity.this, ShoppingDetailsActivity.class);
								intent.putExtra("goodsId", goodslist.get(0).getId());
								startActivity(intent);
							}
						});
		    		   goods_relative2.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent=new Intent(HomeActivity.this, ShoppingDetailsActivity.class);
								intent.putExtra("goodsId", goodslist.get(1).getId());
								startActivity(intent);
							}
						});
		    		   goods_relative3.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent=new Intent(HomeActivity.this, ShoppingDetailsActivity.class);
								intent.putExtra("goodsId", goodslist.get(2).getId());
								startActivity(intent);
							}
						});
					}
		    // The grid is told to redraw after goodslist has been refilled.
		    adapter_grid.notifyDataSetChanged();
			
			// Only reached when status is 1 and parsing finished, so a failed load keeps the
			// previous carousel.
			initBanner();
			
			}		
			else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.json_failed), Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Outside the try, so the spinner stops after success, a bad status or a parse error
		// alike.
		mSwipeLayout.setRefreshing(false);

	}
    
    /**
     * Expects status plus datas.class_list with gc_id and gc_name per entry. Unlike json_data, a
     * JSONException here also shows the json_failed toast, and this method never stops the
     * spinner.
     */
    private void json_cate_data(String t) 
	{
		try {
			JSONObject obj_result=new JSONObject(t);
			int status =  obj_result.getInt("status");
			if (status==1) 
			{
				// Cleared only once status is 1; a parse error partway through leaves just the
				// entries read so far.
				pTypes.clear();
				JSONObject obj_data=obj_result.getJSONObject("datas");
				System.out.println(t);
				JSONArray array=obj_data.getJSONArray("class_list");
				System.out.println("解析class_list成功");
				for(int i=0;i<array.length();i++){
					JSONObject obj=array.getJSONObject(i);
					TypeP ptype=new TypeP();
					ptype.setId(obj.getString("gc_id"));
					ptype.setName(obj.getString("gc_name"));
					pTypes.add(ptype);
				}
				
			}else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.json_failed), Toast.LENGTH_LONG).show();
			}
			

			    		   // These labels and listeners run even when status is not 1. In that
			    		   // case they read the list from the previous successful load. Slots 1 to
			    		   // 8 are set only when it holds at least eight entries. The ninth slot is
			    		   // handled in onClick.
			    		   if (pTypes.size() >= 8) {
			    		   cate1.setText(pTypes.get(0).getName());
			    		   cate2.setText(pTypes.get(1).getName());
			    		   cate3.setText(pTypes.get(2).getName());
			    		   cate4.setText(pTypes.get(3).getName());
			    		   cate5.setText(pTypes.get(4).getName());
			    		   cate6.setText(pTypes.get(5).getName());
			    		   cate7.setText(pTypes.get(6).getName());
			    		   cate8.setText(pTypes.get(7).getName());
			    		   
			    		   // Each tile reads pTypes when tapped, so after a refresh it opens the
			    		   // category now at its index.
			    		   relative1.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent=new Intent(HomeActivity.this,ShoppingListActivity.class);
							    intent.putExtra("cateId", pTypes.get(0).getId());
							    intent.putExtra("cateName", pTypes.get(0).getName());
			    			    intent.putExtra("tag", "cate");
			    			    startActivity(intent);
							}
						});
			    		   
			    		   relative2.setOnClickListener(new View.OnClickListener() {
						
							@Override
							public void onClick(View v) {
								Intent intent=new Intent(HomeActivity.this,ShoppingListActivity.class);
							    intent.putExtra("cateId", pTypes.get(1).getId());
							    intent.putExtra("cateName", pTypes.get(1).getName());
			    			    intent.putExtra("tag", "cate");
			    			    startActivity(intent);
							}
						});
			    		   
			    		   relative3.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent=new Intent(HomeActivity.this,ShoppingListActivity.class);
							    intent.putExtra("cateId", pTypes.get(2).getId());
							    intent.putExtra("cateName", pTypes.get(2).getName());
			    			    intent.putExtra("tag", "cate");
			    			    startActivity(intent);
							}
						});
			    		   
			    		   relative4.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent=new Intent(HomeActivity.this,ShoppingListActivity.class);
							    intent.putExtra("cateId", pTypes.get(3).getId());
							    intent.putExtra("cateName", pTypes.get(3).getName());
			    			    intent.putExtra("tag", "cate");
			    			    startActivity(intent);
							}
						});
			    		   
			    		   relative5.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent=new Intent(HomeActivity.this,ShoppingListActivity.class);
							    intent.putExtra("cateId", pTypes.get(4).getId());
							    intent.putExtra("cateName", pTypes.get(4).getName());
			    			    intent.putExtra("tag", "cate");
			    			    startActivity(intent);
							}
						});
			    		   
			    		   relative6.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent=new Intent(HomeActivity.this,ShoppingListActivity.class);
							    intent.putExtra("cateId", pTypes.get(5).getId());
							    intent.putExtra("cateName", pTypes.get(5).getName());
			    			    intent.putExtra("tag", "cate");
			    			    startActivity(intent);
							}
						});
			    		   
			    		   relative7.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent=new Intent(HomeActivity.this,ShoppingListActivity.class);
							    intent.putExtra("cateId", pTypes.get(6).getId());
							    intent.putExtra("cateName", pTypes.get(6).getName());
			    			    intent.putExtra("tag", "cate");
			    			    startActivity(intent);
							}
						});
			    		   
			    		   relative8.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent=new Intent(HomeActivity.this,ShoppingListActivity.class);
							    intent.putExtra("cateId", pTypes.get(7).getId());
							    intent.putExtra("cateName", pTypes.get(7).getName());
			    			    intent.putExtra("tag", "cate");
			    			    startActivity(intent);
							}
						});
			    		   }

		}
	 catch (JSONException e) {
		e.printStackTrace();
		Toast.makeText(getApplicationContext(), getResources().getString(R.string.json_failed), Toast.LENGTH_LONG).show();
	 }

 }
    /**
     * Handles the two views registered in onCreate: the head bar opens SearchActivity, and the
     * ninth tile sends a broadcast with action ipoplarec and extra current = 1 instead of opening
     * a screen.
     */
    @Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head:
		{
			startActivity(new Intent(HomeActivity.this, SearchActivity.class));
		}
			break;
		case R.id.relative9:
		{
			   Intent intent = new Intent();  
               intent.setAction("ipoplarec");  
               intent.putExtra("current", 1);  
               sendBroadcast(intent);
		}
			break;

		default:
			break;
		}
	}
    
    /**
     * super is not called, so Back does not close this screen here; the press goes to
     * MyCenterActivity.myDialog with this activity and two null arguments.
     */
    @Override
    public void onBackPressed() {
		MyCenterActivity.myDialog(HomeActivity.this, null, null);
	}
    
    /**
     * Runs both for a pull gesture and from onCreate. Setting refreshing explicitly is what shows
     * the spinner in the onCreate case; canFanYe is re-enabled because a refresh rebuilds the
     * carousel.
     */
    @Override
	public void onRefresh() {
		mSwipeLayout.setRefreshing(true);
		initData();
		canFanYe=true;
	}

	/**
	 * On each move, checks whether the scroll view has reached its bottom: scrollY plus view
	 * height equals the content's measured height, e.g. 1200 + 800 = 2000. It only logs, and
	 * returning false lets the scroll view keep scrolling.
	 */
	private class TouchListenerImpl implements View.OnTouchListener {  
	      
	    @Override  
	    public boolean onTouch(View view, MotionEvent motionEvent) {  
	        switch (motionEvent.getAction()) {  
	        case MotionEvent.ACTION_MOVE:  
	            int scrollY = view.getScrollY();     //控件滑动的距离  
	            int height = view.getHeight();      //控件高度  
	            //如果不一致说明控件一定可以向下滚动了，反之则不行  
	            int scrollViewMeasuredHeight = scrollView_home.getChildAt(0).getMeasuredHeight();   //获取的高度  
	            if(scrollY+height == scrollViewMeasuredHeight){  
	                System.out.println("滑动到了底部 scrollY="+scrollY);  
	                System.out.println("滑动到了底部 height="+height);  
	                System.out.println("滑动到了底部 scrollViewMeasuredHeight="+scrollViewMeasuredHeight);  
	              
	            }  
	              
	            break;  
	      
	        default:  
	            break;  
	        }  
	        return false;  
	    }  
	      
	}
	
	/**
	 * Removing the pending message first keeps exactly one timer message queued; on the first
	 * resume after onCreate it replaces the one onCreate queued and restarts the 3000 ms wait.
	 */
	@Override
	protected void onResume() {
	super.onResume();
	canFanYe=true;
	// The banner timer runs only while the screen is in front: one message at a time.
	mHandler.removeMessages(MSG_CHANGE_PHOTO);
	mHandler.sendEmptyMessageDelayed(MSG_CHANGE_PHOTO, PHOTO_CHANGE_TIME);
	}
	/**
	 * Removes the queued tick and clears canFanYe so the carousel stops while the screen is in the
	 * background; onResume starts it again.
	 */
	@Override
	protected void onPause() {
	super.onPause();
	canFanYe=false;
	mHandler.removeMessages(MSG_CHANGE_PHOTO);
	}
}
