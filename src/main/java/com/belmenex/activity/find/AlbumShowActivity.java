/*
 * Shows album images full screen in a ViewPager, starting at the position passed in, and lets the
 * user delete them one by one. Image keys arrive in the "pictrue" list; each becomes an ImageView
 * in views, which the adapter reads, so pic and views must stay index-aligned. The indexes of
 * deleted images are gathered as strings and returned with RESULT_OK when the user leaves or the
 * last image is removed.
 */
package com.belmenex.activity.find;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmenex.activity.BackActivity;
import com.belmenex.adapter.ViewPagerAdapter;
import com.belmenex.listener.AnimateFirstDisplayListener;
import com.belmenex.util.ImageCache;
import com.belmenex.util.SystemUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welrevel.jnwn.liuyihui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册大图显示
 *
 */
public class AlbumShowActivity extends BackActivity implements ViewPager.OnPageChangeListener{
	
	private ArrayList<View> views;
	private ViewPager viewPager;
	private TextView tv;
	private ViewPagerAdapter vpAdapter;
	//原图列表
    private List<String> pic;
	/**
	 * Page currently shown; onPageScrolled keeps it current and deletion reads it.
	 */
	private int currItem_viewPager =0;
    private DisplayImageOptions options;
    /**
     * Each entry is the index the image had in the list at the moment it was deleted.
     */
    private List<String> deletePic=new ArrayList<String>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		setContentView(R.layout.show_image_layout);
		super.setBack();
		this.initView();
		// Must run before initData, which reads pic and the start position.
		this.accpectData();
		this.initData();
	}
	/**
	 * 初始化视图
	 */
	private void  initView(){
		super.setBgColor(getResources().getColor(R.color.black));
		super.setHeadTitle("图片");
		Drawable d=this.getResources().getDrawable(R.drawable.del_icon_normal);
		super.setRightImage(d);
		options=ImageCache.getOptions_4();
		views = new ArrayList<View>();
		viewPager =(ViewPager)findViewById(R.id.album_viewpager);
		tv=(TextView) findViewById(R.id.album_text);
		vpAdapter = new ViewPagerAdapter(views);
		
	}
	/**
	 * 数据处理
	 */
	private void accpectData(){
		Intent in=this.getIntent();
		pic=in.getStringArrayListExtra("pictrue");
		currItem_viewPager=in.getIntExtra("position", 0);
	}
	/**
	 * 加载数据
	 */
	private void initData(){ 
		LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		int size=pic.size();
        // Counter is one-based: position 2 of 5 images shows "3/5".
        tv.setText((currItem_viewPager+1)+"/"+size);
		for(String key:pic){
			//给原图添加imageview
			ImageView iv = new ImageView(this);  
			iv.setLayoutParams(mParams);
			String url=SystemUtil.getAlbumUrl("local", key);
            ImageLoader.getInstance().displayImage(url, iv,options,new AnimateFirstDisplayListener()); 
			views.add(iv);
		}
		// The adapter is set only after every view is added, so the pager sees all pages.
		viewPager.setAdapter(vpAdapter);
		viewPager.setCurrentItem(currItem_viewPager);
		viewPager.setOnPageChangeListener(this);
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_back:
			resultData();
			break;
		case R.id.finish_btn:
			if(pic.size()>0){
				// The same index is removed from both lists, and resetting the adapter makes the
				// pager rebuild its pages; with 3 images, deleting index 2 moves to index 1 and
				// shows "2/2".
				deletePic.add(currItem_viewPager+"");
				pic.remove(currItem_viewPager);
				views.remove(currItem_viewPager);
				viewPager.setAdapter(vpAdapter);
				if(currItem_viewPager>0){
					currItem_viewPager--;
				}
				if(pic.size()>0){
					viewPager.setCurrentItem(currItem_viewPager);
					tv.setText((currItem_viewPager+1)+"/"+pic.size());
				}else{
					tv.setText(0+"/"+0);
				}
				// Deleting the last image returns the result straight away.
				if(pic.size()==0){
					resultData();
				}
			}
			break;
		default:
			break;
		}
	}
	/**
	 * 传递删除的照片给前一个Activity
	 */
	private void resultData(){
		Intent i=new Intent();
		// The cast holds because deletePic is created as an ArrayList.
		i.putStringArrayListExtra("data", (ArrayList<String>) deletePic);
		setResult(Activity.RESULT_OK, i);
		finish();
	}
	@Override
	public void onPageScrollStateChanged(int arg0) {}
	@Override
	public void onPageScrolled(int position, float arg1, int arg2) {
        // The counter follows scrolling here rather than in onPageSelected.
        currItem_viewPager=position;
        tv.setText((position+1)+"/"+pic.size());
	}
	@Override
	public void onPageSelected(int arg0){}
	
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	// Back sets the result and finishes before the default key handling runs.
        	resultData();
        }
        return super.onKeyDown(keyCode, event);  
    }
}
