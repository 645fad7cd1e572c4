/*
 * Lets the user pick friends from an expandable list and invite them to the group whose id arrives
 * in the "groupid" intent extra. Tapping finish_btn reads the selected ids from
 * FriendsSelectAdapter and asks for confirmation. On confirmation, a progress dialog is shown and
 * a worker thread posts the ids and group id to "cd/group/invite/". The outcome returns to the
 * main thread through FSHandler, which either closes the screen on success or hides the progress
 * and shows the server's reason. FSHandler holds this activity and reads its pd field directly, so
 * both belong to the same instance.
 */
package com.belmenex.addressbook;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.belmenex.activity.BackActivity;
import com.belmenex.addressbook.component.FriendsSelectAdapter;
import com.belmenex.http.HttpUtil;
import com.belmenex.view.DialogView;
import com.welrevel.jnwn.liuyihui.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 选择好友界面
 *
 */
public class FriendsSelectActivity extends BackActivity implements ExpandableListView .OnChildClickListener{
	private static final String tag = "child-FSA";
	
	private FriendsSelectAdapter adapter;
	private ProgressDialog pd;
	private Handler handler;
	/**
	 * Confirmation dialog, built on the first valid finish_btn click and then re-shown on later
	 * clicks rather than rebuilt.
	 */
	private AlertDialog but = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		setContentView(R.layout.activity_friendsselect);
		setBack();
		initView();
	}
	
	private void initView(){
		setHeadTitle("选择好友");
		setRightTitle("确定");
		pd =  DialogView.init( this, "邀请中...");
		setRightTitle(R.string.finish);
		ExpandableListView elv = (ExpandableListView) findViewById(R.id.friendsSelectELV);
		elv.setGroupIndicator(null);
		handler = new FSHandler(this);
		adapter = new FriendsSelectAdapter(this);
		elv.setAdapter(adapter);
		elv.setOnChildClickListener(this);
	}
	@Override
	protected void onStart() {
		super.onStart();
		// A missing extra reads as 0, so an absent or non-positive group id closes the screen
		// before any invite can be sent.
		long gid = getIntent().getLongExtra("groupid", 0);
		if(gid <= 0) { 
			Toast.makeText(this, "群组异常退出1", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	
	public Handler getHandler(){
		return handler;
	}
	
	public FriendsSelectAdapter getAdapter(){ return adapter;}
	
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		Log.d(tag, "onChildClick");
		// Only logs; returning false leaves the click unconsumed.
		return false;
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.finish_btn:
			final long gid = getIntent().getLongExtra("groupid", 0);
			String ids =adapter.getChoose(); 
			// A null or empty selection shows a prompt and never opens the confirmation dialog.
			if(ids == null || ids.length() == 0){
				Toast.makeText(this, "请选择邀请的好友", Toast.LENGTH_SHORT).show();
				break;
			}
			if(but != null){
				but.show();
				break;
			}
			but = new AlertDialog.Builder(this)
			.setMessage("确定要邀请参加群吗?")
			.setCancelable(true)
			.setNeutralButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) { }})
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					pd.show();
					// The ids are read again here because the cached dialog may be confirmed long
					// after it was built, so the current selection is what gets sent.
					String ids =adapter.getChoose();
					sendRquest(ids, gid);
				}
			})
			.show();
			break;
		default:
			break;
		}
	}
	
	private void sendRquest(final String ids, final long groupid){
		// The HTTP post runs on its own thread, off the main thread, and hands its result back
		// only through handler.
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpUtil httpclient = new HttpUtil();
					List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("userids", ids));
					params.add(new BasicNameValuePair("groupid", Long.toString(groupid)));
					String result = httpclient.createPost("cd/group/invite/", params);
					Message msg = new Message();
					Log.d(tag, "发送邀请:"+result);
					// 3 is the failure code by default. A reply {"header":{"result":true}} turns
					// it into 2. A reply {"header":{"result":false,"reason":"x"}} keeps 3 and
					// attaches "x". A null reply or unparsable JSON keeps 3 with no text, so the
					// user sees no toast and the progress dialog is simply hidden.
					msg.what = 3; 
					if(result!=null){
						try {
							JSONObject json = new JSONObject(result);
							json = json.getJSONObject("header");
							boolean isSuccess = json.getBoolean("result");
							if(isSuccess)
								msg.what = 2;
							else{
								String reson = json.getString("reason");
								msg.obj = reson;
							}
						} catch (Exception e) { Log.e(tag, "发送邀请http", e);}
					}
					handler.sendMessage(msg);
				} catch (Exception e) { e.printStackTrace(); }
			}
		});
		th.start();
	}
	
	/**
	 * Runs on the main thread. 1 refreshes the list, 2 closes the screen after a successful
	 * invite, and 3 reports a failed invite.
	 */
	public static class FSHandler extends Handler{
		public static final int WHAT_FRIENDS_FLAUSH = 1;
		private FriendsSelectActivity activity ;
		
		public FSHandler(FriendsSelectActivity activity){
			this.activity = activity;
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_FRIENDS_FLAUSH:
				activity.getAdapter().notifyDataSetChanged();
				break;
			case 2:
				activity.pd.hide();
				activity.finish();
				break;
			case 3:
				// The toast appears only when the worker attached a reason string.
				if(msg.obj instanceof String){
					String reson = (String)msg.obj;
					Toast.makeText(activity, reson, Toast.LENGTH_SHORT).show();
				}
				activity.pd.hide();
			default:
				break;
			}
		}
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Closes both dialogs when the screen stops, so neither stays attached to an activity that
		// is no longer visible.
		if(pd!=null)
			pd.dismiss();
		if(but!=null)
			but.dismiss();
			
	}
	

}
