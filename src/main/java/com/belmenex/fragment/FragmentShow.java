/*
 * Shows a grid of show entries for one list kind and one area, but never fetches them itself: it
 * asks ReceiverService by intent and waits for a completion broadcast. Initial load, tab taps and
 * pull-down all post message 1 to my_Handler; pull-up posts message 2 from a thread. The handler
 * then calls IntentShow, which sends the static choose_list and the current areaName.
 * ShowBroadcastReceiver reads ShowTask.getResult(), replaces or appends the adapter's data, ends
 * the pull indicator and dismisses the progress dialog. onAttach must set activity before
 * onActivityCreated builds the adapter and handler that every later step uses.
 */
package com.belmenex.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.belmenex.activity.IndexAreaActivity;
import com.belmenex.activity.MainActivity;
import com.belmenex.activity.find.VideRecordedActivity;
import com.belmenex.activity.show.SendShowActivity;
import com.belmenex.adapter.ShowImageAdapter;
import com.belmenex.appliction.JpushApplication;
import com.belmenex.bean.ShowBean;
import com.belmenex.bean.User;
import com.belmenex.db.SQLiteUtil;
import com.belmenex.pull.PullToRefreshLayout;
import com.belmenex.service.ReceiverService;
import com.belmenex.service.task.ShowTask;
import com.belmenex.view.DialogView;
import com.belmenex.view.ShowGridView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.welrevel.jnwn.liuyihui.R;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 秀场 ui界面
 */
public class FragmentShow extends Fragment implements View.OnClickListener,
		MainActivity.OnMenuListener {
	private String TAG = "FragmentShow";
	private Activity activity;
	private ShowImageAdapter showadater;
	private ProgressDialog pg;
	private ShowGridView gridview;
	private User user;
	/**
	 * These three text views act as tabs: tag 0 means not selected, so a tap switches list and
	 * reloads; tag 1 means selected, so a tap is ignored.
	 */
	private TextView lucky_btn, star_btn, couples_btn;
	/**
	 * Static, so its value is shared by every instance and outlives this one; it is sent as the
	 * "attach" extra of each request.
	 */
	private static String choose_list = "today";
	// 显示地区
	private String areaName = "全国";
	private PullToRefreshLayout pulltorefresh;
	private my_Handler handler;
	/**
	 * Registered at most once in onStart and unregistered in onDestroy, so broadcasts are still
	 * received while the fragment is stopped.
	 */
	private ShowBroadcastReceiver receiver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.show_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		showListener sl = new showListener();
		// getView() is non-null here because onCreateView has already returned the inflated
		// layout.
		pulltorefresh = (PullToRefreshLayout) getView().findViewById(
				R.id.show_refresh_view);
		pulltorefresh.setOnRefreshListener(sl);
		gridview = (ShowGridView) getView().findViewById(R.id.show_content_view);

		// Created on the main thread, so handleMessage, and with it every IntentShow call, runs
		// there even when a background thread posts the message.
		handler = new my_Handler(sl, this);
		// 初始化button风格
		initView();
		// 加载数据
		loadData();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	private void initView() {
		JpushApplication ja = (JpushApplication) activity.getApplication();
		user = ja.getUser_2();

		// These lookups go through the activity's window hierarchy rather than only this
		// fragment's view.
		lucky_btn = (TextView) activity.findViewById(R.id.show_lucky_Btn);
		star_btn = (TextView) activity.findViewById(R.id.show_star_Btn);
		couples_btn = (TextView) activity.findViewById(R.id.show_coupels_Btn);

		lucky_btn.setTag(0);
		star_btn.setTag(0);
		// The start state marks the couples tab as selected, matching choose_list "today" below.
		couples_btn.setTag(1);

		// Reset because the static field may still hold the tab chosen in an earlier instance.
		choose_list = "today";

		showadater = new ShowImageAdapter(activity);
		gridview.setAdapter(showadater);
		lucky_btn.setOnClickListener(this);
		star_btn.setOnClickListener(this);
		couples_btn.setOnClickListener(this);

		// Image loading is paused while the grid scrolls and while it flings.
		gridview.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
	}

	// 加载数据
	private void loadData() {
		Log.d(TAG, "秀场初始化加载数据");
		// The thread only posts message 1 after 100 ms; the handler then starts the request on the
		// main thread.
		new Thread(newShowRunnable).start();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * 刷新处理
	 */
	private void refresh() {
		// The dialog shown here is dismissed by the receiver when the completion broadcast
		// arrives.
		showPDialog();
		refresh_Handler();
	}

	private void refresh_Handler() {
		Message msg = new Message();
		msg.what = 1;
		msg.obj = 0l;
		handler.sendMessage(msg);
	}

	/**
	 * 加载对话框
	 */
	private void showPDialog() {
		// The dialog is created once and reused on later refreshes.
		if (pg == null) {
			pg = DialogView.init(activity, "加载中...");
			pg.show();
		} else {
			pg.show();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.show_lucky_Btn:
			int tag = (Integer) lucky_btn.getTag();
			switch (tag) {
			// Example: tapping lucky while couples is selected sets choose_list to "lucky", gives
			// star and couples normal icons and tag 0, gives lucky the pressed icon and tag 1,
			// then requests fresh data for that list.
			case 0:
				choose_list = "lucky";
				setImageDrawable(R.drawable.icon_star_list, star_btn, 0);
				setImageDrawable(R.drawable.icon_couples_list, couples_btn, 0);
				setImageDrawable(R.drawable.icon_lucky_list_pressed, lucky_btn,
						1);
				
				refresh();
				break;
			case 1:
				break;
			}
			break;
		case R.id.show_star_Btn:
			int tag1 = (Integer) star_btn.getTag();
			switch (tag1) {
			case 0:
				choose_list = "star";
				setImageDrawable(R.drawable.icon_couples_list, couples_btn, 0);
				setImageDrawable(R.drawable.icon_lucky_list, lucky_btn, 0);
				setImageDrawable(R.drawable.icon_star_list_pressed, star_btn, 1);
				refresh();
				break;
			case 1:
				break;
			}
			break;

		case R.id.show_coupels_Btn:
			int tag2 = (Integer) couples_btn.getTag();
			switch (tag2) {
			case 0:
				choose_list = "today";
				setImageDrawable(R.drawable.icon_star_list, star_btn, 0);
				setImageDrawable(R.drawable.icon_lucky_list, lucky_btn, 0);
				setImageDrawable(R.drawable.icon_couples_list_pressed,
						couples_btn, 1);
				refresh();
				break;
			case 1:
				break;
			}
			break;
		default:
			
			Toast.makeText(activity, "其他", Toast.LENGTH_SHORT).show();
			break;
		}
	}

	/**
	 * tag = 0 正常, 1 选中
	 * 
	 * @param drawable
	 * @param tv
	 * @param tag
	 */
	private void setImageDrawable(int drawable, TextView tv, int tag) {
		Drawable d = getResources().getDrawable(drawable);
		// 调用setCompoundDrawables时，必须调用Drawable.setBounds()方法,否则图片不显示
		d.setBounds(0, 0, d.getMinimumWidth(), d.getIntrinsicHeight());
		// 图标放在文字上方
		tv.setCompoundDrawables(null, d, null, null);
		// The tag written here is the selection state that onClick reads on the next tap.
		tv.setTag(tag);
	}

	@Override
	public void onMenuRight() {
		Log.d(TAG, "头部导航器右点击");

		toolsMenu();
	}

	@Override
	public void onMenuLeft() {
		Log.d(TAG, "头部导航器左点击");
		Intent in = new Intent();
		// The current area is passed to the picker; request code 11 is matched in
		// onActivityResult.
		in.putExtra("data", areaName);
		in.setClass(activity, IndexAreaActivity.class);
		startActivityForResult(in, 11);
	}

	@Override
	public void setHanlder(Handler handler) {
		Message msg = new Message();
		msg.what = 2;
		msg.obj = "[" + areaName + "]";
		handler.sendMessage(msg);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK reply to request 11 is handled, and its data intent is then read
		// without a null check.
		if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
			String ct = data.getStringExtra("data");
			MainActivity ma = (MainActivity) activity;
			this.areaName = ct;
			ma.setMenuLeft("[" + ct + "]");
			// 按新地区重新加载
			showPDialog();
			// The new areaName is stored first, so the handler's type 1 request reads the new
			// area.
			loadData();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// 加载code
		loadCode();
		Log.d("FramentShow", "重新加载");
	}
	
	/**
	 * 右边
	 */
	private void toolsMenu() {
		
		// Item 0 opens SendShowActivity and item 1 opens VideRecordedActivity, both with type 3;
		// they are started without a request code, so no result returns here.
		CharSequence[] items = { "发布图片", "发布视频"};

		AlertDialog.Builder bu = new AlertDialog.Builder(activity);

		bu.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				Intent in = new Intent();
				if (which == 0) {

					in.putExtra("type", 3);// 类别传递
					in.setClass(activity, SendShowActivity.class);

				} else if (which == 1) {

					in.putExtra("type", 3);
					in.setClass(activity, VideRecordedActivity.class);
				}
				activity.startActivity(in);
			}
		});

		bu.show();
	}

	/**
	 * 加载激活码
	 */
	private void loadCode() {
		// The database is read only when the static login code is null or empty; the loaded user
		// then replaces both this field and the application's user.
		if (User.logincode == null || User.logincode.length() == 0) {
			// 激活码
			SQLiteUtil su = new SQLiteUtil(activity, 0L);
			user = su.loginUser();
			JpushApplication ja = (JpushApplication) activity.getApplication();
			ja.setUser(user);
			su.closeBd();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The null check keeps repeated onStart calls, such as after onStop, from registering a
		// second receiver.
		if (receiver == null) {
			receiver = new ShowBroadcastReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.belmenex.intent.ACTION_SHOW_PULL_COMPLETE");
			activity.registerReceiver(receiver, intentFilter);
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			activity.unregisterReceiver(receiver);
		}
	}

	/**
	 * 
	 * @param type
	 *            1.下拉刷新:新数据 2.上拉加载:历史数据
	 */
	private void IntentShow(int type, int size, String area) {
		// Type 1 is sent with size 0 for fresh data, and type 2 with the adapter's size for older
		// data. The receiver later branches on the "type" extra of the completion broadcast.
		Intent in = new Intent(activity, ReceiverService.class);
		in.setAction("com.belmenex.intent.ACTION_SHOW_PULL");
		in.putExtra("type", type);
		in.putExtra("data", size);
		in.putExtra("data_2", area);
		in.putExtra("attach", choose_list);
		activity.startService(in);
	}

	public class showListener implements PullToRefreshLayout.OnRefreshListener {
		private PullToRefreshLayout pullToRefreshLayout;

		@Override
		public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
			this.pullToRefreshLayout = pullToRefreshLayout;
			// A pull-down posts message 1 at once on the calling thread; unlike refresh(), it
			// shows no progress dialog.
			refresh_Handler();

		}

		@Override
		public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
			this.pullToRefreshLayout = pullToRefreshLayout;
			new Thread(dataShowRunnable).start();
		}
	}

	/**
	 * Finds the datetime of the last item (count 20 gives getDatetime(19)) and posts message 2
	 * after 100 ms; handler case 2 sends showadater.getSize() as the size, not this value.
	 */
	Runnable dataShowRunnable = new Runnable() {
		@Override
		public void run() {
			Message msg = null;
			long d = 0;
			try {
				int size = showadater.getCount();

				// With an empty adapter no item is read and d stays 0.
				if (size > 0)
					d = showadater.getDatetime(size - 1);
				msg = new Message();
				msg.what = 2;
				msg.obj = d;
				handler.sendMessageDelayed(msg, 100);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 新数据
	 */
	Runnable newShowRunnable = new Runnable() {
		@Override
		public void run() {
			Message msg = null;
			long d = 0l;
			try {
				msg = new Message();
				msg.what = 1;
				msg.obj = d;
				handler.sendMessageDelayed(msg, 100);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Static and holding only weak references, so queued messages keep no strong reference to the
	 * fragment; a message that arrives after the fragment is collected is dropped.
	 */
	private static class my_Handler extends Handler {
		private WeakReference<Fragment> referenceFragment;
		private WeakReference<showListener> referenceListener;

		my_Handler(showListener sl, Fragment fragment) {
			referenceFragment = new WeakReference<Fragment>(fragment);
			referenceListener = new WeakReference<showListener>(sl);
		}

		@Override
		public void handleMessage(Message msg) {
			// The cast holds because the only instance is built in onActivityCreated with a
			// FragmentShow.
			FragmentShow fragment = (FragmentShow) referenceFragment.get();

			if (fragment != null) {
				switch (msg.what) {
				case 1:

					fragment.IntentShow(1, 0, fragment.areaName);
					break;

				case 2:

					int size = fragment.showadater.getSize();
					fragment.IntentShow(2, size, fragment.areaName);
					break;

				}
			}
		}
	}

	/**
	 * 接收广播消息的内部类
	 * 
	 */
	private class ShowBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("ShowBroadcastReceiver", "" + intent.getAction());

			if (intent.getAction().equals("com.belmenex.intent.ACTION_SHOW_PULL_COMPLETE")) {

				int type = intent.getIntExtra("type", 0);
				// The result is read from ShowTask's static getter, not from the intent.
				List<ShowBean> sblist = ShowTask.getResult();
				// Type 1 replaces the adapter's data, or clears it when the result is null or
				// empty; type 2 appends only a non-empty result but still ends the load-more
				// indicator.
				if (pulltorefresh != null && type == 1) {
					if (sblist != null && sblist.size() > 0) {
						showadater.setData(sblist);
					} else {
						showadater.setEmpty();
					}

					pulltorefresh.refreshFinish(PullToRefreshLayout.SUCCEED);
				}

				if (pulltorefresh != null && type == 2) {
					if (sblist != null && sblist.size() > 0) {
						showadater.appendToData(sblist);
					}
					pulltorefresh.loadmoreFinish(PullToRefreshLayout.SUCCEED);
				}
			}

			// The dialog is dismissed for every broadcast this receiver gets, including one whose
			// type is neither 1 nor 2.
			if (pg != null) {
				pg.dismiss();
			}
		}
	}
}
