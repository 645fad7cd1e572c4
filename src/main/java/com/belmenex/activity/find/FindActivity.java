/*
 * Shows a pull-to-refresh list of activity beans and keeps it filled through a background service
 * and a result broadcast. A refresh, a load-more, and every resume post a message to a static
 * handler. The handler starts ReceiverService with a type (1 for refresh, 2 for load more) and a
 * start offset. The service's answer arrives as a broadcast, registered from onStart to onStop,
 * whose receiver reads ActivityUpdateTask.getResult() and then replaces or appends the adapter
 * data. Tapping a row opens ActivityShow with that bean, and the title-bar button opens the
 * publishing screen only for users of type 5.
 */
package com.belmenex.activity.find;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.widget.AdapterView;

import com.belmenex.activity.BackActivity;
import com.belmenex.adapter.ActivityAdapter;
import com.belmenex.bean.ActivityBean;
import com.belmenex.install.BootReceiver;
import com.belmenex.pull.PullToRefreshLayout;
import com.belmenex.service.ReceiverService;
import com.belmenex.service.task.ActivityUpdateTask;
import com.belmenex.view.ActivityListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.welrevel.jnwn.liuyihui.R;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 活动Activity
 * 
 */
public class FindActivity extends BackActivity implements PullToRefreshLayout.OnRefreshListener {

	private String TAG = FindActivity.class.getSimpleName();

	private PullToRefreshLayout pullrefresh;
	private ActivityListView listView;
	private ActivityAdapter activityAdapter;

	/**
	 * Holds the activity only weakly, so a message still queued does not keep a closed screen
	 * reachable.
	 */
	private my_Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		setContentView(R.layout.find_activity_layout);
		super.setBack();
		initView();
	}

	private void initView() {
		super.setHeadTitle(R.string.find_campaigning);
		// The loading indicator stays up until the first type-1 result broadcast arrives and calls
		// hideLoading.
		super.showLoading();
		Drawable d = getResources().getDrawable(R.drawable.icon_seting);
		super.setRightImage(d);

		handler = new my_Handler(this);
		pullrefresh = (PullToRefreshLayout) findViewById(R.id.refresh_view_layout);
		pullrefresh.setOnRefreshListener(this);

		listView = (ActivityListView) findViewById(R.id.listview);

		activityAdapter = new ActivityAdapter(this);
		listView.setAdapter(activityAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ActivityBean ab = (ActivityBean) activityAdapter
						.getItem(position);
				Intent in = new Intent();
				in.setClass(FindActivity.this, ActivityShow.class);
				// The bean travels as an intent extra, so ActivityBean must be Serializable or
				// Parcelable for this putExtra call to compile.
				in.putExtra("data", ab);
				startActivity(in);
			}

		});
		// With both flags true, image loading is paused while the list is dragged and while it
		// flings, then resumes when scrolling stops.
		listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), true, true));
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.finish_btn:
			// user comes from BackActivity; only usertype 5 may publish, and everyone else,
			// including a null user, gets the dialog.
			if (user != null && user.getUsertype() == 5) {
				Intent in = new Intent();
				in.setClass(this, IssueActivityAy.class);
				startActivity(in);
			} else {
				String str = "对不起，你尚不能发起活动\n  欢迎参与已认证活动\n商务合作：13000000000";
				// The single button has an empty listener, so pressing it only closes the dialog.
				Dialog dialog = new AlertDialog.Builder(this)
						.setMessage(str)
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								}).create();
				dialog.show();
			}
			break;

		default:
			break;
		}
	}

	// 刷新
	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// what 1 asks the handler for a full reload from offset 0.
		Message msg = new Message();
		msg.what = 1;
		handler.sendMessage(msg);
	}

	// 加载
	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		// what 2 asks the handler for the next page, starting after the rows already shown.
		Message msg = new Message();
		msg.what = 2;
		handler.sendMessage(msg);
	}

	// 结果广播
	BootReceiver receiver = new BootReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "活动-ACTION：" + intent.getAction());
			String action = intent.getAction();
			// The action matches the one registered in onStart; other actions are ignored.
			if ("com.belmenex.intent.ACTION_ACTIVITY_PULL_COMPLETE".equals(action)) {
				// A missing type defaults to 0, which matches neither branch, so the broadcast
				// then changes nothing.
				int type = intent.getIntExtra("type", 0);
				List<ActivityBean> data = ActivityUpdateTask
						.getResult();
				if (type == 1) {
					// A null or empty result keeps the current rows, but the indicator is still
					// finished so the pull gesture does not hang.
					if (data != null && data.size() > 0) {
						activityAdapter.setData(data);
					}
					hideLoading();
					if (pullrefresh != null) {
						pullrefresh.refreshFinish(PullToRefreshLayout.SUCCEED);
					}
				} else if (type == 2) {
					if (data != null && data.size() > 0) {
						// New rows are added after the existing ones; for example, 20 rows plus a
						// page of 10 gives 30.
						activityAdapter.appendToData(data);
					}
					if (pullrefresh != null) {
						pullrefresh.loadmoreFinish(PullToRefreshLayout.SUCCEED);
					}
				}
			}
		}
	};

	private static class my_Handler extends Handler {
		WeakReference<Activity> weakActiviy;

		my_Handler(Activity activiy) {
			weakActiviy = new WeakReference<Activity>(activiy);
		}

		@Override
		public void handleMessage(Message msg) {
			FindActivity activity = (FindActivity) weakActiviy.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case 1: // 刷新
				activity.startService(1, 0);
				break;
			case 2: // 加载
				// The offset is the current row count; with 20 rows loaded, the service is asked
				// for rows starting at index 20.
				activity.startService(2, activity.activityAdapter.getCount());
				break;
			}

		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (receiver != null) {
			// Pairs with the registration in onStart, so broadcasts sent while the screen is
			// stopped are not received.
			unregisterReceiver(receiver);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (receiver != null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.belmenex.intent.ACTION_ACTIVITY_PULL_COMPLETE");
			registerReceiver(receiver, filter);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every return to this screen, including coming back from ActivityShow, triggers a fresh
		// type-1 load.
		loadData();
	}

	/**
	 * 加载数据
	 */
	private void loadData() {
		Message msg = new Message();
		msg.what = 1;
		handler.sendMessage(msg);
	}

	/**
	 * 开始后台加载
	 */
	private void startService(int type, int data) {
		Intent in = new Intent(this, ReceiverService.class);
		in.putExtra("type", type);
		in.putExtra("data", data);
		// The extras carry the request kind and offset, and the action tells ReceiverService which
		// job to run.
		in.setAction("com.belmenex.intent.ACTION_ACTIVITY_PULL");
		startService(in);
	}
}
