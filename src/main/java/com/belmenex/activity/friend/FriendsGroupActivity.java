/*
 * Lets the user accept a friend request into a chosen group, with an optional remark. On creation
 * it reads the other party's id from the launching intent and, on a worker thread, takes the first
 * locally stored group as the default. Tapping the group row opens a picker whose result replaces
 * the chosen group. The finish button posts the acceptance to the server in the background. All
 * results come back to the UI thread through a handler as numbered messages, and a success also
 * updates the local record.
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

public class FriendsGroupActivity extends BackActivity {
	private TextView friends_groupname; 
	private EditText friends_remark;
	private myHander my_hander;
	
	
	private String TAG = "FriendsGroupActivity";
	/**
	 * Read from the "id" extra (0 if absent); it is sent as the "timestamp" parameter and is the
	 * local row key that updateSql marks.
	 */
	private long pid; 
	/**
	 * 0 means no group chosen yet; the finish button refuses to submit until this is positive.
	 */
	private long groupid =0;
	private ProgressDialog pg; 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.friends_group_layout);
		super.setBack();
		initView();
		accpentData();
		// 默认第一个分组, 只在创建时: 从分组页选回的分组不再被覆盖
		initData();
	}
	
	 
	
	private void initView(){
		my_hander = new myHander(this);
		pg = DialogView.init(this,"添加中...");
		super.setHeadTitle(R.string.friends_title); 
		friends_groupname = (TextView)findViewById(R.id.friends_groupname);
		friends_remark = (EditText)findViewById(R.id.friends_remark);
		
		LinearLayout choose_friend_group = (LinearLayout)this.findViewById(R.id.choose_friend_group);
		choose_friend_group.setOnClickListener(this);
	}
	//接收对方id
	private void accpentData(){
		Intent intent = getIntent();
		pid = intent.getLongExtra("id", 0);
	}
	
	
	public void onClick(View arg0) {
		super.onClick(arg0);
		switch (arg0.getId()) {
		case R.id.finish_btn:
			// Example: with the group list empty and nothing picked, groupid stays 0, so only the
			// toast appears and no request is sent.
			if(groupid >0){
				pg.show();
				new Thread(addFriends).start();
			}else{
				Toast.makeText(this, "请选择分组", Toast.LENGTH_SHORT).show();
			}
			break;
			//选择分组
		case R.id.choose_friend_group:
			// Passes the current id and label so the picker can show the present choice; its
			// answer arrives in onActivityResult under request code 101.
			Intent in =new Intent();
			in.putExtra("type", 0);
			in.putExtra("groupid", groupid);
			in.putExtra("data", friends_groupname.getText().toString());
			in.setClass(this, AddressbookGroupingActivity.class);
			startActivityForResult(in, 101);
			break;
		default:
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The picker returns the group id in "data" and its label in "data_2"; a cancel leaves the
		// earlier choice untouched.
		if(requestCode==101 && resultCode==RESULT_OK){
			groupid = data.getLongExtra("data", 0);
			String grouping = data.getStringExtra("data_2");
			friends_groupname.setText(grouping);
		}
	}
	
	
	/**
	 * Called only after the server confirms, sets status 9 on the local row for pid on a worker
	 * thread, while the activity is already finishing.
	 */
	private void updateSql(){
		new Thread(new Runnable() {
			public void run() {
				SQLiteUtil su = new SQLiteUtil(FriendsGroupActivity.this);
				su.updateIsaggree(pid, 9);
				su.closeBd();
			}
		}).start();
	}
	
	
	
	protected void onResume() {
		super.onResume();
	}
	

	/**
	 * Runs once at creation and takes the first stored group as the default, sent to the UI as
	 * message 3; an empty group list leaves groupid and the label unchanged.
	 */
	private void initData(){
		new Thread(new Runnable() {
			public void run() {
				SQLiteUtil su = new SQLiteUtil(FriendsGroupActivity.this);
				List<AddressGroup> grouplist = su.getGroups();
				su.closeBd();
				Log.d(TAG, "分组数据:"+grouplist.size());
				if(grouplist.size()>0){
					AddressGroup ag = grouplist.get(0);
					groupid = ag.getGroupid();
					Message msg = new Message();
					msg.what=3;
					msg.obj = ag.getGroupname();
					my_hander.sendMessage(msg);
				}
			}
		}).start();
	}
	
	/**
	 * The message starts as failure (what 2, generic text), so a null response or unparsable JSON
	 * still reports failure. A header result of true switches it to 1; false replaces the text
	 * with the server's reason.
	 */
	Runnable addFriends = new Runnable() {
		public void run() {
			try {
				HttpUtil httpclient = new HttpUtil();
				String remark = friends_remark.getText().toString();
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("timestamp", pid+""));
				params.add(new BasicNameValuePair("abg", groupid+""));
				params.add(new BasicNameValuePair("remark", remark+""));
				String result = httpclient.createPost("cd/addressbook/friend/agree", params);
				Log.d(TAG, " 同意添加好友:"+result);
				Message msg = new Message();
				msg.what = 2;
				msg.obj = "添加失败";
				if(result!=null){
					try {
						JSONObject header = new JSONObject(result).getJSONObject("header");
						boolean reg = header.getBoolean("result");
						if(reg){
							msg.what = 1;
						}else{
							String reson = header.getString("reason");
							msg.obj =reson;
						}
					} catch (Exception e) {
						Log.e(TAG, "json 解析异常", e);
					}
				}
				my_hander.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}};
	/**
	 * Holds the activity weakly, so messages arriving after it is collected are dropped. Codes: 1
	 * accepted, 2 failed with text, 3 default group label.
	 */
	private static class myHander extends Handler{
		 WeakReference<Activity> referenceactivity;
		myHander(Activity activity){
			referenceactivity = new WeakReference<Activity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			FriendsGroupActivity activity =(FriendsGroupActivity)referenceactivity.get();
			if(activity!=null){
				switch (msg.what) {
				case 1:
					try {
						// The dialog is hidden before finishing; the toast uses the finishing
						// activity as its context.
						activity.pg.hide();
						activity.updateSql();
						activity.finish();
						Toast.makeText(activity, "添加好友成功 ", Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 2:
					activity.pg.hide();
					if(msg.obj instanceof String){
						String reson = (String)msg.obj;
						Toast.makeText(activity, reson, Toast.LENGTH_SHORT).show();
					}
					break;
				case 3:
					// Only sets the label; groupid was already assigned on the worker thread in
					// initData.
					if(msg.obj instanceof String){
						String gn = (String)msg.obj;
						activity.friends_groupname.setText(gn);
					}
					break;
				default:
					break;
				}
			}
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Dismissing here and again in onDestroy keeps the dialog's window from outliving the
		// activity.
		if(pg!=null){
			pg.dismiss();
		}
	}



	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(pg!=null){
			pg.dismiss();
		}
	}
	
	
}
