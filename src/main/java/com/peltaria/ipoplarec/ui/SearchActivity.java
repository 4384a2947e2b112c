/*
 * Loads a list of hot search words from the server, shows a random selection of them in a flying
 * keyword view, and opens the shopping list for a typed or tapped keyword. onCreate shows a
 * progress dialog and starts getData, whose response goes to json_data. json_data fills flowwords
 * and sets if_datal to 1 once at least one word has arrived. The shake listener, onFling and the
 * keyword onClick all check if_datal, so none of them acts before words are loaded. The
 * accelerometer listener is registered in onResume and removed in onPause and onStop.
 */
package com.peltaria.ipoplarec.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.peltaria.ipoplarec.DIY.SearchFlyFlow;
import com.peltaria.ipoplarec.entity.Constant;
import com.peltaria.ipoplarec.entity.SearchFlowWords;
import com.peltaria.tutechan.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends Activity implements OnGestureListener,OnClickListener {

    /**
     * Every word parsed from the last response; feedKeywordsFlow draws from it at random, so
     * repeats are possible.
     */
    List<SearchFlowWords> flowwords=new ArrayList<SearchFlowWords>();
    private SearchFlyFlow searchFlyFlow;
    private ProgressDialog pd;
    GestureDetector gestureDectector;
    private SensorManager sensorManager;
    private EditText search_text;
    private ImageView search_iv,back_pic;
    private static final String TAG = "SearchActivity";
    private boolean shaking = false;
    /**
     * Stays 0 until json_data has stored at least one word, then becomes 1; it gates every
     * reshuffle and every keyword click.
     */
    private int if_datal=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.search_activity);
        pd = new ProgressDialog(this);
        pd.setMessage("努力加载中...");
        pd.setCanceledOnTouchOutside(false);
        pd.show();
        
        search_text = (EditText) findViewById(R.id.kw);
        search_iv = (ImageView) findViewById(R.id.search);
        back_pic=(ImageView) findViewById(R.id.back);
        // This button and a tapped keyword both start ShoppingListActivity with the same extras:
        // the keyword under "kw" and "search" under "tag". An empty search box is sent as an empty
        // keyword.
        search_iv.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                String keyword = search_text.getText().toString();
                Intent intent = new Intent(SearchActivity.this,ShoppingListActivity.class);
                intent.putExtra("kw", keyword);
                //判断搜索是点击还是搜索框搜索
                intent.putExtra("tag","search");
                startActivity(intent);
                Log.e("Search", keyword);
                
            }
        });
        
        back_pic.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        gestureDectector=new GestureDetector(this);
        sensorManager = (SensorManager) getBaseContext().getSystemService(Context.SENSOR_SERVICE);
        searchFlyFlow = (SearchFlyFlow) findViewById(R.id.frameLayout1);
        searchFlyFlow.setDuration(800);
        // Clicks on keyword views inside the flow arrive at this activity's onClick.
        searchFlyFlow.setOnItemClickListener(this);
        getData();
        
    }
    private void shake()
    {
        Vibrator v=(Vibrator)this.getSystemService(Context.VIBRATOR_SERVICE);  
        // Waits 20 ms, then vibrates for 800 ms; the repeat index -1 plays the pattern once.
        long[] pattern={20,800}; 
        v.vibrate(pattern, -1);  
    }
    
    private final SensorEventListener shakeListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            float x = sensorEvent.values[0];
            float y = sensorEvent.values[1];
            float z = sensorEvent.values[2];
            // Squared length of the acceleration vector, compared without taking a square root. At
            // rest, gravity alone gives about 9.8 squared, roughly 96. The limit of 500 needs
            // about 22.4 m/s², so only a sharp shake passes.
            float l = x * x + y * y + z * z;
            if (!shaking && l > 500 && if_datal == 1) {
                shaking = true;
                Log.d("Sharking", "检测到摇晃");
                searchFlyFlow.rubKeywords();
                feedKeywordsFlow(searchFlyFlow,flowwords);
                // A shake and a right fling pass ANIMATION_IN_FROM_LEFT to go2Show. A left fling and
                // the first load pass ANIMATION_IN_FROM_RIGHT.
                searchFlyFlow.go2Show(SearchFlyFlow.ANIMATION_IN_FROM_LEFT);
                // The guard stays set while the keywords fly in (800 ms), so the readings of one
                // shake reshuffle them once.
                searchFlyFlow.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        shaking = false;
                    }
                }, 800);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    
    /**
     * Puts SearchFlyFlow.MAX randomly chosen words into the flow, so the same word may appear more
     * than once. nextInt needs a positive size, so callers run this only after flowwords holds a
     * word, which if_datal marks.
     */
    private static void feedKeywordsFlow(SearchFlyFlow keywordsFlow,List<SearchFlowWords> flowwords) {
        Random random = new Random();
        for (int i = 0; i < SearchFlyFlow.MAX; i++) {
            int ran = random.nextInt(flowwords.size());
            keywordsFlow.feedKeyword(flowwords.get(ran).getName().toString());
        }
    }
    public void search_back(View v){
        onBackPressed();
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDectector.onTouchEvent(event);
    }
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        Log.d("SearchActivity", "SearchActivity-----onFling");
        // A horizontal move of more than 50 pixels counts as a fling. From x 100 to x 180 gives
        // 80, a right fling; from 180 to 100 gives -80, a left fling. Vertical movement and
        // velocity are not checked, and false is returned in every case.
        if (e2.getX()-e1.getX()>50&&if_datal==1) {
            searchFlyFlow.rubKeywords();
            feedKeywordsFlow(searchFlyFlow,flowwords);
            searchFlyFlow.go2Show(SearchFlyFlow.ANIMATION_IN_FROM_LEFT);
        } else if (e2.getX()-e1.getX()<-50&&if_datal==1) {
            searchFlyFlow.rubKeywords();
            feedKeywordsFlow(searchFlyFlow,flowwords);
            searchFlyFlow.go2Show(SearchFlyFlow.ANIMATION_IN_FROM_RIGHT);
        }
        return false;
    }
    @Override
    public void onLongPress(MotionEvent e) {
        
    }
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        return false;
    }
    @Override
    public void onShowPress(MotionEvent e) {
        
    }
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Fastest sampling so that short shake peaks are seen. Resetting shaking lets a shake act
        // right after the activity comes back.
        sensorManager.registerListener(shakeListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
        shaking = false;

    }

    @Override
    protected void onStop() {
        super.onStop();
        sensorManager.unregisterListener(shakeListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the listener here stops accelerometer readings while the activity is not in the
        // foreground.
        sensorManager.unregisterListener(shakeListener);
    }
    
    /**
     * The loading dialog is dismissed in json_data, which onSuccess calls, or on a failure.
     */
    public void getData(){
        // The callbacks run after the request completes, so the words appear only once a response
        // has been handled.
        FinalHttp fh = new FinalHttp();
         fh.get(
         Constant.HOTWORDS,
         new AjaxCallBack<String>() {
         
         @Override
         public void onLoading(long count, long current) {
         }
        
         @Override
         public void onSuccess(String t) {
             json_data(t);
         }
        
         @Override
         public void onStart() {        
         }

         @Override
         public void onFailure(Throwable t, int errorNo, String strMsg) {
             super.onFailure(t, errorNo, strMsg);
             if (pd.isShowing()) {
                 pd.dismiss();
             }
             Toast.makeText(getApplicationContext(), getResources().getString(R.string.net_connect_failed), Toast.LENGTH_LONG).show();
         }
         });
    };
    
    
public void json_data(String t){
    // Clearing first means a repeated response replaces the words instead of adding to them.
    flowwords.clear();
    JSONArray hotwordsarray=null;
    try {
        JSONObject  hotwords_jsonobj=new JSONObject(t);
        hotwordsarray= hotwords_jsonobj.getJSONArray("datas");
        System.out.println("hot_words的长度是："+hotwordsarray.length());
        for (int i = 0; i < hotwordsarray.length(); i++) {
            String keywordJson=hotwordsarray.opt(i).toString();
            SearchFlowWords words=new SearchFlowWords(keywordJson);
            flowwords.add(words);
        }
        // With an empty "datas" array the flow stays empty and if_datal stays 0, so shakes, flings
        // and taps do nothing.
        if (flowwords.size()>=1) {
            if_datal=1;
            feedKeywordsFlow(searchFlyFlow,flowwords);
            searchFlyFlow.go2Show(SearchFlyFlow.ANIMATION_IN_FROM_RIGHT);
        }
    } catch (JSONException e) {
        e.printStackTrace();
    }
    // Placed after the try so the dialog closes even when the response is not valid JSON.
    if (pd.isShowing()) {
        pd.dismiss();
    }
}

    @Override
    public void onClick(View view) {
        //条目的点击事件
        if (!(view instanceof RadioButton)&&if_datal==1) {
			System.out.println("点击了某个热词");
        	// Any clicked view other than a radio button is cast to TextView, and its text becomes
        	// the keyword.
        	TextView tv = (TextView)view;
			String keyword = tv.getText().toString();
			Intent intent = new Intent(SearchActivity.this,
					ShoppingListActivity.class);
			intent.putExtra("kw", keyword);
			// 判断搜索是点击还是搜索框搜索
			intent.putExtra("tag", "search");
			startActivity(intent);
			Log.e("Search", keyword);
		}

	}

}
