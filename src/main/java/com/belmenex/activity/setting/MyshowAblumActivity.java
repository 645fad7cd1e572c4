/*
 * Lists the user's show album entries with pull-to-refresh and load-more, and lets the user start
 * posting a picture or a video. Loading is handed to ReceiverService. Each request goes through
 * my_Handler, which starts the service with an offset and a type (1 for newest, 2 for more). The
 * result comes back as a broadcast that SABroadcastReceiver turns into an adapter replace or
 * append. The receiver is registered in onStart and unregistered in onDestroy, and onResume starts
 * a fresh load each time the screen is shown.
 */
package com.belmenex.activity.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.belmenex.activity.BackActivity;
import com.belmenex.activity.find.VideRecordedActivity;
import com.belmenex.activity.show.SendShowActivity;
import com.belmenex.adapter.MyShowAblumApapter;
import com.belmenex.bean.ShowBean;
import com.belmenex.db.Sqlite3;
import com.belmenex.pull.PullToRefreshLayout;
import com.belmenex.service.ReceiverService;
import com.belmenex.service.task.ShowAblumTask;
import com.belmenex.view.MyshowAblumListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.welrevel.jnwn.liuyihui.R;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 我的秀场相册
 */
public class MyshowAblumActivity extends BackActivity implements PullToRefreshLayout.OnRefreshListener {
	private String TAG = "MyshowAblumActivity";
	private my_Handler my_handler;
	private MyshowAblumListView listView;
	private MyShowAblumApapter myaApaper;
	private SABroadcastReceiver receiver;
	private PullToRefreshLayout pulllayout;
	/**
	 * Layout passed to the latest refresh or load-more callback. It stays null until the user
	 * pulls, so the first automatic load completes without calling refreshFinish.
	 */
	private PullToRefreshLayout pullToRefreshLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		setContentView(R.layout.my_showablum_layout);
		super.setBack();
		// The loading indicator stays up until the first completion broadcast calls hideLoading.
		super.showLoading();
		initView();
	}
	private void initView() {
		Drawable d = getResources().getDrawable(R.drawable.icon_circle_send);
		super.setRightImage(d);
		super.setHeadTitle(R.string.show_ablum_title);
		
		my_handler = new my_Handler(this);
		pulllayout = (PullToRefreshLayout)findViewById(R.id.show_refresh_view);
		pulllayout.setOnRefreshListener(this);
		listView = (MyshowAblumListView)findViewById(R.id.listview);
		myaApaper = new MyShowAblumApapter(this);
		// Pauses image loading while scrolling and while flinging.
		listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),
                true, true));//滚动暂停加载
		listView.setAdapter(myaApaper);
	}
	/**
	 * Posts a message rather than starting the service directly, so the first load takes the same
	 * handler path as pull-to-refresh.
	 */
	private void initData(){
		Message msg = new Message();
		msg.what = 1;
		my_handler.sendMessage(msg);
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.finish_btn://图片或者是 视频
			final CharSequence[] items = { "图片", "视频" };
            AlertDialog.Builder bu = new AlertDialog.Builder(this);
            bu.setItems(items, new DialogInterface.OnClickListener() {
            	@Override
            	public void onClick(DialogInterface dialog, int which) {
            		Intent in = new Intent();
            		
            		// Both choices pass type 3; only the target screen differs, SendShowActivity
            		// for pictures and VideRecordedActivity for video.
            		if(which == 0){//图片
            			in.putExtra("type", 3);
            			in.setClass(MyshowAblumActivity.this, SendShowActivity.class);
            		}else if(which == 1){//视频
            			in.putExtra("type", 3);
            			in.setClass(MyshowAblumActivity.this, VideRecordedActivity.class);
            		}
            		startActivity(in);
            		
            	}
            });
            bu.show();
			break;
		default:
			break;
		}
	}
	
	Runnable newShowAlbumRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				int size = myaApaper.getCount();
				long datetime = 0;
				if(size > 0){
					ShowBean f = (ShowBean)myaApaper.getItem(size-1);
	    			datetime = f.getDatetime();
				}
				Sqlite3 sql = new Sqlite3(MyshowAblumActivity.this);
    			List<ShowBean> list = sql.getShowByTime(datetime);
    			Message msg = new Message();
    			msg.what = 2;
    			msg.obj = list;
    			my_handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		this.pullToRefreshLayout = pullToRefreshLayout;
		Message msg = new Message();
		msg.what = 1;
		// After the 200 ms delay, the handler starts the service for the newest entries with
		// offset 0.
		my_handler.sendMessageDelayed(msg, 200);
	}	
	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		this.pullToRefreshLayout = pullToRefreshLayout;
		Message msg = new Message();
		// what 2 makes the handler start the service at the adapter's current count.
		msg.what = 2;
		my_handler.sendMessageDelayed(msg, 200);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "我的设置-秀场相册  销毁");
		if(receiver != null){
			unregisterReceiver(receiver);
		}
	}	
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "我的设置-秀场相册  暂停");
	}
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "我的设置-秀场相册  启动");
		initData();
	}
	@Override
	protected void onStart() {
		super.onStart();
		// The null check keeps a restart (onStop then onStart) from registering a second receiver,
		// which is unregistered only in onDestroy.
		if(receiver == null){
			receiver = new SABroadcastReceiver();
			
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.belmenex.intent.ACTION_SHOWALBUM_PULL_COMPLETE");
			registerReceiver(receiver, intentFilter);			
		}
	}
	private class SABroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("SABroadcastReceiver", ""+intent.getAction());
			if(intent.getAction().equals("com.belmenex.intent.ACTION_SHOWALBUM_PULL_COMPLETE")){
				int type = intent.getIntExtra("type", 0);
				// The payload is read from ShowAblumTask's static accessor, not from the intent.
				List<ShowBean> data = ShowAblumTask.getData();
				hideLoading();
				Log.d(TAG, "返回类型"+type);
				// Type 1 replaces the list and type 2 appends to it. An empty or null result
				// leaves the adapter unchanged but still ends the pull animation.
				if(type == 1){
					if(data != null && data.size() > 0){
						myaApaper.setData(data);
					}
					if(pullToRefreshLayout != null){
						pullToRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
					}
				}else if(type == 2){
					if(data != null && data.size() > 0){
						myaApaper.appendToData(data);
					}
					if(pullToRefreshLayout != null){
						pullToRefreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
					}
				}
			}
		}
	}
	
	/**
	 * 启动后台任务
	 * @param index  数据起点
	 * @param type 更新类型   1-加载最新   2-加载更多
	 */
	private void startService(int index,int type){
		// Calls Context.startService(Intent), the other overload of this name; index and type
		// travel as the data and type extras.
		Intent in = new Intent(this, ReceiverService.class); 
		in.setAction("com.belmenex.intent.ACTION_SHOWALBUM_PULL");
		in.putExtra("data",index);
		in.putExtra("type",type);
		startService(in);		
	}
	private static class my_Handler extends Handler {
		WeakReference<Activity>	mActivityReference;
		my_Handler(Activity activity){
			mActivityReference= new WeakReference<Activity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			final MyshowAblumActivity activity = (MyshowAblumActivity) mActivityReference.get();
			if (activity != null) {
				switch (msg.what) {
				case 1://加载最新
					Log.d("showAblum", "秀场相册");
					activity.startService(0, 1);
					break;
				case 2://加载之前
					// For example, with 20 entries shown, the service is asked for data starting
					// at index 20.
					activity.startService(activity.myaApaper.getCount(), 2);
					break;
				case 3:
					activity.hideLoading();
					break;
					
				case 4:
					activity.hideLoading();
					if(msg.obj instanceof List<?>){
						@SuppressWarnings("unchecked")
						List<ShowBean> mlist = (List<ShowBean>)msg.obj;
						if(mlist != null && mlist.size() > 0){
							activity.myaApaper.setData(mlist);
						}
					}
					break;
				default:
					break;
				}
			}
		}
	}
}
