/*
 * Shows flash-sale goods, each with a live countdown until its sale ends. The first remaining time
 * comes from the item's end time minus its current time, less the seconds a background Timer has
 * counted since the adapter was made. Each row runs a CountDownTimer, and its latest value is kept
 * in a map by goods id. A rebuilt row then resumes from that stored value instead of recomputing
 * it.
 */
package com.peltaria.ipoplarec.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltaria.ipoplarec.entity.PromotionalGoods;
import com.peltaria.tutechan.R;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.FinalBitmap;

public class PromotionalAdapter extends BaseAdapter {
	private Context context;
	private List<PromotionalGoods> goodss;
	private FinalBitmap fb;
	/**
	 * Both maps are keyed by goods id, so goods that share an id share one countdown and one
	 * remaining time.
	 */
	public HashMap<String, Long> mRemainTimeMap = new HashMap<String, Long>(); 
	public HashMap<String, CountDownTimer> mCountDownTimerMap = new HashMap<String, CountDownTimer>(); 
	/**
	 * Created as a daemon timer, so its thread does not keep the process alive.
	 */
	public Timer timer = new Timer(true); 
	/**
	 * Written by the timer thread and read in getView on the UI thread; volatile makes each write
	 * visible to that read.
	 */
	private volatile int timer_time;
	public PromotionalAdapter(Context context, List<PromotionalGoods> goodss) {
		this.context=context;
		this.fb=FinalBitmap.create(context);
		this.goodss=goodss;
		TimerTask task = new TimerTask() {  
            public void run() {  
            	timer_time=timer_time+1;  
            } 
        }; 
        // First increment comes after one second, then one every second.
        timer.schedule(task,1000,1000);  
	}

	@Override
	public int getCount() {
		return goodss.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A new row is inflated on each call; a countdown already running for the same goods id is
	 * cancelled so it stops updating the old row's time text.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view=LayoutInflater.from(context).inflate( R.layout.promotional_item, null);
		final ImageView pic=(ImageView) view.findViewById(R.id.pic);
		final TextView name=(TextView) view.findViewById(R.id.name);
		final TextView price=(TextView) view.findViewById(R.id.price);
		final TextView old_price=(TextView) view.findViewById(R.id.old_price);
		final TextView saleNum=(TextView) view.findViewById(R.id.saleNum);
		final TextView time=(TextView) view.findViewById(R.id.time);
		final Button rob=(Button) view.findViewById(R.id.rob);

		fb.display(pic, goodss.get(position).getGoods_image_url());
		name.setText(goodss.get(position).getGoods_name());
		price.setText("¥"+goodss.get(position).getGroupbuy_price());
		old_price.setText("¥"+goodss.get(position).getGoods_price());
		// The strike-through is added to the paint's existing flags, which setFlags would replace.
		old_price.getPaint().setFlags(old_price.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG); 
		saleNum.setText("已抢购 "+goodss.get(position).getGoods_salenum()+" 件");
		
		final PromotionalGoods goods=goodss.get(position);
		//重点是要在这里加上计时器的判断，如果map里存在该商品对应已经启动的倒计时器，则要使先取消掉，重新设置TextView当前的时间
		long remainTime = 0;
        if (mCountDownTimerMap.get(goods.getGoods_id()) != null) {
            mCountDownTimerMap.get(goods.getGoods_id()).cancel();
            remainTime = mRemainTimeMap.get(goods.getGoods_id());
        }else{
        	// The times are treated as seconds: for end 1000, current 940 and timer_time 10, the
        	// countdown gets (1000-940-10)*1000 = 50000 ms. Either time not being a number throws
        	// NumberFormatException.
        	remainTime=(Long.parseLong(goods.getEnd_time())-Long.parseLong(goods.getCurrent_time())-timer_time)*1000;
        }
        // A sale already over disables the button here, but a timer is still created, started and
        // stored below.
        if(remainTime<=0){
        	rob.setClickable(false);
        	rob.setText("活动结束");
        }
		CountDownTimer mCountDownTimer = new CountDownTimer(remainTime, 1000) {  
            @Override  
            public void onTick(long millisUntilFinished) {
            	// Splits the millis into fields: for 3725000 ms, remain_ss is 3725 and remain_mm
            	// is 62, giving 01：02：05. Hours are not wrapped at 24.
            	int remain_ss = (int) (millisUntilFinished / 1000);  
                int remain_mm = remain_ss / 60;  
                String HH = remain_mm / 60 < 10 ? ("0" + remain_mm / 60) : (remain_mm / 60 + "");
                String mm = remain_mm % 60 < 10 ? ("0" + remain_mm % 60) : (remain_mm % 60 + "");  
                String ss = remain_ss % 60 < 10 ? ("0" + remain_ss % 60) : (remain_ss % 60 + "");
                time.setText(HH+"："+mm+"："+ss);
            	mRemainTimeMap.put(goods.getGoods_id(), millisUntilFinished);
            }  
            @Override  
            public void onFinish() {
            	rob.setClickable(false);
            	rob.setText("活动结束");
            	// Storing 0 makes a later rebuild of this row take the ended branch.
            	mRemainTimeMap.put(goods.getGoods_id(), 0L);
            }  
        };  
        // Stored before the first tick, so a row built again before it finds its time.
        mRemainTimeMap.put(goods.getGoods_id(), remainTime);
        mCountDownTimer.start(); 
        mCountDownTimerMap.put(goods.getGoods_id(), mCountDownTimer); 
		return view;
	}

}
