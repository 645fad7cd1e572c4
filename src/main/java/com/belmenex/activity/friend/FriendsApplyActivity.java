/*
 * Lists stored friend-request entries, read with getFriends(9) on a worker thread at every resume.
 * Creation also updates the read count for the "id" extra. Tapping an entry opens HomepageAcivity
 * for that person. A long press offers a single delete, and the right title button asks for
 * confirmation and then clears all entries. Database work runs on plain threads and reports back
 * through My_Handler: code 1 list loaded, 2 clear-all result, 3 single-delete result.
 */
package com.belmenex.activity.friend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.belmenex.activity.BackActivity;
import com.belmenex.activity.HomepageAcivity;
import com.belmenex.adapter.FriendsAdapter;
import com.belmenex.bean.Friends;
import com.belmenex.db.SQLiteUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.welrevel.jnwn.liuyihui.R;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

/**
 *@describe 好友申请
**/
public class FriendsApplyActivity extends BackActivity{
	private ListView friends_listView;
	private FriendsAdapter friendapapter;
	private My_Handler handler;
	private String TAG="FriendsApplyActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		setContentView(R.layout.friend_apply_list_layout);
		super.setBack();
		initView();
		accpectData();
	}

	private void initView(){
		super.setHeadTitle(R.string.friends_title);
		super.setRightTitle(R.string.friends_clreatitle);
		handler=new My_Handler(this);
		friendapapter=new FriendsAdapter(this);
		friends_listView=(ListView)findViewById(R.id.friends_listview);
		friends_listView.setAdapter(friendapapter);
		friends_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long arg3) {
				Friends gm=(Friends)friendapapter.getItem(position);
				Intent in=new Intent();
				in.putExtra("id", gm.getP_id());
				in.putExtra("name", gm.getP_name());
				in.putExtra("face", gm.getFace());
				in.setClass(FriendsApplyActivity.this, HomepageAcivity.class);
				startActivity(in);
			}
		});
		// Universal Image Loader pauses loading while the list scrolls and while it flings (both
		// flags true), then resumes when it stops.
		friends_listView
		.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), true, true));
		
		ItemOnLongClick();	
	}
	
	private void ItemOnLongClick(){
		friends_listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			
			@Override
			public void onCreateContextMenu(ContextMenu menu, View arg1,
					ContextMenu.ContextMenuInfo arg2) {
				// Item id 1 is the one onContextItemSelected handles.
				menu.add(0, 1, 0, R.string.menu_item_d);
			}
		});
	
	}
	
	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The cast holds because the menu is created for list rows, which supply
		// AdapterContextMenuInfo.
		AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch(item.getItemId()){
		case 1:
			final int position=info.position;
			final Friends gm=(Friends)friendapapter.getItem(position);
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					SQLiteUtil su=new SQLiteUtil(FriendsApplyActivity.this);
					boolean reg=su.deleteFriends(gm.getId(),9);
					su.closeBd();
					Message msg=new Message();
					msg.what=3;
					msg.obj=reg;
					// The row index travels in arg1 so the handler can remove the same row when
					// the delete succeeds.
					msg.arg1=position;
					handler.sendMessage(msg);
				}
			}).start();
			break;
			
		}
		// The super result is returned even after the delete has been started.
		return super.onContextItemSelected(item);
	}

	/**
	 *@decribe 接收传送过来的值
	 **/
	private void accpectData(){
		final long pid=getIntent().getLongExtra("id", 0);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				SQLiteUtil su=new SQLiteUtil(FriendsApplyActivity.this);
				// Called with the "id" extra, 0, and the current time in milliseconds.
				su.updateReadCount(pid, 0, new Date().getTime());
				su.closeBd();
			}
		}).start();
	}
	
	/**
	 *@decribe 初始化数据
	 **/
	private void initData(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				SQLiteUtil su=new SQLiteUtil(FriendsApplyActivity.this);
				// The same 9 is passed to the single and clear-all deletes.
				List<Friends> li=su.getFriends(9);
				su.closeBd();
				Message msg=new Message();
				msg.what=1;
				msg.obj=li;
				handler.sendMessage(msg);
			}
		}).start();
	}
	
	
	@Override
	public void onClick(View arg0) {
		super.onClick(arg0);
		switch(arg0.getId()){
		case R.id.finish_btn:
			AlertDialog.Builder but=new AlertDialog.Builder(this);
			// Not cancelable, so the dialog closes only through a button; the neutral button does
			// nothing else.
			but.setMessage("确定要清空吗?").setCancelable(false)
					.setNeutralButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									
								}
							})
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									new Thread(new Runnable() {
										
										@Override
										public void run() {
											SQLiteUtil su=new SQLiteUtil(FriendsApplyActivity.this);
											// The clear-all path passes 0L where the single delete
											// passes an entry's id.
											boolean reg=su.deleteFriends(0L,9);
											su.closeBd();
											Message msg=new Message();
											msg.what=2;
											msg.obj=reg;
											handler.sendMessage(msg);
										}
									}).start();
								}
							});
			but.show();
			break;
		}
	}
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume 重新启动");
		// Loading here, not in onCreate, refreshes the list each time the user comes back, for
		// example from HomepageAcivity.
		initData();
	}

	/**
	 * Static, holding the activity only weakly, so pending messages do not keep a closed activity
	 * alive; if it is gone, results are dropped.
	 */
	private static class My_Handler extends Handler{
		WeakReference<Activity> weakActivity;
		My_Handler(Activity weakActivity){
			this.weakActivity = new WeakReference<Activity>(weakActivity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			final FriendsApplyActivity activity = (FriendsApplyActivity) weakActivity.get();
             if (activity != null){ 
            	 switch(msg.what){
            	 case 1:
            		 // msg.obj is checked against List before the unchecked cast; any other object
            		 // leaves the adapter unchanged.
            		 if(msg.obj instanceof List){
            			 @SuppressWarnings("unchecked")
						List<Friends> flist=(List<Friends>)msg.obj;
            			 activity.friendapapter.setAdapter(flist);
            		 }
            		 break;
        		 case 2:
        			 // msg.obj carries the boxed Boolean from the worker thread and is unboxed
        			 // here.
        			 boolean reg=(Boolean)msg.obj;
        			 if(reg){
        				 activity.friendapapter.removeAll();
        				 Toast.makeText(activity, "清空列表成功", Toast.LENGTH_SHORT).show();
        			 }else{
        				 Toast.makeText(activity, "清空列表失败", Toast.LENGTH_SHORT).show();
        			 }
        			 break;
        		 case 3:
        			 boolean deleted=(Boolean)msg.obj;
        			 int postion=msg.arg1;
        			 if(deleted){
        				 // The adapter drops the row at the index captured when the menu was used.
        				 activity.friendapapter.remove(postion);
        				 Toast.makeText(activity, "删除成功", Toast.LENGTH_SHORT).show();
        			 }else{
        				 Toast.makeText(activity, "删除失败", Toast.LENGTH_SHORT).show();
        			 }
        			 break;
            		 }
             }
		}
	}
	
}
