/*
 * Shows the current user's friend-circle timeline, read entirely from the local SQLite store on
 * worker threads. Each read hands its list to the handler, which runs on the main thread and
 * applies it: message 3 replaces the list, 2 appends a page, 1 ends a pull-down, 4 works out the
 * paging timestamp and 5 removes a row. Paging is keyed by the timestamp of the last shown item,
 * with 0 meaning the first page. A receiver kept from onStart until onDestroy reloads the list
 * when the friend-circle-complete action arrives, and the send button opens a picture-or-video
 * chooser.
 */
package com.belmenex.activity.find;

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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belmenex.activity.BackActivity;
import com.belmenex.activity.show.SendShowActivity;
import com.belmenex.adapter.MyFriendCricleAdapter;
import com.belmenex.bean.FriendsCricle;
import com.belmenex.bean.Reply;
import com.belmenex.db.Sqlite3;
import com.belmenex.pull.PullToRefreshLayout;
import com.belmenex.util.ImageCache;
import com.belmenex.util.ImageUtil;
import com.belmenex.view.ShowAlnbumView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.welrevel.jnwn.liuyihui.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class MyFriendsCricleActivity extends BackActivity implements
		PullToRefreshLayout.OnRefreshListener {

	private String TAG = "MyFriendsCricleActivity";
	private PullToRefreshLayout pullrefresh;
	private ImageView homepage_Icon;
	private TextView homepage_name;
	private TextView content_tv;
	private ImageView send_iv;
	private ProgressBar loading;
	private ShowAlnbumView listView;
	private MyFriendCricleAdapter timelineAdapter;
	private FCBroadcastReceiver receiver;
	private my_Handler my_handler;
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		setContentView(R.layout.show_album_layout);
		super.setBack();
		initView();
		// The list is loaded once here, not in onResume; onResume refreshes only the header.
		loadData();
	}

	private void initView() {
		Drawable d = getResources().getDrawable(R.drawable.icon_circle_send);
		super.setRightImage(d);
		super.setBg(null);
		// These options are used for the face image drawn in initData.
		options = ImageCache.getOptions();
		my_handler = new my_Handler(this);
		pullrefresh = (PullToRefreshLayout) findViewById(R.id.show_refresh_view);
		pullrefresh.setOnRefreshListener(this);
		listView = (ShowAlnbumView) findViewById(R.id.listview);
		loading = (ProgressBar) findViewById(R.id.loading);
		homepage_Icon = (ImageView) findViewById(R.id.homepage_Icon);
		send_iv = (ImageView) findViewById(R.id.mfc_send_iv);
		homepage_name = (TextView) findViewById(R.id.homepage_name);
		content_tv = (TextView) findViewById(R.id.content_tv);
		timelineAdapter = new MyFriendCricleAdapter(this);
		listView.setAdapter(timelineAdapter);
		listView.setSelection(0);
		listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), true, true));
		// Clicks go to this activity's own onClick.
		send_iv.setOnClickListener(this);
	}

	/**
	 * Fills the header from the inherited user field on every resume, so it shows that object's
	 * current values whenever the screen returns.
	 */
	public void initData() {
		homepage_name.setText(user.getNickname());
		homepage_name.setVisibility(View.VISIBLE);
		content_tv.setText(user.getContent());
		ImageUtil.setFace(homepage_Icon, user.getFace(), options);
	}

	@Override
	public void onResume() {
		super.onResume();
		initData();
	}

	/**
	 * 刷新数据，获取本地数据；
	 */
	private void loadData() {
		// The database read runs off the main thread; an exception is only printed, so on failure
		// the spinner stays visible and the list is unchanged.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					List<FriendsCricle> fcts = getDataByDb(0);
					Message msg = new Message();
					msg.what = 3;
					msg.obj = fcts;
					my_handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * datetime 0 asks for the first page; any other value is the timestamp of the last item
	 * already shown. Each theme then gets its replies in a separate query, so a page of 10 themes
	 * costs 11 queries before the database is closed.
	 */
	private List<FriendsCricle> getDataByDb(long datetime) {
		Sqlite3 sql = new Sqlite3(this);
		List<FriendsCricle> fcts = sql.getThemesBelongOrTime(user.getId(),
				datetime);
		int size = fcts.size();
		for (int i = 0; i < size; i++) {
			FriendsCricle fc = fcts.get(i);
			long themeid = fc.getThemeId();
			List<Reply> res = sql.getReply(themeid);
			fc.setReply(res);
		}
		sql.closeDB();
		return fcts;
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// 重新读取本地数据, then end the pull (message 1)
		loadData();
		// The pull is marked finished at once, without waiting for the read started above to post
		// message 3.
		my_handler.sendEmptyMessage(1);
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		// Message 4 lets the adapter's last item be read on the main thread before the worker
		// thread starts.
		Message msg = new Message();
		msg.what = 4;
		my_handler.sendMessage(msg);
	}

	/**
	 * dtime is final so the anonymous worker can capture it; the resulting page comes back as
	 * message 2.
	 */
	private void loadMoreData(final long dtime) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					List<FriendsCricle> list = getDataByDb(dtime);
					Message msg = new Message();
					msg.what = 2;
					msg.obj = list;
					my_handler.sendMessage(msg);
				} catch (Exception e) {
					Log.e(TAG, "加载更多数据异常", e);
				}
			}
		}).start();
	}

	@Override
	public void onClick(View arg0) {
		super.onClick(arg0);
		switch (arg0.getId()) {
		// finish_btn and the send image both open the same chooser.
		case R.id.finish_btn:
			chooseSend();
			break;
		case R.id.mfc_send_iv:
			chooseSend();
			break;
		default:
			break;
		}
	}

	private void chooseSend() {
		// Index 0 opens SendShowActivity and index 1 VideRecordedActivity; both pass type 2 and
		// request code 1.
		CharSequence[] items = { "图片", "视频" };
		AlertDialog.Builder bu = new AlertDialog.Builder(this);
		bu.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				Intent in = new Intent();
				if (arg1 == 0) {
					in.putExtra("type", 2);
					in.setClass(MyFriendsCricleActivity.this,
							SendShowActivity.class);
				} else if (arg1 == 1) {
					in.putExtra("type", 2);
					in.setClass(MyFriendsCricleActivity.this,
							VideRecordedActivity.class);
				}
				MyFriendsCricleActivity.this.startActivityForResult(in, 1);
			}
		});
		bu.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 201 with RESULT_OK is handled: the returned position, 0 if absent,
		// goes out as message 5 and removes that row.
		if (requestCode == 201) {
			if (resultCode == RESULT_OK) {
				int position = data.getIntExtra("position", 0);
				Message msg = new Message();
				msg.what = 5;
				msg.obj = position;
				my_handler.sendMessage(msg);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The null check keeps it to one registration per activity instance even though onStart
		// runs on every return; it is unregistered only in onDestroy.
		if (receiver == null) {
			receiver = new FCBroadcastReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter
					.addAction("com.belmenex.intent.ACTION_FRIENDSCRICLE_COMPLETE");
			registerReceiver(receiver, intentFilter);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "朋友圈销毁");
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	private class FCBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("FCBroadcastReceiver  -> ", "" + intent.getAction());
			if (intent.getAction().equals(
					"com.belmenex.intent.ACTION_FRIENDSCRICLE_COMPLETE")) {
				// clreanTime is called on the adapter before the full reload from the first page.
				timelineAdapter.clreanTime();
				loadData();
			}
		}
	}

	private static class my_Handler extends Handler {

		WeakReference<Activity> mActivityReference;

		public my_Handler(Activity activity) {
			mActivityReference = new WeakReference<Activity>(activity);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// A weak reference lets the activity be collected while messages are still queued;
			// once it is gone, messages are ignored.
			MyFriendsCricleActivity activity = (MyFriendsCricleActivity) mActivityReference
					.get();
			if (activity != null) {
				switch (msg.what) {
				case 1:
					activity.pullrefresh
							.refreshFinish(PullToRefreshLayout.SUCCEED);
					break;
				case 2:
					if (msg.obj instanceof List<?>) {
						List<FriendsCricle> data = (List<FriendsCricle>) msg.obj;
						if (data.size() > 0) {
							activity.timelineAdapter.appendTo(data);
						}
					}
					// The adapter is invalidated and the load-more ends even when the page is
					// empty or the object is not a list.
					activity.timelineAdapter.notifyDataSetInvalidated();
					activity.pullrefresh
							.loadmoreFinish(PullToRefreshLayout.SUCCEED);
					break;
				case 3:
					activity.loading.setVisibility(View.GONE);
					if (msg.obj instanceof List<?>) {
						List<FriendsCricle> data = (List<FriendsCricle>) msg.obj;
						// An empty first read calls setNull instead of setData.
						if (data.size() > 0) {
							activity.timelineAdapter.setData(data);
						} else {
							activity.timelineAdapter.setNull();
						}
					}
					break;
				case 4:
					// Example: if the last shown item has timestamp T, the next page is read with
					// datetime T; with an empty adapter d stays 0, which reads the first page
					// again.
					long d = 0;
					int size = activity.timelineAdapter.getCount();
					if (size > 0) {
						FriendsCricle f = (FriendsCricle) activity.timelineAdapter
								.getItem(size - 1);
						d = f.getTimestamp();
					}
					activity.loadMoreData(d);
					break;
				case 5:
					// onActivityResult boxes the position into an Integer, which is the only
					// object type accepted here.
					if (msg.obj instanceof Integer) {
						int position = (Integer) msg.obj;
						activity.timelineAdapter.remove(position);
					}
					break;
				default:
					break;
				}
			}
		}
	}
}
