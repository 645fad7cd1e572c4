package com.belmenex.activity.find;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belmenex.activity.BackActivity;
import com.belmenex.activity.show.ShowCommentActivity;
import com.belmenex.adapter.ReplyAdapter;
import com.belmenex.bean.Reply;
import com.belmenex.db.InitSQLite;
import com.belmenex.db.Sqlite3;
import com.belmenex.intent.CIntent;
import com.welrevel.jnwn.liuyihui.R;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 朋友圈未读回复: the replies counted in S_UNREAD, newest theme first. A row opens its post in
 * ShowCommentActivity and clears that post's unread count.
 */
public class FCUnreadActivity extends BackActivity {

	private String TAG = "FCUnreadActivity";
	private ListView listView;
	private ReplyAdapter adapter;
	private List<Reply> replies = new ArrayList<Reply>();
	private unread_Handler handler;
	private UnreadBroadcastReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		setContentView(R.layout.friendscricle_unread_layout);
		super.setBack();
		initView();
	}

	private void initView() {
		super.setHeadTitle(R.string.fc_unread_title);
		super.setVisabale();
		handler = new unread_Handler(this);
		listView = (ListView) findViewById(R.id.listview);
		adapter = new ReplyAdapter(this, replies);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Message msg = new Message();
				msg.what = 2;
				msg.arg1 = position;
				handler.sendMessage(msg);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on every return, so a post read in the meantime drops out.
		loadData();
	}

	private void loadData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = 1;
				msg.obj = getUnreadReplies();
				handler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * For each theme in S_UNREAD, its newest COUNT replies, newest first.
	 */
	private List<Reply> getUnreadReplies() {
		List<Reply> rs = new ArrayList<Reply>();
		List<long[]> unread = getUnread();
		Sqlite3 sql = new Sqlite3(this);
		for (long[] u : unread) {
			List<Reply> r = sql.getReply(u[0]);// oldest first
			long n = 0;
			for (int i = r.size() - 1; i >= 0 && n < u[1]; i--, n++) {
				rs.add(r.get(i));
			}
		}
		sql.closeDB();
		return rs;
	}

	/**
	 * 未读记录 {theme id, count}, latest first
	 */
	private List<long[]> getUnread() {
		List<long[]> l = new ArrayList<long[]>();
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = new InitSQLite(this, user.getId()).getReadableDatabase();
			c = db.rawQuery("SELECT ID,COUNT FROM S_UNREAD ORDER BY TIMESTAMP DESC", null);
			while (c.moveToNext()) {
				l.add(new long[] { c.getLong(0), c.getLong(1) });
			}
		} catch (Exception e) {
			Log.e(TAG, "查询未读", e);
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return l;
	}

	// 打开该回复所在的主题
	private void openTheme(final long themeid) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Sqlite3 sql = new Sqlite3(FCUnreadActivity.this);
				sql.deleteUnread(themeid);
				sql.closeDB();
			}
		}).start();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("themeid", themeid);
		params.put("type", 1);// 朋友圈
		Intent in = new Intent();
		in.putExtra("attach", (Serializable) params);
		in.setClass(this, ShowCommentActivity.class);
		startActivity(in);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (receiver == null) {
			receiver = new UnreadBroadcastReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(CIntent.ACTION_FRIENDSCRICLE_PUSH_UNREAD);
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

	private class UnreadBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "" + intent.getAction());
			// 推送来的新回复已写入S_UNREAD
			if (CIntent.ACTION_FRIENDSCRICLE_PUSH_UNREAD.equals(intent.getAction())) {
				loadData();
			}
		}
	}

	private static class unread_Handler extends Handler {
		WeakReference<Activity> mActivityReference;

		unread_Handler(Activity activity) {
			mActivityReference = new WeakReference<Activity>(activity);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			FCUnreadActivity activity = (FCUnreadActivity) mActivityReference.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case 1:
				if (msg.obj instanceof List<?>) {
					// The adapter keeps this same list, so it is refilled in place.
					activity.replies.clear();
					activity.replies.addAll((List<Reply>) msg.obj);
					activity.adapter.notifyDataSetChanged();
				}
				break;
			case 2:
				Reply r = (Reply) activity.adapter.getItem(msg.arg1);
				activity.openTheme(r.getThemeId());
				break;
			default:
				break;
			}
		}
	}
}
