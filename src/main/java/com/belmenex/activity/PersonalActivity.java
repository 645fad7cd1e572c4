/*
 * Shows the settings for the contact whose id arrives in the launch intent: its remark, its group,
 * two on/off flags, delete and blacklist. Remark and group edits open other screens with request
 * codes 102 and 101, and onActivityResult writes the returned text into the labels. Each server
 * action runs a Runnable on a new thread, posts through HttpUtil and reports to myHandler with a
 * code. Delete uses 1 for success and 5 for failure, blacklist uses 4 and 7, and the flag update
 * uses 8 and 9. The two flag states live in the TextView tags as 0 or 1. A successful delete also
 * removes the contact from the local SQLite address book and changes its chat type.
 */
package com.belmenex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belmenex.activity.chat.CommonEditeActivity;
import com.belmenex.activity.chat.MoreInfoActivity;
import com.belmenex.activity.friend.AddressbookGroupingActivity;
import com.belmenex.db.SQLiteUtil;
import com.belmenex.http.HttpUtil;
import com.belmenex.view.DialogView;
import com.welrevel.jnwn.liuyihui.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PersonalActivity extends BackActivity {
	private LinearLayout personal_linearlayout;// 更多按钮
	private LinearLayout personal_linearlayout1;// 设置备注
	private LinearLayout personal_linearlayout2;// 分组
	private LinearLayout personal_linearlayout3;// 接受信息
	private LinearLayout personal_linearlayout4;// 特别关注
	private Button delete_btn;// 删除按钮
	private Button black_friends;// 黑名单
	private TextView isChat_re;// 是否接受聊天信息
	private TextView isFc_re;// 特别关注
	/**
	 * Taken from the "type" extra; 0 is the only value that reveals the remark, group and delete
	 * rows.
	 */
	private int is_friends;
	private long id;
	private String remarks;//备注
	private String groupName;//组名
	private long groupid;//组ID
	private ProgressDialog pd;
	private TextView personal_remarks_tv;
	private TextView personal_group_tv;
	private String TAG = "PersonalActivity";
	private myHandler handler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		setContentView(R.layout.personal_settting_layout);
		super.setBack();
		initView();
		accpectData();
	}

	private void initView() {
		super.setVisabale();
		super.setHeadTitle(R.string.personal_title);
		handler = new myHandler(this);
		pd = DialogView.init(this, "操作中...");
		personal_linearlayout = (LinearLayout) findViewById(R.id.personal_linearlayout);
		personal_linearlayout1 = (LinearLayout) findViewById(R.id.personal_linearlayout1);
		personal_linearlayout2 = (LinearLayout) findViewById(R.id.personal_linearlayout2);
		personal_linearlayout3 = (LinearLayout) findViewById(R.id.personal_linearlayout3);
		personal_linearlayout4 = (LinearLayout) findViewById(R.id.personal_linearlayout4);
		black_friends = (Button) findViewById(R.id.black_friends);
		isChat_re = (TextView) findViewById(R.id.isChat_re);
		isFc_re = (TextView) findViewById(R.id.isFc_re);
		delete_btn = (Button) findViewById(R.id.delete_friends);
		personal_remarks_tv = (TextView) findViewById(R.id.personal_remarks_tv);
		personal_group_tv = (TextView) findViewById(R.id.personal_group_tv);
		// The tag is the flag state that choose flips and settingUpdate sends. Both start at 1
		// here; the value is set locally and not read from the server.
		isChat_re.setTag(1);
		isFc_re.setTag(1);
		personal_linearlayout.setOnClickListener(this);
		personal_linearlayout1.setOnClickListener(this);
		personal_linearlayout2.setOnClickListener(this);
		personal_linearlayout3.setOnClickListener(this);
		personal_linearlayout4.setOnClickListener(this);
		delete_btn.setOnClickListener(this);
		black_friends.setOnClickListener(this);
	}

	private void accpectData() {
		Intent in = getIntent();
		is_friends = in.getIntExtra("type", 0);
		// id is 0 when the extra is missing.
		id = in.getLongExtra("id", 0);
		remarks = in.getStringExtra("data");//备注
		groupName = in.getStringExtra("data_2");//分组
		personal_remarks_tv.setText(remarks);
		personal_group_tv.setText(groupName);
		// When type is 0 and the contact is not the logged-in user, the remark, group and delete
		// rows are shown and the blacklist button keeps its layout visibility. In any other case
		// both delete and blacklist are hidden.
		if (is_friends == 0 && id != user.getId()) {
			personal_linearlayout1.setVisibility(View.VISIBLE);
			personal_linearlayout2.setVisibility(View.VISIBLE);
			delete_btn.setVisibility(View.VISIBLE);
		} else {
			delete_btn.setVisibility(View.GONE);
			black_friends.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		Intent in;
		switch (view.getId()) {
		case R.id.personal_linearlayout:
			in = new Intent();
			in.putExtra("id", id);
			in.setClass(this, MoreInfoActivity.class);
			startActivity(in);
			break;
		case R.id.personal_linearlayout1:// 设置备注
			in = new Intent();
			in.putExtra("id", id);
			in.putExtra("data", remarks);
			in.setClass(this, CommonEditeActivity.class);
			startActivityForResult(in, 102);
			break;
		case R.id.personal_linearlayout2:// 分组
			in = new Intent();
			in.putExtra("id", id);
			in.putExtra("data", groupName);
			in.putExtra("type", 2);
			in.putExtra("groupid", groupid);
			in.setClass(PersonalActivity.this, AddressbookGroupingActivity.class);
			startActivityForResult(in, 101);
			break;
		case R.id.personal_linearlayout3:// 接受信息 动态设置
			// choose flips the tag before the thread starts, so the request carries the new state
			// while the log shows the old one. For example, a tag of 1 logs 1, becomes 0, and 0 is
			// sent as ischat.
			int ctag = (Integer) isChat_re.getTag();
			choose(ctag, isChat_re);
			Log.d(TAG, "isChat_re" + ctag);
			// Each toggle sends both flags, not only the one that changed.
			new Thread(settingUpdate).start();
			break;
		case R.id.personal_linearlayout4:// 特别关注 动态设置
			int fctag = (Integer) isFc_re.getTag();
			choose(fctag, isFc_re);
			Log.d(TAG, "isFc_re" + fctag);
			new Thread(settingUpdate).start();
			break;
		case R.id.delete_friends:
			AlertDialog.Builder but = new AlertDialog.Builder(this);
			but.setMessage("确定要删除该好友吗?").setCancelable(true)
					.setNeutralButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
								
						}
					})
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The progress dialog opened here is closed by myHandler on codes 1,
							// 4, 5 and 7.
							pd.show();
							new Thread(Delete).start();
						}
					});
			but.show();
			break;
		case R.id.black_friends:
			Log.d(TAG, "黑名单");
			AlertDialog.Builder bbut = new AlertDialog.Builder(this);
			bbut.setMessage("确定要拉黑该好友吗?").setCancelable(true)
					.setNeutralButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						
						}
					})
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							pd.show();
							new Thread(friendsBlack).start();
						}
					});
			bbut.show();
			break;
		}
	}

	/**
	 * Posts pid, isfc and ischat. A true header.result yields 8. A refusal, a parse error or a
	 * null reply yields 9, and code 9 shows a fixed text rather than the server's reason.
	 */
	Runnable settingUpdate = new Runnable() {

		@Override
		public void run() {
			try {
				int ctag = (Integer) isChat_re.getTag();
				int fctag = (Integer) isFc_re.getTag();
				HttpUtil httpclient = new HttpUtil();

				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				// 发起请求 封装数据
				params.add(new BasicNameValuePair("pid", id + ""));
				params.add(new BasicNameValuePair("isfc", fctag + ""));
				params.add(new BasicNameValuePair("ischat", ctag + ""));
				// 发送数据
				String result = httpclient.createPost("cd/seeting/", params);
				Message msg = new Message();
				Log.d(TAG, "动态设置:" + result);
				if (result != null) {
					try {
						JSONObject json = new JSONObject(result);
						// 返回消息
						JSONObject header = json.getJSONObject("header");
						boolean reg = header.getBoolean("result");
						if (reg) {
							msg.what = 8;
						} else {
							String reson = header.getString("reason");
							msg.what = 9;
							msg.obj = reson;
						}
					} catch (Exception e) {
						Log.e(TAG, "动态设置http", e);
						msg.what = 9;
					}

				} else {
					msg.what = 9;
				}
				// The result is posted with a 100 ms delay rather than at once.
				handler.sendMessageDelayed(msg, 100);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	/**
	 * The message starts as code 5 with a network-error text. A null reply or a parse exception
	 * therefore reaches the failure path with that text, a refusal swaps in the server's reason,
	 * and only a true header.result changes the code to 1.
	 */
	Runnable Delete = new Runnable() {

		@Override
		public void run() {
			try {

				HttpUtil httpclient = new HttpUtil();

				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("puserid", id + ""));
				// 发送数据
				String result = httpclient.createPost("cd/addressbook/del", params);
				Message msg = new Message();
				Log.d(TAG, "删除好友:" + result);
				msg.what = 5;
				msg.obj = "网络异常";
				if (result != null) {
					try {
						JSONObject json = new JSONObject(result);
						// 返回消息
						JSONObject header = json.getJSONObject("header");
						boolean reg = header.getBoolean("result");
						if (reg) {
							msg.what = 1;

						} else {
							String reson = header.getString("reason");
							msg.obj = reson;
						}
					} catch (Exception e) {
						Log.e(TAG, "删除好友http", e);

					}

				}
				handler.sendMessageDelayed(msg, 100);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * A true header.result yields code 4. A refusal, a null reply or a parse error yields 7, which
	 * shows a fixed failure text whatever reason the server gave.
	 */
	Runnable friendsBlack = new Runnable() {

		@Override
		public void run() {
			try {

				HttpUtil httpclient = new HttpUtil();

				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("puserid", id + ""));
				// 发送数据
				String result = httpclient.createPost("cd/addressbook/defriend", params);
				Message msg = new Message();
				Log.d(TAG, "黑名单:" + result);
				if (result != null) {

					try {
						JSONObject json = new JSONObject(result);
						// 返回消息
						JSONObject header = json.getJSONObject("header");
						boolean reg = header.getBoolean("result");

						if (reg) {
							msg.what = 4;
						} else {
							String reson = header.getString("reason");
							msg.what = 7;
							msg.obj = reson;
						}
					} catch (Exception e) {
						Log.e(TAG, "黑名单http", e);
						msg.what = 7;

					}

				} else {
					msg.what = 7;
				}
				handler.sendMessage(msg);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 更改按钮状态
	 */
	private void choose(int tag, TextView tv) {
		// A tag of 0 gets the normal background, a check icon on the right and the tag becomes 1.
		// Any other tag gets the selected background, the icon on the left and the tag becomes 0.
		// setBounds is needed because setCompoundDrawables draws with the drawable's existing
		// bounds.
		Drawable normalDrawable = getResources().getDrawable(R.drawable.icon_setting_choose);
		Drawable selectedDrawable = getResources().getDrawable(R.drawable.icon_setting_choose01);
		Drawable checkDrawable = getResources().getDrawable(R.drawable.icon_choose);
		if (tag == 0) {
			// 0 开状态 变成1 关状态
			tv.setBackgroundDrawable(normalDrawable);
			checkDrawable.setBounds(0, 0, checkDrawable.getMinimumWidth(), checkDrawable.getMinimumHeight());
			tv.setCompoundDrawables(null, null, checkDrawable, null);
			tv.setTag(1);
		} else {
			// 1 关状态 变成 0 开状态
			tv.setBackgroundDrawable(selectedDrawable);
			checkDrawable.setBounds(0, 0, checkDrawable.getMinimumWidth(), checkDrawable.getMinimumHeight());
			tv.setCompoundDrawables(checkDrawable, null, null, null);
			tv.setTag(0);
		}
	}

	/**
	 * Holds the activity weakly so pending results are dropped once it has been collected.
	 */
	private static class myHandler extends Handler {
		WeakReference<Activity> mActivityReference;

		myHandler(Activity activity) {
			mActivityReference = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PersonalActivity activity = (PersonalActivity) mActivityReference.get();
			if (activity != null) {
				switch (msg.what) {
				case 1:// 删除好友
					activity.pd.dismiss();
					// The local database cleanup is started before finishing; it runs on its own
					// thread and uses the id field.
					activity.updateType();
					activity.finish();
					break;
				case 4:// 黑名单成功
					activity.pd.dismiss();
					
					// The toast is still shown after finish, using the activity as its context.
					activity.finish();
					Toast.makeText(activity, "已拉入黑名单", Toast.LENGTH_SHORT).show();
					break;
				case 5:
					//删除好友
					activity.pd.dismiss();
					if (msg.obj instanceof String) {
						String reson = (String) msg.obj;
						Toast.makeText(activity, reson, Toast.LENGTH_SHORT).show();
					}
					break;
				case 7:
					activity.pd.dismiss();
					Toast.makeText(activity, "黑名单失败", Toast.LENGTH_SHORT).show();
					break;
				case 8:
					// 动态设置
					Toast.makeText(activity, "已设置", Toast.LENGTH_SHORT).show();
					break;
				case 9:
					Toast.makeText(activity, "设置失败", Toast.LENGTH_SHORT).show();
					break;
				}
			}

		}

	}

	/**
	 * Runs the SQLite work off the main thread. It deletes the address book row for this id, sets
	 * that contact's chat records to type 7, then closes the database.
	 */
	private void updateType() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				SQLiteUtil su = new SQLiteUtil(PersonalActivity.this);
				// 删除通讯录记录
				su.deleteAddressBookById(id);
				// 修改好友聊表会话类型
				su.updateChatType(id, 7);
				su.closeBd();
			}
		}).start();
	}

	// 接受分组和备注页面返回的数据
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The group name comes back under "data_2" and the remark under "data"; other request
		// codes and cancelled results change nothing.
		if (requestCode == 101 && resultCode == RESULT_OK) {

			String grouping = data.getStringExtra("data_2");
			personal_group_tv.setText(grouping);
		}
		if (requestCode == 102 && resultCode == RESULT_OK) {
			String remark = data.getStringExtra("data");
			personal_remarks_tv.setText(remark);
		}
	}

	
}
