/*
 * Shows the list of activities the user takes part in, loading it through a service and a
 * broadcast rather than directly. Each resume and each pull-down posts message 1 to the handler,
 * and each pull-up posts message 2; the handler turns these into a start of ReceiverService with a
 * type and a row offset. The answer comes back as ACTION_MY_ACTIVITY_SHOW_COMPLETE, and the
 * receiver, registered between onStart and onStop, reads the shared result list from
 * MyActivityShowTask and either replaces (type 1) or appends (type 2) the adapter rows. The
 * adapter's join callback, onJoin, ends in a toast or in a dialog that opens SendActivityAy.
 */
package com.belmenex.activity.find;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.belmenex.activity.BackActivity;
import com.belmenex.adapter.MyActivityAdapter;
import com.belmenex.bean.ActivityBean;
import com.belmenex.install.BootReceiver;
import com.belmenex.pull.PullToRefreshLayout;
import com.belmenex.service.ReceiverService;
import com.belmenex.service.task.MyActivityShowTask;
import com.belmenex.view.ActivityListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.welrevel.jnwn.liuyihui.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class MyActivityAy extends BackActivity implements
		PullToRefreshLayout.OnRefreshListener, MyActivityAdapter.onJoinListener {

	private String TAG = "MyActivityAy";
	private PullToRefreshLayout pullrefresh;
	private ActivityListView listView;
	private MyActivityAdapter activityAdapter;
	/**
	 * Every load request goes through this handler; it is created in initView, which onCreate runs
	 * before onResume first posts to it.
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
		super.setHeadTitle(R.string.find_mycampaigning);
		// The loading view shown here is hidden only when a type 1 result reaches the receiver.
		super.showLoading();
		super.setVisabale();
		handler = new my_Handler(this);
		pullrefresh = (PullToRefreshLayout) findViewById(R.id.refresh_view_layout);
		pullrefresh.setOnRefreshListener(this);
		listView = (ActivityListView) findViewById(R.id.listview);
		activityAdapter = new MyActivityAdapter(this);
		activityAdapter.setListener(this);
		listView.setAdapter(activityAdapter);
		// Image loading is paused both while the list scrolls and while it flings.
		listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), true, true));
		ItemOnLongClick();
	}

	/**
	 * 长按工作
	 */
	private void ItemOnLongClick() {
		listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View arg1,
					ContextMenu.ContextMenuInfo arg2) {
				// A single entry with id 1, which onContextItemSelected matches on.
				menu.add(0, 1, 0, R.string.menu_item_d);
			}

		});
	}

	/**
	 * 处理长按事件
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// menuInfo.position indexes the adapter, so the bean is the long-pressed row; only its id
		// is logged.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		case 1:
			ActivityBean bean = (ActivityBean) activityAdapter
					.getItem(menuInfo.position);
			Log.d(TAG, "xxxxxxxxx删除xxxxxxxxx" + bean.getId());
			break;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onClick(View arg0) {
		super.onClick(arg0);
		switch (arg0.getId()) {
		default:
			break;
		}
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// Same message as loadData: a pull-down reloads from offset 0, and its spinner is closed
		// by the type 1 broadcast.
		Message msg = new Message();
		msg.what = 1;
		handler.sendMessage(msg);
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		// Message 2 makes the handler send the adapter's current count, so the request carries how
		// many rows are already shown.
		Message msg = new Message();
		msg.what = 2;
		handler.sendMessage(msg);

	}

	@Override
	protected void onStop() {
		super.onStop();
		// The receiver listens only while the activity is started, so a result broadcast while
		// stopped is missed; the reload in onResume asks again.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (receiver != null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.belmenex.intent.ACTION_MY_ACTIVITY_SHOW_COMPLETE");
			registerReceiver(receiver, filter);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so coming back to this screen reloads from the first row.
		loadData();
	}

	private void loadData() {
		Message msg = new Message();
		msg.what = 1;
		handler.sendMessage(msg);
	}

	/**
	 * The broadcast carries only the type; the rows are read from the static
	 * MyActivityShowTask.getResult(), so that must hold the matching result when the broadcast
	 * arrives.
	 */
	BootReceiver receiver = new BootReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "活动-ACTION：" + intent.getAction());
			if ("com.belmenex.intent.ACTION_MY_ACTIVITY_SHOW_COMPLETE".equals(intent
					.getAction())) {
				int type = intent.getIntExtra("type", 0);
				List<ActivityBean> data = MyActivityShowTask.getResult();
				Log.d(TAG, " 类型 " + type + " 数据 " + (data == null ? 0 : data.size()));
				if (type == 1) {
					// A null or empty result leaves the current rows as they are instead of
					// clearing them, and the refresh still ends as succeeded.
					if (data != null && data.size() > 0) {
						activityAdapter.setData(data);
					}
					hideLoading();
					if (pullrefresh != null) {
						pullrefresh.refreshFinish(PullToRefreshLayout.SUCCEED);
					}
				} else if (type == 2) {
					if (data != null && data.size() > 0) {
						activityAdapter.appendToData(data);
					}
					// Load-more never hides the loading view; only the type 1 path does.
					if (pullrefresh != null) {
						pullrefresh.loadmoreFinish(PullToRefreshLayout.SUCCEED);
					}
				}
			}
		}
	};

	@Override
	public void onJoin(long activitid, int status, int isJoin, int isSend) {
		// isSend above zero takes priority over status, so a user who has already sent gets the
		// thank-you toast even if status is 2; otherwise status 2 means the activity has ended,
		// and any other status, e.g. isSend 0 and status 1, opens the upload dialog.
		if (isSend > 0) {
			Toast.makeText(MyActivityAy.this, "已经参与该活动，谢谢参与", Toast.LENGTH_SHORT)
					.show();
		} else {
			if (status == 2) {
				Toast
				.makeText(MyActivityAy.this, "该活动已经结束", Toast.LENGTH_SHORT)
				.show();
			} else {
				Dialog dialog = new AlertDialog.Builder(MyActivityAy.this)
				.setMessage("已经参与该活动,是否立即上传参与作品?")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								sendJoinIntent(activitid);
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// 取消按钮事件
							}
						}).create();
				dialog.show();
			}
		}
	}

	/**
	 * The activity id travels as a long extra under the key "id".
	 */
	private void sendJoinIntent(long activityId) {
		Intent in = new Intent();
		in.setClass(MyActivityAy.this, SendActivityAy.class);
		in.putExtra("id", activityId);
		startActivity(in);
	}
	
	private static class my_Handler extends Handler {

		WeakReference<Activity> weakActiviy;

		my_Handler(Activity activiy) {
			weakActiviy = new WeakReference<Activity>(activiy);
		}

		@Override
		public void handleMessage(Message msg) {
			// If the activity has already been collected, the message is dropped without effect.
			MyActivityAy activity = (MyActivityAy) weakActiviy.get();
			if (activity != null) {
				switch (msg.what) {
				case 1:
					activity.startService(1, 0);
					break;
				case 2:
					// Example: with 20 rows showing, message 2 starts the service with type 2 and
					// data 20.
					activity.startService(2, activity.activityAdapter.getCount());
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * type picks replace (1) or append (2) in the later broadcast, and size goes out under the key
	 * "data"; the request action string differs from the completion action the receiver filters
	 * on.
	 */
	private void startService(int type, int size) {
		Intent in = new Intent(this, ReceiverService.class);
		in.putExtra("type", type);
		in.putExtra("data", size);
		in.setAction("com.belmenex.intent.ACTION_My_ACTIVITY_SHOW");
		startService(in);
	}
}
