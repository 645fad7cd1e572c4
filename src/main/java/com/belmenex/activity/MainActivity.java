/*
 * Runs the main screen: a four-page ViewPager (message, show, find, my) with a bottom tab bar.
 * Page swipes through onPageSelected and tab taps through onClick both update the tab icons and
 * switch onMenuListener, the page fragment that handles the title-bar buttons and gets the shared
 * handler. The static isMessageChat flag is true only while the message page is current. A
 * VersionUtil check reports through onCompare and onInsnt, which post messages 4 and 5 so the
 * update prompt and the package installer run on the main thread. Messages 1 and 2 let fragments
 * set the left title text.
 */
package com.belmenex.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmenex.fragment.FragmentFind;
import com.belmenex.fragment.FragmentMessage;
import com.belmenex.fragment.FragmentMy;
import com.belmenex.fragment.FragmentShow;
import com.belmenex.util.VersionUtil;
import com.welrevel.jnwn.liuyihui.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity implements ViewPager.OnPageChangeListener,VersionUtil.onFinishListenter,View.OnClickListener{
	/**
	 * Stored by onCompare and read by handler case 4.
	 */
	private double newVercode;
	private String vername;
	private My_Handler handler; 
	private VersionUtil version;
	private ViewPager mViewPager;
	/**
	 * The list order fixes the page index: 0 message, 1 show, 2 find, 3 my.
	 */
	private List<Fragment> mTabs =new ArrayList<Fragment>();
	private TextView one,two,three,four,tv;
	private Button menu_btn;
	private TextView menu_left;
	private FragmentPagerAdapter mAdapter;
	public static boolean isMessageChat=false;//信息界面 创建标识用于 标识 聊天是否创建
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
		setContentView(R.layout.main_layout);
		initView();
	}
	
	
	private void initView(){//定义 界面视图
		handler=new My_Handler(this);
		version=new VersionUtil(this);
		version.setListenter(this);
		menu_btn=(Button)findViewById(R.id.fragmetn_menu_right);
		menu_left=(TextView)findViewById(R.id.fragment_menu_left);
		tv=(TextView)findViewById(R.id.fragment_title);
		mViewPager = (ViewPager)findViewById(R.id.id_viewpager);
		mViewPager.setCurrentItem(0);
		// Must run before setAdapter, because mAdapter is created inside initDatas.
		initDatas();
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(this);
		menu_btn.setOnClickListener(this);
		menu_left.setOnClickListener(this);
	}
	
	public Button getMenuRight(){
		return menu_btn;
	}
	public void setMenuLeft(String str){
		menu_left.setText(str);
	}
	
	/**
	 * Each of the four page fragments is cast to this type, so each must implement it.
	 */
	public interface OnMenuListener{
		void onMenuLeft();
		void onMenuRight();
		void setHanlder(Handler handler);
	}
	/**
	 * First set by getFm inside initDatas, so it is non-null before any page change or click.
	 */
	private OnMenuListener onMenuListener;
	
	private void initDatas(){
		FragmentMessage fm=new FragmentMessage();
		FragmentShow fs=new FragmentShow();
		FragmentFind ff=new FragmentFind();
		FragmentMy fmy=new FragmentMy();
		
		mTabs.add(fm);
		mTabs.add(fs);
		mTabs.add(ff);
		mTabs.add(fmy);
		// 重建时 (旋转, 进程恢复) 用 FragmentManager 恢复的页, 新建的页不会被添加
		for(int i=0;i<mTabs.size();i++){
			// For page 2 the tag looks up "android:switcher:"+id_viewpager+":2", the tag
			// FragmentPagerAdapter gives the fragments it adds.
			Fragment f=getSupportFragmentManager().findFragmentByTag("android:switcher:"+R.id.id_viewpager+":"+i);
			if(f!=null) mTabs.set(i,f);
		}
		mAdapter = new FragmentPagerAdapter(getSupportFragmentManager())
		{
			@Override
			public int getCount()
			{
				return mTabs.size();
			}
			@Override
			public Fragment getItem(int position)
			{
				return mTabs.get(position);
			}
		};
		initTabIndicator();
		setMenuLeft("六一汇");
		getFm();
		// The result comes back asynchronously through onCompare.
		version.getVercodeByThread();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	private void initTabIndicator(){
		LinearLayout center=(LinearLayout)findViewById(R.id.bottom_layout_center);
		one=(TextView)findViewById(R.id.bottom_menu_message);
		two=(TextView)findViewById(R.id.bottom_menu_show);
		three=(TextView)findViewById(R.id.bottom_menu_find);
		four=(TextView)findViewById(R.id.bottom_menu_my);
		video_iv=(ImageView)findViewById(R.id.video_ImageV1);
	
		one.setOnClickListener(this);
		two.setOnClickListener(this);
		three.setOnClickListener(this);
		four.setOnClickListener(this);
		center.setOnClickListener(this);
	}


	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}
	
	private ImageView video_iv;
	@Override
	public void onPageSelected(int index) {
		// The right menu button carries the current page index as its tag.
		menu_btn.setTag(index);
		switch(index){
		case 0:
			viewPageTabs(index);
			tv.setText(R.string.msg_title);
			getFm();
			onMenuListener.setHanlder(handler);
			break;
		case 1:
			viewPageTabs(index);
			tv.setText(R.string.show_title);
			getFs();
			onMenuListener.setHanlder(handler);
			break;
		case 2:
			viewPageTabs(index);
			tv.setText(R.string.find_title);
			getFf();
			onMenuListener.setHanlder(handler);
			break;
		case 3:
			viewPageTabs(index);
			tv.setText(R.string.my_title);
			getFmy();
			onMenuListener.setHanlder(handler);
			break;
		default:
			viewPageTabs(index);
			tv.setText(R.string.msg_title);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.bottom_menu_message:
			resetOtherTabs();
			setIcon(R.drawable.icon_msg02,one);
			// Jumps without animation. If the page actually changes, onPageSelected also runs and
			// repeats the icon and listener update.
			mViewPager.setCurrentItem(0, false);
			getFm();
			onMenuListener.setHanlder(handler);
			break;
		case R.id.bottom_menu_show:
			resetOtherTabs();
			setIcon(R.drawable.icon_show02,two);
			mViewPager.setCurrentItem(1, false);
			getFs();
			onMenuListener.setHanlder(handler);
			break;
		case R.id.bottom_menu_find:
			resetOtherTabs();
			setIcon(R.drawable.icon_find02,three);
			mViewPager.setCurrentItem(2, false);
			getFf();
			onMenuListener.setHanlder(handler);
			break;
		case R.id.bottom_menu_my:
			resetOtherTabs();
			setIcon(R.drawable.icon_my02,four);
			mViewPager.setCurrentItem(3, false);
			getFmy();
			onMenuListener.setHanlder(handler);
		case R.id.bottom_layout_center:
			Log.d("点击底部菜单栏头像", "+看看居中");
			break;
		case R.id.fragment_menu_left:
			onMenuListener.onMenuLeft();
			break;
		case R.id.fragmetn_menu_right:
			onMenuListener.onMenuRight();
			break;
		}
	}
	
	/**
	 * Replaces the listener only when it is not already this fragment type. The flag is set on
	 * every call.
	 */
	private void getFm(){
		if(!(onMenuListener instanceof FragmentMessage)){
			onMenuListener=(FragmentMessage)mTabs.get(0);
		}isMessageChat=true;
	}
	private void getFs(){
		if(!(onMenuListener instanceof FragmentShow)){
			onMenuListener=(FragmentShow)mTabs.get(1);
		}isMessageChat=false;
	}
	private void getFf(){
		if(!(onMenuListener instanceof FragmentFind)){
			onMenuListener=(FragmentFind)mTabs.get(2);
		}isMessageChat=false;
	}
	private void getFmy(){
		if(!(onMenuListener instanceof FragmentMy)){
			onMenuListener=(FragmentMy)mTabs.get(3);
		}isMessageChat=false;
	}
	
	private void setIcon(int icon,TextView view){
		// setCompoundDrawables needs explicit bounds, so the drawable is sized to its minimum size
		// and placed above the text.
		Drawable d=getResources().getDrawable(icon);
		d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
		view.setCompoundDrawables(null, d, null, null);
	}
	
	private void resetOtherTabs(){
		// All four tabs are set to their unselected icons before the current one is highlighted.
		setIcon(R.drawable.icon_msg01,one);
		setIcon(R.drawable.icon_show01,two);
		setIcon(R.drawable.icon_find01,three);
		setIcon(R.drawable.icon_my01,four);
	}
	
	private void viewPageTabs(int postiton){
		resetOtherTabs();
		switch(postiton){
		case 0:setIcon(R.drawable.icon_msg02,one);
			break;
		case 1:setIcon(R.drawable.icon_show02,two);
			break;
		case 2:setIcon(R.drawable.icon_find02,three);
			break;
		case 3:setIcon(R.drawable.icon_my02,four);
			break;
		}
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		isMessageChat=false;
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	/**
	 * Status 0 is ignored. Status 1 stores the new version and posts message 4 so the prompt runs
	 * on the main thread.
	 */
	@Override
	public void onCompare(int status, long verid, String vername, double newversion) {
		if(status==0){//网络异常
			
		}else if(status==1){
			newVercode=newversion;
			this.vername=vername;
			Message msg=new Message();
			msg.what=4;
			msg.obj=verid;
			handler.sendMessage(msg);
		}
	}
	
	@Override
	public void onInsnt(Object file) {
		Message msg=new Message();
		msg.what=5;
		msg.obj=file;
		handler.sendMessage(msg);
	}
	
	/**
	 * Holds the activity weakly so queued messages do not keep it alive.
	 */
	private static class My_Handler extends Handler{
		WeakReference<Activity> weakactivity;
		My_Handler(Activity activity){
			weakactivity=new WeakReference<Activity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			MainActivity activity=(MainActivity)weakactivity.get();
			if(activity!=null){
				switch(msg.what){
				// Cases 1 and 2 behave the same: a String becomes the left title, and anything
				// else restores the default name.
				case 1:
					if(msg.obj instanceof String){
						String str=(String)msg.obj;
						activity.setMenuLeft(str);
					}else{
						activity.setMenuLeft("六一汇");
					}
					break;
				case 2:
					if(msg.obj instanceof String){
						String str=(String)msg.obj;
						activity.setMenuLeft(str);
					}else{
						activity.setMenuLeft("六一汇");
					}
					break;
				case 4:
					if(msg.obj instanceof Long){
						long verid=(Long)msg.obj;
						double oldver=activity.version.getVerCode();
						// Prompts only when the new code is strictly greater, e.g. 1.2 against 1.1
						// prompts, while 1.1 against 1.1 does nothing.
						if(activity.newVercode>oldver){
							activity.version.doNewVersionUpdate(activity.vername, verid);
						}
					}
					break;
				case 5:
					if(msg.obj instanceof File){
						File file=(File)msg.obj;
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// The package-archive MIME type sends the file to the system installer.
						intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
						activity.startActivity(intent);
					}
					break;
				}
			}
		}
	}
	
}
