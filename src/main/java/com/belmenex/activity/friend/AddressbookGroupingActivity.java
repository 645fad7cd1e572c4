/*
 * Lets the user choose a contact group for one contact. Groups are read from the local SQLite
 * helper on a worker thread at every resume and shown with the current group marked. Tapping a row
 * makes it the selection. The finish button either just returns the selection when type is 0, or,
 * when the group name has changed, sends the move to the server, then updates the local row,
 * returns the result and closes. Every UI change goes through myHandler by message code: 1 list
 * loaded, 2 row chosen, 3 server accepted, 4 server failed, 5 nothing changed, 6 done.
 */
package com.belmenex.activity.friend;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.belmenex.activity.BackActivity;
import com.belmenex.adapter.AddressbookGroupingAdapter;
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
 *@describe 通讯录分组
**/
public class AddressbookGroupingActivity extends BackActivity {
	private myHandler handler;
	private ListView listView;
	private String TAG = "AddressbookGroupingActivity";
	private AddressbookGroupingAdapter abAdapter;

	/**
	 * id is the contact from the "id" extra, sent as puserid and used for the local update.
	 * groupid is the current selection, starting from the "groupid" extra.
	 */
	private long groupid, id;
	/**
	 * oldGname keeps the name passed in, so finish can tell whether the choice changed.
	 */
	private String gName,oldGname;
	private int type;
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		setContentView(R.layout.addressbook_grouping_layout);
		super.setBack();
		initView();
		accpectData();
	}

	private void initView() {
		super.setHeadTitle(R.string.adddressbook_grouping_title);
		handler = new myHandler(this);
		pd = DialogView.init(this, "移动中...");
		listView = (ListView) findViewById(R.id.listView);
		abAdapter = new AddressbookGroupingAdapter(this);
		listView.setAdapter(abAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long arg3) {
				AddressGroup ag = (AddressGroup) abAdapter.getItem(position);
				// The tap is not applied here but posted as code 2, so selection state is only
				// changed inside handleMessage.
				Message msg = new Message();
				msg.what = 2;
				msg.obj = ag;
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 *@decribe 接收传送过来的值
	 **/
	private void accpectData() {
		Intent in = getIntent();
		id = in.getLongExtra("id", 0);
		groupid = in.getLongExtra("groupid", 0);
		// Both names start from the same extra; they only differ after the user taps another
		// group.
		oldGname=gName = in.getStringExtra("data");
		type = in.getIntExtra("type", 0);
	}

	/**
	 * Static, holding the activity only weakly, so queued messages do not keep a closed activity
	 * alive; if it is gone, the message is dropped.
	 */
	private static class myHandler extends Handler {
		WeakReference<Activity> mActivityReference;

		myHandler(Activity activity) {
			this.mActivityReference = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final AddressbookGroupingActivity activity = (AddressbookGroupingActivity) mActivityReference
					.get();
			if (activity != null) {
				switch (msg.what) {
				case 1:
					if (msg.obj instanceof List<?>) {
						@SuppressWarnings("unchecked")
						List<AddressGroup> grouplist = (List<AddressGroup>) msg.obj;
						// The current group is marked even when the list is empty, but the
						// adapter's data is only replaced when at least one group was loaded.
						activity.abAdapter.setGrouping(activity.gName);
						if (grouplist.size() > 0) {
							activity.abAdapter.setData(grouplist);
						}
					}
					break;
				case 2:
					activity.pd.dismiss();
					AddressGroup ag = (AddressGroup) msg.obj;
					activity.groupid = ag.getGroupid();
					activity.gName = ag.getGroupname();
					activity.abAdapter.setGrouping(ag.getGroupname());
					activity.abAdapter.notifyDataSetChanged();
					break;
				case 3:
					// The server accepted the move; the dialog stays up until the local update
					// reports code 6.
					activity.updateGroup();
					break;
				case 4:
					activity.pd.dismiss();
					Toast.makeText(activity, "移至分组失败", Toast.LENGTH_SHORT).show();
					break;
					case 5:
						Toast.makeText(activity, "移至分组没有更改", Toast.LENGTH_SHORT).show();
						break;
				case 6:
					activity.pd.dismiss();
					// result only sets RESULT_OK when a group is chosen, yet finish runs either
					// way, so with groupid 0 the caller gets the default canceled result.
					activity.result();
					activity.finish();
					break;
				}
			}
		}
	}

	/**
	 *@decribe 获取数据
	 **/
	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on each resume refreshes the list after returning to this screen, and runs
		// once right after onCreate.
		new Thread(new Runnable() {

			@Override
			public void run() {
				SQLiteUtil su = new SQLiteUtil(
						AddressbookGroupingActivity.this);
				List<AddressGroup> grouplist = su.getGroups();
				su.closeBd();
				Log.d(TAG, "分组数据:" + grouplist.size());
				Message msg = new Message();
				msg.what = 1;
				msg.obj = grouplist;
				handler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 *@decribe 监听
	 **/
	@Override
	public void onClick(View arg0) {
		super.onClick(arg0);
		switch (arg0.getId()) {
		case R.id.finish_btn:
			// Type 0 is pick-only: no server or database write, just return the choice.
			if (type == 0) {
				Message msg = new Message();
				msg.what = 6;
				handler.sendMessage(msg);
			} else {
				// Names, not ids, decide whether anything changed; TextUtils.equals also treats
				// two nulls as equal.
				if(TextUtils.equals(oldGname, gName)){
					Message msg = new Message();
					msg.what = 5;
					handler.sendMessage(msg);
				}else{
					// With no group chosen nothing happens: no dialog and no message.
					if (groupid > 0) {
						pd.show();
						new Thread(updateGrouping) .start();
					}
				}
			}

			break;
		}
	}

	/**
	 * Runs on a worker thread. msg.what starts at 4, so a null response, a JSON error or a false
	 * "result" all report failure; only header.result true switches it to 3.
	 */
	Runnable updateGrouping = new Runnable() {
		@Override
		public void run() {
			HttpUtil http = new HttpUtil();
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("abg", groupid + ""));
			params.add(new BasicNameValuePair("puserid", id + ""));
			String result = http.createGet("cd/addressbook/updateAB", params);
			Message msg = new Message();
			msg.what = 4;
			if (result != null) {
				try {
					JSONObject header = new JSONObject(result)
							.getJSONObject("header");
					boolean reg = header.getBoolean("result");
					Log.d(TAG, "移至分组:" + result);
					if (reg) {
						msg.what = 3;
					} else {
						String reson = header.getString("reason");
						msg.obj = reson;
					}
				} catch (Exception e) {
					Log.e(TAG, "json 解析异常", e);
				}
			}
			handler.sendMessage(msg);
		}
	};

	/**
	 *@decribe Sqlit更新
	 **/
	private void updateGroup() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				SQLiteUtil su = new SQLiteUtil(
						AddressbookGroupingActivity.this);
				// The local row is updated only after the server accepted the move.
				boolean reg = su.updateAaddressBookById(id, groupid);
				su.closeBd();
				Log.d(TAG, "是否成功!" + reg);
				Message msg = new Message();
				msg.what = 6;
				msg.obj = reg;
				handler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 *@decribe 返回分组
	 **/
	private void result() {
		if (groupid == 0) {
			Toast.makeText(this, "请先选择分组", Toast.LENGTH_SHORT).show();
		} else {
			// The launching intent is reused, so its original extras come back along with "data"
			// (group id) and "data_2" (group name).
			Intent in = getIntent();
			in.putExtra("data", groupid);
			in.putExtra("data_2", gName);
			setResult(Activity.RESULT_OK, in);
		}
	}
}
