/*
 * Lets the user send a friend request to the user whose id arrives in the "id" extra, filed under
 * one of the locally stored address-book groups. On creation a worker thread reads the groups from
 * SQLite, takes the first as the default and posts its name to the handler. The group row opens
 * the grouping screen, and its result replaces the group. The send button runs myaddFriends on a
 * new thread, which posts the request. Results come back through my_Hander on the main thread:
 * success opens the target's homepage and finishes; failure shows a toast.
 */
package com.belmenex.activity.friend;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belmenex.activity.BackActivity;
import com.belmenex.activity.HomepageAcivity;
import com.belmenex.bean.AddressGroup;
import com.belmenex.db.SQLiteUtil;
import com.belmenex.http.HttpUtil;
import com.belmenex.view.DialogView;
import com.welrevel.jnwn.liuyihui.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 添加好友页面，包括发送好友请求等
 */
public class MyFriendAddActivity extends BackActivity {
	private String TAG = "MyFriendAddActivity";
	private EditText friends_remark;
	private TextView friends_groupname;
	/**
	 * Zero means no group has been chosen, and sending is refused until it is positive; written by
	 * the initData worker thread and by onActivityResult, read by the send runnable.
	 */
	private long groupid = 0;
	/**
	 * Target user id from the "id" extra (0 if absent); sent as puserid and passed to the homepage
	 * after success.
	 */
	private long pid;
	/**
	 * From the "data" extra; when that extra is absent this stays null and `applyLabel + ""` sends
	 * the four-character text "null".
	 */
	private String applyLabel;
	private my_Hander my_hander;
	private ProgressDialog pg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		// Window features must be requested before setContentView, so this call has to stay above
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.friends_group_layout);
		super.setBack();
		// Must run before initData, because it creates my_hander, which the loader thread posts
		// to.
		initView();
		accpentData();
		// 默认第一个分组, 只在创建时: 从分组页选回的分组不再被覆盖
		initData();
	}

	private void initView() {
		super.setHeadTitle(R.string.friends_title);
		super.setRightTitle(R.string.button_send);
		my_hander = new my_Hander(this);
		pg = DialogView.init(this, "发送中...");
		friends_groupname = (TextView) findViewById(R.id.friends_groupname);
		friends_remark = (EditText) findViewById(R.id.friends_remark);
		LinearLayout choose_friend_group = (LinearLayout) findViewById(R.id.choose_friend_group);
		choose_friend_group.setOnClickListener(this);
	}

	/**
	 * 接收上一个页面传递过来的用户id,并且准备好全局参数applyLabel
	 */
	private void accpentData() {
		Intent in = getIntent();
		pid = in.getLongExtra("id", 0);
		applyLabel = in.getStringExtra("data");
	}

	@Override
	public void onClick(View arg0) {
		super.onClick(arg0);
		switch (arg0.getId()) {
		case R.id.finish_btn:
			// Guards against groupid 0, e.g. when the local group table is empty and nothing was
			// picked.
			if (groupid > 0) {
				pg.show();
				new Thread(myaddFriends).start();
			} else {
				Toast.makeText(this, "请选择分组", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.choose_friend_group:
			Intent in = new Intent();
			// Passes the current group id and displayed name to the grouping screen.
			in.putExtra("type", 0);
			in.putExtra("groupid", groupid);
			in.putExtra("data", friends_groupname.getText().toString());
			in.setClass(this, AddressbookGroupingActivity.class);
			// Request code 101 is the one onActivityResult checks for.
			startActivityForResult(in, 101);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
			// The id comes back under "data" and the name under "data_2"; a missing id yields 0,
			// which blocks sending again.
			groupid = data.getLongExtra("data", 0);
			String grouping = data.getStringExtra("data_2");
			friends_groupname.setText(grouping);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				SQLiteUtil su = new SQLiteUtil(MyFriendAddActivity.this);
				List<AddressGroup> grouplist = su.getGroups();
				su.closeBd();
				Log.d(TAG, "分组数据:" + grouplist.size());
				// With no stored groups, groupid stays 0 and the label is left unchanged.
				if (grouplist.size() > 0) {
					AddressGroup ag = grouplist.get(0);
					groupid = ag.getGroupid();
					Message msg = new Message();
					msg.what = 3;
					msg.obj = ag.getGroupname();
					my_hander.sendMessage(msg);
				}
			}
		}).start();

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Dismissed on stop so the dialog does not outlive the visible screen.
		if (pg != null)
			pg.dismiss();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pg != null)
			pg.hide();
	}

	/**
	 * 发送好友请求
	 */
	Runnable myaddFriends = new Runnable() {
		public void run() {
			try {
				HttpUtil httpclient = new HttpUtil();
				String remark = friends_remark.getText().toString();
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("id", user.getId() + ""));
				params.add(new BasicNameValuePair("puserid", pid + ""));
				params.add(new BasicNameValuePair("abg", groupid + ""));
				params.add(new BasicNameValuePair("remark", remark + ""));
				params.add(new BasicNameValuePair("apply", applyLabel + ""));
				String result = httpclient.createPost(
						"cd/addressbook/friend/apply", params);
				Log.d(TAG, " 请求:" + result);
				// Starts as failure (2) with a generic message. It becomes 1 only when
				// header.result is true; a false result swaps in the server's reason. A null reply
				// or unparsable JSON keeps the generic failure text.
				Message msg = new Message();
				msg.what = 2;
				msg.obj = "添加好友失败";
				if (result != null) {
					try {
						JSONObject json = new JSONObject(result);
						JSONObject header = json.getJSONObject("header");
						boolean reg = header.getBoolean("result");
						if (reg) {
							msg.what = 1;
						} else {
							String reson = header.getString("reason");
							msg.obj = reson;
						}
					} catch (Exception e) {
						Log.e(TAG, "json 解析异常", e);
					}
				}

				my_hander.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Holds the activity weakly, so queued messages do not keep a closed screen alive; messages
	 * are dropped once it has been collected.
	 */
	private static class my_Hander extends Handler {
		WeakReference<Activity> referenceactivity;

		my_Hander(Activity activity) {
			referenceactivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MyFriendAddActivity activity = (MyFriendAddActivity) referenceactivity
					.get();
			if (activity != null) {
				switch (msg.what) {
				// Success: hide progress, open the target user's homepage with pid, and close this
				// screen.
				case 1:
					try {
						activity.pg.hide();
						Intent in = new Intent();
						in.putExtra("id", activity.pid); // 查看 指定用户
						in.setClass(activity, HomepageAcivity.class);
						activity.startActivity(in);
						activity.finish();// 结束当前页面
						Toast.makeText(activity, "发送成功", Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 2:
					activity.pg.hide();
					if (msg.obj instanceof String) {
						String reson = (String) msg.obj;
						Toast.makeText(activity, reson, Toast.LENGTH_SHORT)
								.show();
					}
					break;
				// Default group name posted by initData.
				case 3:
					if (msg.obj instanceof String) {
						String gn = (String) msg.obj;
						activity.friends_groupname.setText(gn);
					}
					break;
				}
			}
		}

	}
}
