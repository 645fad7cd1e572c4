/*
 * Entry screen for images shared from other apps. It collects the shared image URIs from the
 * launching intent and checks the local database for a saved user. After a three-second splash it
 * forwards the URIs to the share screen or to the login screen. onCreate collects the URIs before
 * the login check because init copies urilist into the outgoing intent at that moment. A saved
 * user is also registered with the application object and given a push alias before forwarding.
 */
package com.belmenex;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.Window;

import cn.jpush.android.api.JPushInterface;

import com.belmenex.activity.PLoginActivity;
import com.belmenex.activity.show.SendShowActivity;
import com.belmenex.appliction.JpushApplication;
import com.belmenex.bean.User;
import com.belmenex.db.SQLiteUtil;
import com.belmenex.jPush.JpushTag;
import com.welrevel.jnwn.liuyihui.R;

import java.util.ArrayList;

/**
 * 启动界面
 */
public class EntranceActivity extends Activity {
	private String TAG = "EntranceActivity";
	private Intent in;
	/**
	 * Shared image URIs. This stays null unless the launching intent was an image ACTION_SEND or
	 * ACTION_SEND_MULTIPLE carrying a non-null EXTRA_STREAM.
	 */
	private ArrayList<Uri> urilist;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		setContentView(R.layout.startup);
		spreInit();
		init();
	}
	
	private void init(){
		in= new Intent();
		boolean reg = isLogin();
		Log.d("login", "是否登录:"+reg);
		// Both branches set the same extras, type 1 and the URI list, so only the target screen
		// depends on the login check.
		if (reg) {//是否登录，跳转登录页面还是分享页面
			in.putExtra("type", 1);
			in.putParcelableArrayListExtra("data", urilist);
			in.setClass(this, SendShowActivity.class);
		}else{
			in.putExtra("type", 1);
			in.putParcelableArrayListExtra("data",urilist);
			in.setClass(this, PLoginActivity.class);
		}
		
		// The Handler is created on the main thread, so the start and finish run there once the
		// 3000 ms splash ends. finish removes this screen from the back stack.
		new Handler().postDelayed(new Runnable() {
	
			@Override
			public void run() {
				startActivity(in);
				finish();
			}
		}, 3*1000);
	}
	
	//初始化外部分享图片
	private void spreInit(){
		Intent intent=getIntent();
		String action=intent.getAction();
		String type=intent.getType();
		// A null MIME type, or a type not starting with "image/", leaves urilist null.
		if (Intent.ACTION_SEND.equals(action)&&type!=null) {
			if (type.startsWith("image/")) {
				handleSendImage(intent);// Handle single image being sent
			}
		}else if (Intent.ACTION_SEND_MULTIPLE.equals(action)&&type!=null) {
				if (type.startsWith("image/")) {
					handleSendMultipleImages(intent); // Handle multiple images being sent
				}
		}
	}
	
	
	private void handleSendImage(Intent intent) {
	    Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
	    if (imageUri != null) {
	    	// A single shared image is wrapped in a one-element list, so both share paths hand the
	    	// same kind of data extra downstream.
	    	urilist = new ArrayList<Uri>();
	    	 Log.d("分享的图片地址","dfdfdfdfdfd"+imageUri);
	    	urilist.add(imageUri);
	    }
	}
	private void handleSendMultipleImages(Intent intent) {
	    ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
	    if (imageUris != null) {
	    	 Log.d("分享的图片地址","dfdfdfdfdfd>>>>>"+imageUris.size());
	    	urilist=imageUris;
		}
	}

	
	
	private void initData() {
	}
	/**
	 * 判断是否保存着登录，保存着就自动登录
	 */
	private boolean isLogin(){
		boolean reg= false;
		// Opens the database with id 0 to read the saved user. When isNull reports true, no user
		// is read and false is returned.
		SQLiteUtil su = new SQLiteUtil(this, 0L);
		if(!su.isNull()){
			User u =su.loginUser();
			su.closeBd();
			Log.d(TAG, "判断是否登录:"+u);
			// A found user becomes the application's current user and gets its id set as the push
			// alias before true is returned.
			if(u!=null){
				JpushApplication ja = (JpushApplication) getApplication();
				ja.setUser(u);
				JpushTag jpush = new JpushTag(this);
				jpush.setAlias(u.getId());
				initData();
				reg =true;
			}
		}
		return reg;
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.startup, menu);
		return true;
	}
	/**--------------------以下是jpush推送服务------------------------------**/
	@Override
	protected void onResume() {
	    super.onResume();
	    JPushInterface.onResume(this);
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    JPushInterface.onPause(this);
	}
	
}
