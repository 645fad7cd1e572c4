/*
 * Shows the user's groups in a list and keeps it current from broadcasts received while the screen
 * is started. Update-complete reloads the adapter data, update-failure shows a toast, and
 * download-complete is routed through GroupsHandler to redraw rows. The finish_btn click opens
 * CreateGroupActivity for a result, and the list reloads only if that screen returns RESULT_OK.
 * Tapping a row opens GroupDetailActivity for that group.
 */
package com.belmenex.addressbook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belmenex.activity.BackActivity;
import com.belmenex.addressbook.component.GroupsListAdapter;
import com.welrevel.jnwn.liuyihui.R;

public class GroupActivity extends BackActivity implements View.OnClickListener ,AdapterView.OnItemClickListener{
	private GroupsListAdapter adapter;
	private Handler handler;
	private GroupsUpdateReceiver receiver;
	/**
	 * Request code for CreateGroupActivity, checked again in onActivityResult.
	 */
	public static final int RC = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		setContentView(R.layout.activity_groups);
		setBack();
		setHeadTitle(R.string.adb_group);
		setRightTitle("创建群");
		ListView listView = (ListView)findViewById(R.id.groups_list);
		
		RelativeLayout head = (RelativeLayout)findViewById(R.id.group_head);
		TextView tv = (TextView)findViewById(R.id.group_tv1);
		LinearLayout full = (LinearLayout)findViewById(R.id.group_full);
		
		
		
		// Both views are detached from their layout first, because a view that still has a parent
		// cannot be added to the list as a header.
		full.removeView(head);
		full.removeView(tv);
		
		// List headers need AbsListView.LayoutParams; tv gets a fixed height from
		// adb_groups_mark_h.
		head.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		tv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.adb_groups_mark_h)));
		
		// Passing false makes the headers unselectable, and the two headers shift every adapter
		// row's list position by two.
		listView.addHeaderView(head, null, false);
		listView.addHeaderView(tv, null, false);
		
		adapter = new GroupsListAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		handler = new GroupsHandler(this);
	}
	
	public Handler getHanlder(){
		return handler;
	}
	
	public GroupsListAdapter getAdapter(){
		return adapter;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The null check avoids registering twice, and onStop resets the field so the next onStart
		// registers again.
		if(receiver == null){
			receiver = new GroupsUpdateReceiver(this);
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.belmenex.intent.ACTION_GROUPS_UPDATE_COMPLETE");
			filter.addAction("com.belmenex.intent.ACTION_GROUPS_UPDATE_FAILURE");
			filter.addAction("com.belmenex.intent.ACTION_DOWNLOAD_COMPLETE");
			registerReceiver(receiver, filter);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(receiver != null){
			unregisterReceiver(receiver);
			receiver = null;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == RC && resultCode == RESULT_OK){
			adapter.reloadData();
		}
	}
	
	public static class GroupsHandler extends Handler{
		public static final int WHAT_GROUP_UPDATE = 1;	
		public static final int WHAT_IMAGE_DOWN = 2;	
		private GroupActivity activity;
		
		public GroupsHandler(GroupActivity activity){
			this.activity = activity;
		}
		
		/**
		 * Both codes only redraw rows from the adapter's current data; neither reloads it.
		 */
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_GROUP_UPDATE:
			case WHAT_IMAGE_DOWN:
				activity.getAdapter().notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	}
	
	static class GroupsUpdateReceiver extends BroadcastReceiver{
		private GroupActivity activity ;
		
		public GroupsUpdateReceiver(GroupActivity activity){
			this.activity = activity;
		}
		
		public void onReceive(Context context, Intent intent) {
			// Drops broadcasts that arrive after the activity has started finishing.
			if(activity == null || activity.isFinishing()) return ;
			String action = intent.getAction();
			Log.d("child-Groups-Receiver", "action = " +action);
			if("com.belmenex.intent.ACTION_GROUPS_UPDATE_COMPLETE".equals(action)){
				activity.getAdapter().reloadData();
			}else if("com.belmenex.intent.ACTION_GROUPS_UPDATE_FAILURE".equals(action)){
				Toast.makeText(activity, "群组更新失败", Toast.LENGTH_SHORT).show();
			}else if("com.belmenex.intent.ACTION_DOWNLOAD_COMPLETE".equals(action)){
				// Goes through the handler so the redraw runs on the handler's looper.
				activity.getHanlder().sendEmptyMessage(GroupsHandler.WHAT_IMAGE_DOWN);
			}
		}
		
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		switch(id){
		case R.id.finish_btn:
			Intent intent = new Intent(this, CreateGroupActivity.class);
			startActivityForResult(intent, RC);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		Intent intent = new Intent(this, GroupDetailActivity.class);
		// The row id is passed instead of the position, since the position also counts the two
		// header rows.
		intent.putExtra("id", id);
		intent.putExtra("type", 1);
		startActivity(intent);
		
	}

}
