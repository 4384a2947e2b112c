/*
 * Hosts the two favorites tabs: goods first and shops second. Each tab is a page in a ViewPager
 * controlled by a row of radio buttons. Checking a radio button moves the pager to that page, and
 * selecting a page checks the matching button and slides an underline image. This keeps the
 * buttons, pages and underline in step whichever one the user touches. The pages are created once
 * in onCreate, and each fragment loads its own data.
 */
package com.peltaria.ipoplarec.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.peltaria.ipoplarec.adapter.MyFragmentPagerAdapter;
import com.peltaria.tutechan.R;

import java.util.ArrayList;

/**
 *
 * 收藏夹
 *
 */
public class FavoritesActivityNew extends FragmentActivity
{
	private RadioGroup rg;
	private ImageView changeLine;
	private ViewPager viewpager;
	private Animation anima1;
	private Animation anima2;
	/**
	 * Page order must match the radio children's order: index 0 is goods and index 1 is shops.
	 */
	private ArrayList<Fragment> fragmentsList = new ArrayList<Fragment>();
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.favorites_activity_new);
		rg = (RadioGroup) findViewById(R.id.rg);
		changeLine = (ImageView) findViewById(R.id.changeLine);
		viewpager = (ViewPager) findViewById(R.id.viewpager);
		initChangeLine();
		// initChangeLine runs first so that anima1 and anima2 exist before the page listener can
		// use them.
		InitViewPager();
		((RadioButton) rg.getChildAt(0)).setChecked(true);//进入页面时default checked的按钮
		// The checked id is turned into a child index, and that index is used as the page number.
		// This relies on the group's children being exactly the tab buttons, in page order.
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() 
		{  
		    public void onCheckedChanged(RadioGroup group, int checkId) 
		    {  
		        for (int i = 0; i < rg.getChildCount(); i++) 
		        {  
		            if (rg.getChildAt(i).getId() == checkId) 
		            {  
		            	viewpager.setCurrentItem(i);//点击切换content
		            	
		            	break; 
		            }  
		        }  
		    }  
		});
	}
	
	

	/**
	 * Every click bound to this method closes the screen, whatever view sent it.
	 */
	public void doClick(View v)
	{
		finish();
	}
	
	/**
	 * changeLine图片的宽及动画初始化
	 */
	private void initChangeLine()
	{
		int width = getWindowManager().getDefaultDisplay().getWidth();
		// Each tab takes half the screen. For example, a 1080 px wide display gives a 540 px
		// underline that slides between x 0 and x 540.
		int twoX = width/2;
		
		changeLine.getLayoutParams().width = twoX;
		
		// anima1 moves the underline to the right tab and anima2 moves it back to the left.
		// fillAfter keeps it where it ends, because its layout position never changes.
		anima1 = new TranslateAnimation(0, twoX, 0, 0);
		anima1.setDuration(300);//设置动画持续时间
		anima1.setFillAfter(true);//设置动画结束后保持当前的位置（即不返回到动画开始前的位置）
		
		anima2 = new TranslateAnimation(twoX, 0, 0, 0);
		anima2.setDuration(300);//设置动画持续时间
		anima2.setFillAfter(true);//设置动画结束后保持当前的位置（即不返回到动画开始前的位置）
	}
	
	/**
	 * viewpager适配器，接口实现
	 */
	private void InitViewPager()
	{
		// Both factories ignore their argument, so the 0 passed here has no effect.
		fragmentsList.add(FavoritesFragment.newInstance(0));
		fragmentsList.add(FavoritesFragment2.newInstance(0));
		viewpager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(),fragmentsList));
		viewpager.setCurrentItem(0);
		viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() 
		{
			public void onPageSelected(int position) 
			{
				((RadioButton) rg.getChildAt(position)).setChecked(true);
				// With only two pages, any position other than 0 is the right-hand shops tab.
				if(position == 0)
				{
					changeLine.startAnimation(anima2);
				}
				else
				{
					changeLine.startAnimation(anima1);
				}
			}
			
			public void onPageScrolled(int arg0, float arg1, int arg2) 
			{
			}
			
			public void onPageScrollStateChanged(int arg0) 
			{
			}
		});
	}
	
}
