/*
 * Launcher splash that runs two background tasks in parallel, a server time sync and a saved-login
 * check. Both report their results as Message codes to one handler on the main thread. Code 1
 * carries a logged-in User and leads to the main screen, code 2 leads to the guide screen, and
 * code 4 shows a network error toast. Code 3, a successful sync, has no case and is ignored.
 * Navigation waits one second after the login result, then finishes this activity.
 */
package com.belmenex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.belmenex.activity.GuideActivity;
import com.belmenex.activity.MainActivity;
import com.belmenex.appliction.JpushApplication;
import com.belmenex.bean.TimeSynchronous;
import com.belmenex.bean.User;
import com.belmenex.db.InitSQLite;
import com.belmenex.db.SQLiteUtil;
import com.belmenex.http.HttpUtil;
import com.belmenex.jPush.JpushTag;
import com.belmenex.util.ConstantUtil;
import com.welrevel.jnwn.liuyihui.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 启动界面
 */
public class StartupActivity extends Activity {
	private String TAG = "StartupActivity";
	private Intent in;
	/**
	 * Holds the activity only weakly, so messages that arrive after the activity is collected are
	 * dropped instead of touching it.
	 */
	private My_Handler hanlder;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startup);
		initView();
	}
	
	private void initView(){
		// Created first, on the main thread, because both background threads send to it and
		// handleMessage must run on the UI thread.
		hanlder = new My_Handler(this);
		timeSynchronous();
		// Database setup runs synchronously here, before the login-check thread is started below.
		InitSQLite isql = new InitSQLite(this, 0l);
		isql.getDB();
		isql.createCommon();
		isLogin();// 是否登陆，跳转引导页面还是主页面
	}
	
	private void timeSynchronous(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				HttpUtil httpclient = new HttpUtil();
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				String result = httpclient.createGet("cd/public/timestamp", params);
				Log.d(TAG, "xx"+result);
				Message msg = new Message();
				// Defaults to 4, the network error. Only a response that parses as a long switches
				// it to 3; a null result or a non-numeric body keeps 4 and triggers the toast.
				msg.what = 4;
				if (result!=null) {
					try{
						long timet = Long.parseLong(result);
						TimeSynchronous.setTimestamp(timet);
						// Pairs the server timestamp with the local clock reading taken right
						// after it was received.
						TimeSynchronous.setLocal_timestamp(new Date().getTime());
						msg.what = 3;
					}catch(Exception e){
						Log.e(TAG, "时间同步", e);
					}
				}
				hanlder.sendMessage(msg);
			}
		}).start();	
	}

	
	private void login(final int i){
		in= new Intent();
		// 0 means a logged-in user was found and opens the main screen; any other value opens the
		// guide.
		if (i==0) {
			in.setClass(this, MainActivity.class);
		}else{
			in.setClass(this, GuideActivity.class);
		}
		new Handler().postDelayed(new Runnable() {
	
			@Override
			public void run() {
				startActivity(in);
				finish();
			}
		}, 1*1000);
	}
	
	
	

	/**
	 * 判断是否保存着登录，保存着就自动登录
	 */
	private void isLogin(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				SQLiteUtil su = new SQLiteUtil(StartupActivity.this,0l);
				// With no saved data at all, code 2 is sent at once and the thread ends.
				if(su.isNull()){
					Message msg = new Message();
					msg.what = 2;
					hanlder.sendMessage(msg);
					return;
				}
				User us = su.loginUser();
				su.closeBd();
				Message msg = new Message();
				// Only a user whose stored islogin flag is 1 counts. A saved but logged-out user,
				// or no user, goes to code 2.
				if (us!=null&&us.getIslogin()==1) {
					// A second connection keyed by the user's id reads that user's per-category
					// timestamps into User's static fields before the result is posted.
					su = new SQLiteUtil(StartupActivity.this,us.getId());
					User.MsgTimestamp = su.getTime(ConstantUtil.MSGTIME);
					User.AddressTimestamp = su.getTime(ConstantUtil.ADDRESSTIME);
					User.FCTimestamp = su.getTime(ConstantUtil.FCTIME);
					User.ShowTimestamp = su.getTime(ConstantUtil.SHOWTIME);
					User.AlbumTimestamp = su.getTime(ConstantUtil.ALBUMTIME);
					User.LIKETimestamp = su.getTime(ConstantUtil.LIKETIME);
					User.otherTimestamp = su.getTime(ConstantUtil.OTHERTIME);
					msg.what = 1;
					msg.obj = us;
					su.closeBd();
				}else{
					msg.what = 2;
				}
				Log.d(TAG, "判断是否登陆.");
				hanlder.sendMessage(msg);
			}
		}).start();
	}
	
	private void initData() {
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
	
	private static class My_Handler extends Handler {
		private WeakReference<Activity> referenceactivity;
	    My_Handler(Activity activity){
	    	referenceactivity = new WeakReference<Activity>(activity);
	    }
	    @Override
	    public void handleMessage(Message msg) {
        	// Null once the activity is collected, in which case the message is ignored.
        	StartupActivity activity = (StartupActivity) referenceactivity.get();
            if (activity != null) {
	            switch(msg.what){
	            case 1:
	            	// Sets the application user and push alias on the main thread before
	            	// navigating to the main screen.
	            	User u = (User) msg.obj;
	            	JpushApplication ja = (JpushApplication) activity.getApplication();
	            	ja.setUser(u);
					JpushTag jpush = new JpushTag(activity);
					jpush.setAlias(u.getId());
					activity.initData();
	            	activity.login(0);
	            	break;
	            case 2:
	            	activity.login(1);
	            	break;
	            case 4:
	            	Toast.makeText(activity, "网络异常", Toast.LENGTH_SHORT).show();
	            	break;
	            }
            }
	    }
	}
	
	
}
