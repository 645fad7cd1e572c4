/*
 * Shows the locally stored group invitations (friend rows of type 11) and lets the user accept,
 * open, delete or clear them. Each database or network call runs on its own thread and reports
 * back through a weakly held handler with numbered messages. Accepting posts to the server; on
 * success the local row is marked with status 11 and the list is queried again. The list is loaded
 * on every resume, and creation also updates the read record for the id passed in the intent.
 */
package com.belmenex.activity.friend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import com.belmenex.adapter.GroupInviteAdapter;
import com.belmenex.addressbook.GroupDetailActivity;
import com.belmenex.bean.Friends;
import com.belmenex.db.SQLiteUtil;
import com.belmenex.http.HttpUtil;
import com.belmenex.view.DialogView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.welrevel.jnwn.liuyihui.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class GroupInviteActivity extends BackActivity implements GroupInviteAdapter.onGroupInviteListener {
	private ListView friends_listView;
	private GroupInviteAdapter friendapapter;
	private My_Handler handler;
	private ProgressDialog pg; 
	private String TAG = "FriendsApplyActivity";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		setContentView(R.layout.friend_apply_list_layout);
		super.setBack();
		initView();
		// 接收
		accpectData();
	}

	private void initView() {
		super.setHeadTitle(R.string.friends_group_title);
		super.setRightTitle(R.string.friends_clreatitle);
		// The loading view stays up until message 1 or 7 calls hideLoading.
		super.showLoading();
		pg = DialogView.init(this, "操作中...");
		handler = new My_Handler(this);
		friendapapter = new GroupInviteAdapter(this);
		friendapapter.setListener(this);
		friends_listView = (ListView) findViewById(R.id.friends_listview);
		friends_listView.setAdapter(friendapapter);
		friends_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Opens the detail screen for the tapped row, keyed by its p_id rather than its
				// local id.
				Friends gm = (Friends) friendapapter.getItem(position);
				Intent in = new Intent();
				in.putExtra("id", gm.getP_id());
				in.putExtra("type", 0);
				in.setClass(GroupInviteActivity.this, GroupDetailActivity.class);
				startActivity(in);
			}
		});
		friends_listView.setOnScrollListener(new PauseOnScrollListener(
				ImageLoader.getInstance(), true, true));
	
		ItemOnLongClick();
	}
	//删除
	private void ItemOnLongClick() {
		friends_listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
					public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
						// Item id 1 here is the id matched in onContextItemSelected.
						menu.add(0, 1, 0, R.string.menu_item_d);
					}
		});
	}
	//处理上下文事件
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case 1:
			// The position is captured before the thread starts and returned in arg1, so the
			// handler removes that index only if the database delete succeeded.
			final int position = menuInfo.position;
			final Friends gm = (Friends) friendapapter.getItem(position);
			new Thread(new Runnable() {
				public void run() {
					SQLiteUtil su = new SQLiteUtil(GroupInviteActivity.this);
					boolean reg = su.deleteFriends(gm.getId(), 11);
					su.closeBd();
					Message msg = new Message();
					msg.what = 3;
					msg.obj = reg;
					msg.arg1 = position;
					handler.sendMessage(msg);
					
				}
			}).start();
			break;
		default:
			break;
		}
		// Both the handled and unhandled cases fall through to the superclass result.
		return super.onContextItemSelected(item);
	}

	// 接受传递数据
	private void accpectData() {
		Intent in = getIntent();
		// The "id" extra defaults to 0; the read record for it is updated with 0 and the current
		// time in milliseconds.
		final long pid = in.getLongExtra("id", 0);
		new Thread(new Runnable() {
			public void run() {
				SQLiteUtil su = new SQLiteUtil(GroupInviteActivity.this);
				su.updateReadCount(pid, 0, new Date().getTime());
				su.closeBd();
			}
		}).start();
	}

	/**
	 * Codes: 1 initial list, 2 clear result, 3 single delete result, 4 server accepted, 5 accept
	 * failed, 6 local status saved, 7 reloaded list.
	 */
	private static class My_Handler extends Handler {
		WeakReference<Activity> weakActivity;

		My_Handler(Activity weakActivity) {
			this.weakActivity = new WeakReference<Activity>(weakActivity);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			GroupInviteActivity activity = (GroupInviteActivity) weakActivity.get();
			if (activity != null) {
				switch (msg.what) {
				case 1:
					if(msg.obj instanceof List){
						List<Friends> flist = (List<Friends>) msg.obj;
						activity.friendapapter.setAdapter(flist);
					}
					activity.hideLoading();
					break;
				case 2:
					// Unboxed directly; every sender of codes 2 and 3 in this class puts a Boolean
					// here.
					boolean reg = (Boolean)msg.obj;
					if(reg){
						activity.friendapapter.removeAll();
						Toast.makeText(activity, "清空列表成功", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(activity, "清空列表失败", Toast.LENGTH_SHORT).show();
					}
					break;
				case 3:
					boolean deleted = (Boolean)msg.obj;
					int postion = msg.arg1;
					if(deleted){
						activity.friendapapter.remove(postion);
						Toast.makeText(activity, "删除成功", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(activity, "删除失败", Toast.LENGTH_SHORT).show();
					}
					break;
					//修改状态
				case 4:
					// Chains into updateSql, which in turn sends 6, which triggers reload and
					// finally 7.
					if(msg.obj instanceof Long){
						long pid =(Long)msg.obj;
						activity.updateSql(pid);
					}
					break;
					//同意错误
				case 5:
					activity.pg.hide();
					if(msg.obj instanceof String){
						String reson =(String)msg.obj;
						Toast.makeText(activity, reson, Toast.LENGTH_SHORT).show();
					}
					break;
				case 6:
					// The progress dialog shown in onGroupInvite is hidden only here or in case 5,
					// so a thrown exception before a message is sent leaves it showing.
					activity.reload();
					activity.pg.hide();
					break;
				case 7:
					if(msg.obj instanceof List){
						List<Friends> flist = (List<Friends>) msg.obj;
						activity.friendapapter.setData(flist);
					}
					activity.hideLoading();
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The finish button acts as "clear all": a non-cancelable confirmation, then deleteFriends
	 * with id 0 and type 11; on true the adapter is emptied rather than requeried.
	 */
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.finish_btn:
			AlertDialog.Builder but = new AlertDialog.Builder(this);
			but.setMessage("确定要清空吗?").setCancelable(false)
					.setNeutralButton("取消", new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
						}
					}).setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							new Thread(new Runnable() {
								public void run() {
									SQLiteUtil su = new SQLiteUtil(GroupInviteActivity.this);
									boolean reg = su.deleteFriends(0, 11);
									su.closeBd();
									Message msg = new Message();
									msg.what = 2;
									msg.obj = reg;
									handler.sendMessage(msg);
								}
							}).start();
						}
					});
			but.show();
			break;
		default:
			break;
		}
	}

	/**
	 * Requerying on every resume refreshes the list after returning from the detail screen.
	 */
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume 重新启动");
		initData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pg != null) {
			pg.dismiss();
		}
	}

	// 更新状态
	private void updateSql(final long pid) {
		new Thread(new Runnable() {
			public void run() {
				SQLiteUtil su = new SQLiteUtil(GroupInviteActivity.this);
				su.updateIsaggree(pid, 11);
				su.closeBd();
				Message msg = new Message();
				msg.what = 6;
				handler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Same query as reload; the difference is the message code, which feeds setAdapter here and
	 * setData after an accept.
	 */
	private void initData() {
		new Thread(new Runnable() {
			public void run() {
				SQLiteUtil su = new SQLiteUtil(GroupInviteActivity.this);
				List<Friends> li = su.getFriends(11);
				su.closeBd();
				Message msg = new Message();
				msg.what = 1;
				msg.obj =li;
				handler.sendMessage(msg);
			}
		}).start();
	}
	private void reload() {
		new Thread(new Runnable() {
			public void run() {
				SQLiteUtil su = new SQLiteUtil(GroupInviteActivity.this);
				List<Friends> li = su.getFriends(11);
				su.closeBd();
				Message msg = new Message();
				msg.what = 7;
				msg.obj = li;
				handler.sendMessage(msg);
			}
		}).start();
	}
	@Override
	public void onGroupInvite(Friends friends) {
		pg.show();
		final long pid = friends.getId();
		Log.d(TAG, "xxx同意按钮xxxxx"+friends.getId());
		new Thread(new Runnable() {
			public void run() {
				HttpUtil httpclient = new HttpUtil();
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("timestamp", pid + ""));
				String result = httpclient.createPost("cd/group/agree",params);
				Log.d(TAG, " 群邀请:" + result);
				Message msg = new Message();
				msg.what = 5;
				// The default is the generic failure text, so a null response or a JSON parse
				// error still ends in code 5 and hides the dialog; a false result swaps in the
				// server's reason.
				msg.obj = "同意失败 ";
				if (result != null) {
					try {
						JSONObject header = new JSONObject(result).getJSONObject("header");
						boolean reg = header.getBoolean("result");
						if (reg) {
							msg.what = 4;
							msg.obj = pid;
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
		}).start();
	}

	
	
}
