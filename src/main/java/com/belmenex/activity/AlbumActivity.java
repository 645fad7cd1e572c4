/*
 * Full-screen pager of album pictures passed in the intent. Each Album in the "pictrue" map
 * becomes an ImageView loaded from its web URL, and a "current/total" counter tracks the visible
 * page. The start page comes from the "position" extra, or from the picture whose file path equals
 * "attach" when position is -1. Page changes only update the counter.
 */
package com.belmenex.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmenex.adapter.ViewPagerAdapter;
import com.belmenex.bean.Album;
import com.belmenex.util.ImageCache;
import com.belmenex.util.SystemUtil;
import com.welrevel.jnwn.liuyihui.R;

import java.util.ArrayList;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

public class AlbumActivity extends BackActivity implements ViewPager.OnPageChangeListener{

	private ImageView btn_back;
	private ViewPager viewPager;//显示图片
	private ArrayList<View> views; 
	private ViewPagerAdapter vpAdapter;
	/**
	 * Zero-based page to open first; the counter shows this value plus one.
	 */
	private int currItem_viewPager = 0 ;
	private Map<Integer , Album>pic;
	private TextView tv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
		setContentView(R.layout.show_image_layout);
		super.setBack();
		initView();
		initData();
	}
	
	private void initView(){
		super.setBg(null);
		super.setHeadTitle("");
		super.setVisabale();
		views = new ArrayList<View>();
		viewPager = (ViewPager) findViewById(R.id.album_viewpager);
		tv = (TextView) findViewById(R.id.album_text);
		// The adapter receives the views list while it is still empty. initData fills it before
		// setAdapter is called.
		vpAdapter = new ViewPagerAdapter(views);
		
	}

	private void initData(){
		
		pic = (Map<Integer, Album>) getIntent().getSerializableExtra("pictrue");
		int index = getIntent().getIntExtra("position", 0);
		String fileid = getIntent().getStringExtra("attach");//点击的图片
		LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		int size = pic.size();
		int i = 0;
		FinalBitmap fb = ImageCache.getFinalBitmap(this);
		// Page order follows the map's key iteration order, and i is the page index of the current
		// entry.
		for(Integer key : pic.keySet()){
			ImageView iv = new ImageView(this);
			Album ab = pic.get(key);
			iv.setLayoutParams(mParams);
			String url = SystemUtil.getAlbumUrl("mweb", ab.getFilepath());
			// If several entries share the file path, the last one wins. With no match, the start
			// page stays 0.
			if(ab.getFilepath().equals(fileid)){
				currItem_viewPager = i;
			}
			fb.display(iv, url);
			iv.setOnLongClickListener(new View.OnLongClickListener() {//长按事件
				
				@Override
				public boolean onLongClick(View v) {
					Log.d("xxxxxxxx", "长按操作");
					
					// Returning false leaves the long press unconsumed.
					return false;
				}
			});
			views.add(iv);
			i++;
		}
		// -1 opens the page matched by "attach"; any other index is the tapped picture's page.
		// The counter is one-based, as after a swipe.
		if(index == -1){
			tv.setText((currItem_viewPager+1)+"/"+size);
		}else{
			currItem_viewPager = index;
			tv.setText((index+1)+"/"+size);
		}
		
		viewPager.setAdapter(vpAdapter);
		viewPager.setCurrentItem(currItem_viewPager);
		viewPager.setOnPageChangeListener(this);
		
	}
	
	
	
	
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}


	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch(view.getId()){
		
		
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		// Uses the position reported while scrolling. With 5 pictures, dragging away from page
		// index 2 shows "3/5".
		tv.setText((arg0+1)+"/"+pic.size());
	}

	@Override
	public void onPageSelected(int arg0) {
		
	}


	
}
