/*
 * Shows one product's detail page. At create time and on every pull-to-refresh it fetches the
 * product JSON and fills several parts of the page: an image carousel with dot indicators, the
 * name, price and stock, a spec selector and up to three recommended goods. It also saves the item
 * to a local browsing-history table. Favouriting, adding to the cart and buying need the login key
 * that onResume reads from the "user_info" preferences. Buying and adding to the cart first turn
 * the adapter's spec choices into a variant goods id through the static spec_list map. A Handler
 * loop advances the carousel every 4 seconds while canFanYe allows it, and an optional remain_time
 * extra drives a flash-sale countdown.
 */
package com.peltaria.ipoplarec.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peltaria.ipoplarec.DIY.ListView0;
import com.peltaria.ipoplarec.DIY.MyGridView;
import com.peltaria.ipoplarec.DIY.VerticalScrollView;
import com.peltaria.ipoplarec.adapter.GoodsDetailsVPAdapter;
import com.peltaria.ipoplarec.adapter.ShoppingDetails_GridviewAdapter;
import com.peltaria.ipoplarec.adapter.SpecListAdapter;
import com.peltaria.ipoplarec.banner.JazzyViewPager;
import com.peltaria.ipoplarec.entity.Constant;
import com.peltaria.ipoplarec.entity.Goods;
import com.peltaria.tutechan.R;

import java.util.ArrayList;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品详情
 */
public class ShoppingDetailsActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener{
	private TextView original_price, sold, count,goods_name, stock,price,remain_time;
	private ListView0 spec;
	private LinearLayout yuanDianLayout;
	/**
	 * Carousel pages, rebuilt on each successful load by viewpagerAddviews; ivs below holds the
	 * matching dot indicators, one per picture only when there is more than one picture.
	 */
	private ArrayList<ImageView> views = new ArrayList<ImageView>();
    private MyGridView goods_commend;
	private FinalBitmap fb;
    private JazzyViewPager viewPager;
    /**
     * key is read in onResume and defaults to "" when no login is stored. goodsId starts as the
     * intent extra and is replaced by the resolved variant id after a buy or cart add.
     */
    private String key, goodsId;
    /**
     * canFanYe gates auto-paging: touch-down, a horizontal drag and onPause clear it, while
     * touch-up, a vertical drag, refresh and onResume set it. inFront is true only between
     * onResume and onPause. isFavorite is set only by a favourite response.
     */
    private boolean isFavorite,canFanYe,inFront;
    private SpecListAdapter adapter;
    private ArrayList<ImageView> ivs = new ArrayList<ImageView>();
    /**
     * This is static so that the static getNewGoods can read it. A detail load replaces it only on
     * the page in front (inFront), and onResume puts back this page's own spec_list.
     */
    private static JSONObject pass_sepc_find_newGoods ;//遍历规格组合，根据规格组合id，获得商品id。
    /**
     * This page's own spec_list, which maps spec-combination keys such as "12|30" to variant
     * objects holding goods_id, goods_name and goods_price.
     */
    private JSONObject specList;
    private SwipeRefreshLayout swipe_ly;
   private VerticalScrollView scrollview;
   private ProgressDialog pd;
   /**
    * Raw JSON text of the evaluate array, handed to the comment page; stays "" until a load
    * succeeds.
    */
   private String evaluate="";
   private Handler hand=new Handler(); 
   /**
    * r is the self-reposting auto-page runnable that is posted on hand.
    */
   private Runnable r;
   private CountDownTimer mCountDownTimer;
    
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		// Must come before setContentView, which is the next call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏标题
		setContentView(R.layout.shopping_details_activity);
		fb = FinalBitmap.create(this);
		fb.configLoadingImage(R.drawable.default_image); // 设置图片在下载期间显示的图片

		goodsId = getIntent().getStringExtra("goodsId");// 得到商品id
		pd=new ProgressDialog(this);
		pd.setMessage("努力加载中...");
		pd.setCanceledOnTouchOutside(false);
		
		// Must run first, because findViewId binds viewPager, remain_time and the other views that
		// the next calls and onRefresh use.
		initScrollView();
		initViewPager();
		init_remain_time();
		initSwipe_ly();
		
		
		// The first load uses the swipe spinner rather than the progress dialog.
		onRefresh();
	}
/*******
 * 显示秒杀商品的剩余时间
 */
	private void init_remain_time() {
		// -1 marks a normal product; any other value is the remaining milliseconds of a flash
		// sale.
		long remainTime=getIntent().getLongExtra("remain_time",-1);
		if(remainTime!=-1){
			remain_time.setVisibility(View.VISIBLE);
			// Ticks once per 1000 ms until remainTime runs out.
			mCountDownTimer = new CountDownTimer(remainTime, 1000) {

				@Override
				public void onTick(long millisUntilFinished) {
						// Example: 3725000 ms gives remain_ss 3725 and remain_mm 62, so H=1, m=2
						// and ss=5, shown as 01：02：05. Hours have no 24 cap.
						int remain_ss = (int) (millisUntilFinished / 1000);
		        		int remain_mm=remain_ss/60;
		        		String HH;
		        		int H=remain_mm/60;
						if(H<10){
		        			HH="0"+H;
		        		}else{
		        			HH=H+"";
		        		}
		        		
		        		String mm;
		        		int m=remain_mm%60;
		        		if(m<10){
		        			mm="0"+m;
		        		}else{
		        			mm=m+"";
		        		}
		        		String s="";
		        		int ss=remain_ss%60;
		        		if(ss<10){
		        			s="0"+ss;
		        		}else{
		        			s=ss+"";
		        		}
		        	
		        		remain_time.setText(HH+"："+mm+"："+s);
						
					}

					@Override
					public void onFinish() {
						// Shown once the countdown reaches zero.
						remain_time.setText("活动结束");
					}
				};
				mCountDownTimer.start();

		}
	}
	private void initSwipe_ly() {
		swipe_ly=(SwipeRefreshLayout) findViewById(R.id.swipe_ly);
		//设置刷新时进度条颜色变化的效果  
		swipe_ly.setColorScheme(R.color.index2,R.color.index1,R.color.index1,R.color.index1);
		swipe_ly.setOnRefreshListener(this);
	}

	/***********
	 * 初始化scrollview
	 */
	private void initScrollView() {
		scrollview=(VerticalScrollView) findViewById(R.id.scrollview);
		// Inflated with no parent; the scroll view supplies the layout params when addView runs
		// below.
		View view = getLayoutInflater().inflate(R.layout.shopping_details_scrollview_content,null);
		findViewId(view);
		scrollview.addView(view);
		
		
	}

	/*****
	 * 从网络获得商品详情
	 */
	private void getShoppingDetails() {
		// May already be the variant id resolved by an earlier buy or cart add.
		String url = Constant.goods_detail(goodsId);

		System.out.println("获取商品详情地址：" + url);
		new FinalHttp().get(url, new AjaxCallBack<String>() {
			  // A fresh list for each request. jiexi fills it, the recommendation grid shows it,
			  // and item clicks index into it by position.
			  ArrayList<Goods> goodss = new ArrayList<Goods>();
			
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// Only stops the spinner; the page keeps whatever an earlier load showed.
				toast(getResources().getString(R.string.net_connect_failed));
				swipe_ly.setRefreshing(false);
			}

			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				System.out.println("获取商品详情成功：" + t.toString());
				
				jiexi(t.toString());
				if(pd.isShowing()){
					pd.dismiss();
				}
				swipe_ly.setRefreshing(false);
				// Set after jiexi so positions line up with the goods just added; a tap opens a
				// new instance of this activity for that recommendation.
				goods_commend.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						startActivity(new Intent(ShoppingDetailsActivity.this, ShoppingDetailsActivity.class).putExtra("goodsId", goodss.get(position).getId()));
					}
				});
				
			}

			private void jiexi(String str) {
				try {
					JSONObject obj = new JSONObject(str);
					// Status 1 is success. Otherwise a "login" value of "0" wipes the stored user
					// data and asks the user to log in, and any other failure toasts datas.error.
					if (1 == obj.getInt("status")) {// 成功。
						JSONObject datas = obj.getJSONObject("datas");
						evaluate = datas.getJSONArray("evaluate").toString();
						// The first URL of the comma-separated list is also the history entry's
						// picture.
						String[] picurl =datas.getString("goods_image").split(",");//根据逗号分割串成一个字符串数组。
						viewpagerAddviews(picurl);
						
						final String shopid=datas.getString("store_id");
						final String shopname=datas.getString("store_name");
						initShopIv(shopid,shopname);
						
						goods_name.setText(datas.getString("goods_name"));
						sold.setText("(已售" + datas.getString("goods_salenum") + "件)");
						price.setText("￥" + datas.getString("goods_price"));
						original_price.setText("原价：￥"
								+ datas.getString("goods_marketprice"));
						stock.setText("库存："
								+ datas.getString("goods_storage"));
						
						//存入浏览记录
						FinalDb db = FinalDb.create(ShoppingDetailsActivity.this);
						Goods history = new Goods(goodsId,  
								datas.getString("goods_name"),
								picurl[0], datas.getString("goods_price"), datas.getString("goods_marketprice"),datas.getString("goods_salenum"));
						history.setScore(datas.getString("evaluation_good_star"));//评价的好评率
						db.save(history);

                        //初始化所选商品
						JSONArray goods_spec = datas.getJSONArray("goods_spec");
						// One initially selected spec value id per entry of goods_spec, passed to
						// the adapter as its starting selection.
						String[] checkSpecId = new String[goods_spec.length()];
						for(int i=0;i<goods_spec.length();i++){
							checkSpecId[i] = goods_spec.getString(i);
						}
						
						specList = datas.getJSONObject("spec_list");
						if (inFront) pass_sepc_find_newGoods = specList;
					
						JSONArray specArr = datas.getJSONArray("spec");
						ArrayList<String> spec_name = new ArrayList<String>();
						ArrayList<ArrayList<String[]>> specs = new ArrayList<ArrayList<String[]>>();
						
						// Builds spec_name[i] and specs[i] in step. Each value becomes a {spec_id,
						// spec_value} pair, and getNewGoods reads element 0 of that pair when it
						// builds a combination key.
						for (int i = 0; i < specArr.length(); i++) {
							ArrayList<String[]> spe  = new ArrayList<String[]>();
							JSONObject spec = specArr.getJSONObject(i);
							spec_name.add(spec.getString("spec_name"));
							JSONArray spec_value = spec.getJSONArray("spec_value");
							for (int n = 0; n < spec_value.length(); n++) {
								JSONObject spec_item = spec_value.getJSONObject(n);
								spe.add(new String[] {
										spec_item.getString("spec_id"),
										spec_item.getString("spec_value") });
							}
							specs.add(spe);
						}
						System.out.println("adapter是否为空："+(adapter==null));
						// Created on the first successful load only; later loads call
						// notifyDataSetChanged on the existing adapter. orderTiJiao treats a null
						// adapter as "nothing loaded yet".
						if(adapter==null){
							adapter=new SpecListAdapter(
									ShoppingDetailsActivity.this, spec_name, specs, goods_name, price, checkSpecId);
							spec.setAdapter(adapter);
						}else {
							adapter.notifyDataSetChanged();
						}
						System.out.println("adapter是否为空："+(adapter==null));
						JSONArray commend_list = datas.getJSONArray("goods_commend_list");
						int num=commend_list.length();
						// 推荐商品最多显示3个
						if(num==0){
							findViewById(R.id.like).setVisibility(View.GONE);
							goods_commend.setVisibility(View.GONE);
						}else{
							findViewById(R.id.like).setVisibility(View.VISIBLE);
							if(num>3){
								num=3;
							}
						}
						
						// Example: with 5 recommendations num is capped to 3, so only the first
						// three are added; with 0 the loop is skipped and the header and grid stay
						// hidden.
						for (int i = 0; i < num; i++) {
							JSONObject goods = commend_list.getJSONObject(i);
							String id = goods.getString("goods_id");
							String name = goods.getString("goods_name");
							String url = goods.getString("goods_image_url");
							String price = goods.getString("goods_price");
							goodss.add(new Goods(id, name, url, price));
						}
						
						
						goods_commend.setAdapter(new ShoppingDetails_GridviewAdapter(ShoppingDetailsActivity.this, goodss));
						
						// Posted 200 ms later rather than run at once, so the scroll comes after
						// the layout work that the adapters set above cause.
						new Handler().postDelayed(new Runnable() {
							
							@Override
							public void run() {
								scrollview.scrollTo(0, 0);
								
							}
						}, 200);
					} else {
						// Throws JSONException if "login" is absent; the catch below only prints
						// it.
						if (obj.getString("login").equals("0")) {
							 getSharedPreferences("user_info",Context.MODE_PRIVATE).edit().clear().commit();//清空用户存的所有值
							hintLogin();
						} else {

							toast(obj.getJSONObject("datas").getString("error"));
						}
					}
				} catch (JSONException e) {
					// A missing key stops the rest of the parsing, but onSuccess still dismisses
					// the dialog and spinner after jiexi returns.
					e.printStackTrace();
				}
			}

			// The shop icon opens ShopActivity for this store; each load replaces the listener
			// with the newest id and name.
			private void initShopIv(final String shopid,final String shopname) {
				ImageView shopIv = (ImageView) findViewById(R.id.shopIv);
    			shopIv.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						startActivity(new Intent(ShoppingDetailsActivity.this,ShopActivity.class)
						.putExtra("shopname", shopname)
						.putExtra("shopid", shopid));//去这个店铺
							
					}
				});
				
			}
		});

	}
    
	/***********
	 * 初始化轮播
	 */
	@SuppressLint("NewApi")
	private void initViewPager() {
		// 将viewPager的宽高设置为显示设备的宽
		int scrnWith = getWindowManager().getDefaultDisplay().getWidth();
		// Makes the carousel square: both sides equal the screen width.
		viewPager.setLayoutParams(new RelativeLayout.LayoutParams(scrnWith, scrnWith));

		// 每4秒自动翻页
        r=new Runnable() {
			
			@Override
			public void run() {
				// The loop pages only while the pager has at least two children, and re-posts itself
				// either way, so pictures that arrive after the first run are paged too.
				if(viewPager.getChildCount()>=2){
					System.out.println("自动翻页 canFanYe = "+canFanYe);
					if(canFanYe){
						viewPager.setCurrentItem(viewPager.getCurrentItem()+1);
			        }
				}
					// Once the activity is finishing the loop stops re-posting itself.
					if(isFinishing()){//当前activity finish了
						hand=null;
					}else{
				    	hand.postDelayed(this, 4000);
				    }
			}
		};
		// The first auto-page runs 4 seconds after creation.
		hand.postDelayed(r, 4000);
			
		
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Clears every dot, then lights the one for position % ivs.size(); for example,
				// page 4 with 3 dots lights dot 1.
				for (int i = 0; i < ivs.size(); i++) {
					ivs.get(i).setImageResource(R.drawable.yuandian);
				}
				ivs.get(position % ivs.size()).setImageResource(R.drawable.yuandian1);
				
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}

			@Override
			public void onPageScrollStateChanged(int arg0) {}

		});
		viewPager.setOnTouchListener(new View.OnTouchListener() {
			// Touch-down coordinates, compared on each move to decide the drag direction.
			float x,y;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
			     if(event.getAction()==MotionEvent.ACTION_DOWN){
			        	// Pauses auto-paging while a finger is on the pager.
			        	canFanYe=false;
			        	System.out.println("按下canFanYe改变"+canFanYe);
			        	x=event.getX();
			        	y=event.getY();
			        }else if(event.getAction()==MotionEvent.ACTION_MOVE){
			        	// A mostly horizontal drag, such as dx 30 against dy 10, disables
			        	// pull-to-refresh so the swipe goes to the pager; a vertical drag turns
			        	// refresh back on.
			        	if(Math.abs(event.getX()-x)>Math.abs(event.getY()-y)){//左右方向移动
			        		swipe_ly.setEnabled(false);
			        	}else{
			        		swipe_ly.setEnabled(true);
			        		canFanYe=true;
			        	}
			        	
			        }else if(event.getAction()==MotionEvent.ACTION_UP){
	                	canFanYe=true;
	                	System.out.println("抬起canFanYe改变"+canFanYe);
	                }
				// Returning false lets the pager still handle the event for its own swiping.
				return false;
			}
		});

	
	}

	/******
	 * 轮播添加view
	 */
	private void viewpagerAddviews(String[] pic) {
		// Clears the old pages and dots, so a refresh rebuilds the carousel instead of appending
		// to it.
		views.clear();
		ivs.clear();
		yuanDianLayout.removeAllViews();
		for (int i = 0; i < pic.length; i++) {	
			ImageView v = new ImageView(this);
			fb.display(v, pic[i]);
			v.setScaleType(ImageView.ScaleType.FIT_XY);// 使图片缩放以充满部件
			// 设置其不获取焦点
			v.setFocusable(false);
			views.add(v);
			
			// With a single picture the loop stops before any dot is made, so ivs stays empty and
			// no dots are shown.
			if(pic.length==1){
				break;
			}

			// 添加小圆点
			ImageView iv = new ImageView(this);
			// 给圆点赋值
			iv.setImageResource(R.drawable.yuandian);
			// Each dot is 40×60 px with 10 px padding; dot 0 starts highlighted to match the first
			// page.
			iv.setLayoutParams(new LinearLayout.LayoutParams(40, 60));
			iv.setPadding(10, 10, 10, 10);
			if (i == 0) {
				iv.setImageResource(R.drawable.yuandian1);
			}
			// The dot id equals its page index.
			iv.setId(i);// 给每个圆点设置id
			ivs.add(iv);
			yuanDianLayout.addView(iv);
		}
		 // 添加适配器
		viewPager.setAdapter(new GoodsDetailsVPAdapter(views));
		
	}

	/*****
	 * 初始化view
	 */
	private void findViewId(View view) {
		remain_time=(TextView) view.findViewById(R.id.remain_time);
		viewPager = (JazzyViewPager) view.findViewById(R.id.viewPager);
		yuanDianLayout = (LinearLayout) view.findViewById(R.id.yuanDianLayout);// 小圆点的容器
        
		goods_name = (TextView) view.findViewById(R.id.goods_name);//商品名
		sold = (TextView) view.findViewById(R.id.sold);//销售件数
		price = (TextView) view.findViewById(R.id.price);//价格
		original_price = (TextView) view.findViewById(R.id.original_price);

		spec = (ListView0) view.findViewById(R.id.spec);

		stock = (TextView) view.findViewById(R.id.stock);//库存
		count = (TextView) view.findViewById(R.id.count);//数量
		goods_commend = (MyGridView) view.findViewById(R.id.goods_commend);

		// ORs the strike-through flag into the existing paint flags, so other flags such as
		// anti-aliasing are kept.
		original_price.getPaint().setFlags(original_price.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

	}

	/**
	 * Dispatches clicks by view id; favouriting, adding to the cart and buying show the login
	 * prompt when key compares equal to "".
	 */
	public void doClick(View v) {
		Intent i;
		switch (v.getId()) {
		case R.id.back://返回
			finish();
			break;
		case R.id.favorites://收藏
			if(key==""){
				hintLogin();
			}else {
				if (!isFavorite) {
					favoritesAdd();
				} else {
					toast("该商品已收藏");
				}
			}
			
			break;

		case R.id.minus://减
			// Quantity is parsed from the count text and kept in 1..99: minus acts only above 1
			// and add only below 99.
			int num = Integer.parseInt(count.getText().toString().trim());
			if (num > 1) {
				count.setText(num - 1 + "");
			}
			break;
		case R.id.add://加
			int numm = Integer.parseInt(count.getText().toString().trim());
			if (numm < 99) {
				count.setText(numm + 1 + "");
			}
			break;
		case R.id.cart://购物车
			// Opens MainActivity with current=2 and closes this page.
			i=new Intent(this, MainActivity.class);
			i.putExtra("current", 2);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);//购物车
			finish();
			break;
		case R.id.Join_shopping_cart://加入购物车
			if(key==""){
				hintLogin();
			}else{
				hintCartAdd();//弹窗提示加入购物车
			}
			break;
		case R.id.buy://购买
			if(key==""){
				hintLogin();
			}else{
				orderTiJiao();
			}
			break;
		case R.id.shopDetail://商品详情 
			startActivity(new Intent(ShoppingDetailsActivity.this, ShoppingDetailActivity.class).putExtra("goodsId", goodsId));
			break;
		case R.id.viewComment://查看评论
			// Passes "" if no detail load has succeeded yet.
			startActivity(new Intent(ShoppingDetailsActivity.this, CommentViewActivity.class).putExtra("comment",evaluate));
			
			break;

		default:
			break;
		}
	}

	/*********
	 * 提交订单
	 */
	  protected void orderTiJiao() {
		// A null adapter means no detail load has succeeded yet, so there is no spec selection to
		// resolve.
		if(adapter==null){
			toast("还没有商品， 不能购买");
		}else{
			pd.setMessage("正在提交订单...");
			pd.show();
		// The selected variant's id replaces goodsId, unless no variant matched (""). From here on,
		// later refreshes and favourites use that variant.
		String newGoodsId =getNewGoods(adapter, 0);//得到组合规格之后的商品ID;
		if (newGoodsId.length() > 0) goodsId = newGoodsId;
		
		// Format is "<variant id>|<quantity>", for example "123|2".
		String cart_id=newGoodsId+"|"+count.getText().toString().trim();
		System.out.println("提交的商品："+cart_id);
		String url=Constant.buy_step1();
		AjaxParams params=new AjaxParams();
		params.put("key",key);
		params.put("cart_id",cart_id);
		
		new FinalHttp().post(url, params,new AjaxCallBack<String>() {

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				if(pd.isShowing()){
					pd.dismiss();
				}
				toast("提交失败，请检查网络");
			}

			@Override
			public void onSuccess(String t) {
				System.out.println("提交订单成功："+t.toString());
				try {
					JSONObject obj=new JSONObject(t.toString());
					if(pd.isShowing()){
						pd.dismiss();
					}
					if(1==obj.getInt("status")){
						// On success the whole response text is handed to OrderActivity.
						startActivity(new Intent(ShoppingDetailsActivity.this, OrderActivity.class).putExtra("result", t.toString()));
					}else{
						if(obj.getString("login").equals("0")){
							 getSharedPreferences("user_info",Context.MODE_PRIVATE).edit().clear().commit();//清空用户存的所有值
							hintLogin();
						}
						else{
				    		
				    		toast(obj.getJSONObject("datas").getString("error"));
				    		
				    	}
					}
				} catch (JSONException e) {
					// Malformed JSON still closes the dialog before the toast.
					pd.dismiss();
					toast("订单提交异常");
					e.printStackTrace();
				}

			}
		});
		
		}
	}
  /*******
   * 遍历规格组合，根据规格组合ID，获取新商品ID。
   */
  public static String getNewGoods(SpecListAdapter adapter,int type){
	  // Each field stays "" unless the lookup below succeeds, so a combination missing from the
	  // map returns "".
	  String goodsId="";
	  String goodsPrice="";
	  String goodsName="";
	  if(adapter!=null){
			ArrayList<ArrayList<String[]>> specs=adapter.specs;
			int[] checkIndex = adapter.checkIndex;
			String specsId="";
			// Joins the chosen spec_id of each group with "|". Example: checkIndex {1,0}, where
			// specs[0][1][0] is "12" and specs[1][0][0] is "30", gives "12|30".
			for(int i=0;i<checkIndex.length;i++){
				if(i!=0){
					specsId+="|";
				}
				specsId+=specs.get(i).get(checkIndex[i])[0];
			}
			System.out.println("specsId:"+specsId);
			try {
				// Reads the static map, not this instance's specList.
				JSONObject obj=pass_sepc_find_newGoods.getJSONObject(specsId);
				goodsId=obj.getString("goods_id");
				goodsName = obj.getString("goods_name");
				goodsPrice= obj.getString("goods_price");
				System.out.println("goodsId:"+goodsId+","+goodsPrice);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// type 0 returns the id, 1 the name and any other value the price.
			if(type==0){
				return goodsId;
			}else if(type==1){
				return goodsName;
			}else{
				return goodsPrice;
			}
		}
	  // Reached only when adapter is null.
	  return "";
  }

	/******
	 * 添加收藏
	 */
	private void favoritesAdd() {
		AjaxParams params = new AjaxParams();
		params.put("key", key);
		// Uses the current goodsId, which is the resolved variant id after a buy or cart add.
		params.put("goods_id", goodsId);

		String url = Constant.favorites_add();
		new FinalHttp().post(url, params, new AjaxCallBack<String>() {

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				toast("收藏失败，请检查网络！");
			}

			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				System.out.println("添加收藏接口访问成功：" + t.toString());

				try {
					JSONObject obj = new JSONObject(t.toString());
					// Success sets isFavorite, which makes later taps only toast, and switches the
					// icon to its "on" image.
					if (obj.getInt("status") == 1) {
						toast("添加收藏成功");
						isFavorite = true;
						((ImageView) findViewById(R.id.favorites))
								.setImageResource(R.drawable.collection_on);// 收藏得图片变了
					} else {
						String error = obj.getJSONObject("datas").getString(
								"error");
						// Branches on the exact error text: the login error wipes the stored user
						// data and prompts, and "already favourited" is treated like a success.
						if ("请登录".equals(error)) {
							 getSharedPreferences("user_info",Context.MODE_PRIVATE).edit().clear().commit();//清空用户存的所有值
							hintLogin();
						} else {
							if ("您已经收藏了该商品".equals(error)) {
								toast(error);
								isFavorite = true;
								((ImageView) findViewById(R.id.favorites))
										.setImageResource(R.drawable.collection_on);// 收藏得图片变了
							} else {
								toast(error);
							}

						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
	}

	/********
	 * 自定义弹窗提示登录
	 */
	private void hintLogin() {
		// Only "yes" opens LoginActivity; yesNoButton sets the two button labels.
		MyCenterActivity.myDialog(this, "亲，您还未登录，是否立即去登录？", new MyCenterActivity.MyDialogCallback() {

			@Override
			public void yesClick() {
				startActivity(new Intent(ShoppingDetailsActivity.this,LoginActivity.class));

			}
			@Override
			public void yesNoButton(Button yes, Button no) {
				yes.setText("是");
				no.setText("否");
			};
		});
	}
	
	/********
	 * 弹窗提示，是否加入购物车
	 */
	private void hintCartAdd() {
		// The item is added only when the user confirms; cancelling does nothing.
		MyCenterActivity.myDialog(this, "亲，您确定将该商品加入购物车吗？", new MyCenterActivity.MyDialogCallback() {

			@Override
			public void yesClick() {
				CartAdd();

			}
			@Override
			public void yesNoButton(Button yes, Button no) {
				yes.setText("确定");
				no.setText("取消");
			};
		});
	}
	/*****
	 * 把商品加入购物车。
	 */
	private void CartAdd() {
		// Resolve the selected variant before adding to the cart. goodsId is overwritten here as
		// well, unless no variant matched.
		String newGoodsId=getNewGoods(adapter, 0);
		if (newGoodsId.length() > 0) goodsId = newGoodsId;
		AjaxParams params = new AjaxParams();
		params.put("key", key);
		// Sends the resolved id even when it is "", and the count text untrimmed, unlike
		// orderTiJiao.
		params.put("goods_id", newGoodsId);
		params.put("quantity", count.getText().toString());
		System.out.println("购物车添加接口："+Constant.cart_add()+" key= "+key+" goods_id= "+newGoodsId+" quantity= "+count.getText().toString());

		new FinalHttp().post(Constant.cart_add(), params,
				new AjaxCallBack<String>() {

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						toast("添加失败，请检查网络");
					}

					@Override
					public void onSuccess(String t) {
						super.onSuccess(t);
						System.out.println("加入购物车成功：" + t.toString());

						try {
							JSONObject obj = new JSONObject(t.toString());
							
							// Status 1 toasts success; otherwise the same login and datas.error
							// handling as the other requests applies.
							if (1 == obj.getInt("status")) {
								toast("成功加入购物车");
							} else {

								if (obj.getString("login").equals("0")) {
									 getSharedPreferences("user_info",Context.MODE_PRIVATE).edit().clear().commit();//清空用户存的所有值
									hintLogin();
								} else {
									
									toast(obj.getJSONObject("datas").getString(
											"error"));

								}

							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				});

	}



	/******
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() {
		// Shows the spinner; the request callbacks hide it again.
		swipe_ly.setRefreshing(true);
		getShoppingDetails();
		this.canFanYe=true;
	}

	
	


	@Override
	protected void onResume() {
		super.onResume();
		// Read again on each resume, so a login done in LoginActivity applies when the user comes
		// back.
		key =getSharedPreferences("user_info",Context.MODE_PRIVATE).getString("key", "");// 取得key
		if (specList != null) pass_sepc_find_newGoods = specList;
		// Resumes auto-paging and marks this page as the one in front, so its next detail load may
		// replace the static spec map.
		canFanYe=inFront=true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops auto-paging and marks the page as not in front, so a load finishing in the
		// background leaves the static map alone.
		canFanYe=inFront=false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The flash-sale countdown would otherwise keep ticking and hold this page until it ends.
		if (mCountDownTimer != null) mCountDownTimer.cancel();
	}


	/**
	 * Short toast shown on this activity.
	 */
	private void toast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}
}
