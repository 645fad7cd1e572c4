package com.belmenex.activity.find;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ListView;

import com.belmenex.activity.BackActivity;
import com.belmenex.adapter.FCPageAdapter;
import com.belmenex.bean.FriendsCricle;
import com.belmenex.intent.CIntent;
import com.belmenex.pull.PullToRefreshLayout;
import com.belmenex.service.ReceiverService;
import com.belmenex.service.task.FCPageTask;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.welrevel.jnwn.liuyihui.R;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 某个用户的朋友圈主页: the user's posts from the server (ACTION_FCPAGE / FCPageTask), ten at a
 * time. Started with "id" (user id), "name" and "face".
 */
public class FCPageActivity extends BackActivity implements
		PullToRefreshLayout.OnRefreshListener {

	private String TAG = "FCPageActivity";
	private PullToRefreshLayout pullrefresh;
	private ListView listView;
	private FCPageAdapter adapter;
	private FCPageBroadcastReceiver receiver;
	private page_Handler handler;
	private long userid;// 主页用户id

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		setContentView(R.layout.fc_page_layout);
		super.setBack();
		initView();
		// 第一页
		super.showLoading();
		loadPage(1, 0);
	}

	private void initView() {
		Intent in = getIntent();
		userid = in.getLongExtra("id", 0);
		String name = in.getStringExtra("name");
		super.setVisabale();
		super.setHeadTitle(name);
		handler = new page_Handler(this);
		pullrefresh = (PullToRefreshLayout) findViewById(R.id.show_refresh_view);
		pullrefresh.setOnRefreshListener(this);
		listView = (ListView) findViewById(R.id.listview);
		adapter = new FCPageAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), true, true));
	}

	/**
	 * @param type
	 *            1 第一页(替换列表), 2 下一页(追加)
	 * @param size
	 *            起始位置
	 */
	private void loadPage(int type, int size) {
		Intent in = new Intent(this, ReceiverService.class);
		in.setAction(CIntent.ACTION_FCPAGE);
		in.putExtra("type", type);
		in.putExtra("size", size);
		in.putExtra("id", userid);
		startService(in);
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		loadPage(1, 0);
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		// The next page starts after the posts already shown.
		loadPage(2, adapter.getCount());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 201: a post opened from the list was deleted; "position" names its row.
		if (requestCode == 201 && resultCode == RESULT_OK) {
			Message msg = new Message();
			msg.what = 2;
			msg.arg1 = data.getIntExtra("position", 0);
			handler.sendMessage(msg);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (receiver == null) {
			receiver = new FCPageBroadcastReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(CIntent.ACTION_FCPAGE_COMPLETE);
			registerReceiver(receiver, intentFilter);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	private class FCPageBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "" + intent.getAction());
			if (CIntent.ACTION_FCPAGE_COMPLETE.equals(intent.getAction())) {
				Message msg = new Message();
				msg.what = 1;
				msg.arg1 = intent.getIntExtra("type", 0);
				msg.obj = FCPageTask.getResult();
				handler.sendMessage(msg);
			}
		}
	}

	private static class page_Handler extends Handler {
		WeakReference<Activity> mActivityReference;

		page_Handler(Activity activity) {
			mActivityReference = new WeakReference<Activity>(activity);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			FCPageActivity activity = (FCPageActivity) mActivityReference.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case 1:// 一页数据返回
				List<FriendsCricle> data = null;
				if (msg.obj instanceof List<?>) {
					data = (List<FriendsCricle>) msg.obj;
				}
				activity.hideLoading();
				if (msg.arg1 == 1) {
					if (data != null && data.size() > 0) {
						activity.adapter.setData(data);
					} else {
						activity.adapter.setNull();
					}
					activity.pullrefresh.refreshFinish(PullToRefreshLayout.SUCCEED);
				} else if (msg.arg1 == 2) {
					if (data != null && data.size() > 0) {
						activity.adapter.appendTo(data);
					}
					activity.pullrefresh.loadmoreFinish(PullToRefreshLayout.SUCCEED);
				}
				break;
			case 2:// 删除后移除该行
				activity.adapter.remove(msg.arg1);
				break;
			default:
				break;
			}
		}
	}
}
