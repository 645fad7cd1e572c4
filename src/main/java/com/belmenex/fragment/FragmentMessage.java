/*
 * Shows the conversation list from local storage and keeps it current. onCreate starts
 * ReceiverService twice, once to pull new messages and once for other pulls. The receiver reloads
 * the list when a pull completes, a new message arrives or the user profile is updated. Every
 * reload reads rows through SQLiteUtil on a new thread and posts the list to my_Handler, which
 * hands it to MsgAdapter on the thread that created the handler. Tapping a row clears its unread
 * count in memory and in the database, then opens the friend-request, group-invite or chat screen
 * chosen by mtype.
 */
package com.belmenex.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belmenex.activity.MainActivity;
import com.belmenex.activity.chat.ChatMsgActivity;
import com.belmenex.activity.friend.FriendsApplyActivity;
import com.belmenex.activity.friend.GroupInviteActivity;
import com.belmenex.addressbook.AddressBookActivity;
import com.belmenex.bean.MsgBen;
import com.belmenex.db.SQLiteUtil;
import com.belmenex.intent.CIntent;
import com.belmenex.service.ReceiverService;
import com.belmenex.util.ImageCache;
import com.belmenex.util.ImageUtil;
import com.belmenex.util.JsonUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.welrevel.jnwn.liuyihui.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 消息: 最新会话列表 (本地 S_MSG), 新朋友(9) 和 群邀请(11) 也在其中
 */
public class FragmentMessage extends Fragment implements MainActivity.OnMenuListener {
	private String TAG = "FragmentMessage";
	/** S_MSG 中好友申请和群邀请汇总行的类型 */
	private static final int MTYPE_FRIENDS = 9;
	private static final int MTYPE_GROUP_INVITE = 11;
	private Activity activity;
	private ListView listView;
	private MsgAdapter adapter;
	/**
	 * Created in onCreate, before any loadData call can post to it. The class is static and holds
	 * the fragment weakly, so a pending message does not keep a destroyed fragment alive.
	 */
	private my_Handler handler;
	private MsgBroadcastReceiver receiver;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new my_Handler(this);
		// 拉取新消息和好友申请/群邀请, 完成后广播刷新列表
		pullService(CIntent.ACTION_NEWMESSAGE, 0);
		// Each pull is its own startService call. The action and the data extra tell the service
		// what to fetch.
		pullService(CIntent.ACTION_OTHER_PULL, 1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.message_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		listView = (ListView) getView().findViewById(R.id.ListView_Item);
		adapter = new MsgAdapter(activity);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openMsg((MsgBen) adapter.getItem(position));
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				deleteMenu((MsgBen) adapter.getItem(position));
				return true;
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// 只注册一次, onDestroy 中注销
		if (receiver == null) {
			receiver = new MsgBroadcastReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(CIntent.MESSAGE_ACTION);
			filter.addAction(CIntent.ACTION_NEWMESSAGE_COMPLETE);
			filter.addAction(CIntent.ACTION_OTHER_PULL_COMPLETE);
			filter.addAction(CIntent.ACTION_USER_UPDATE_COMPLETE);
			activity.registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-reads on every resume so that counts changed while another screen was open are shown.
		loadData();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			activity.unregisterReceiver(receiver);
			receiver = null;
		}
	}

	private void pullService(String action, int data) {
		Intent in = new Intent(activity, ReceiverService.class);
		in.setAction(action);
		in.putExtra("data", data);
		activity.startService(in);
	}

	/**
	 * 从本地读取会话列表
	 */
	private void loadData() {
		// The database read runs off the calling thread. The result comes back as what 1 with the
		// list in obj, which is the only message the handler acts on.
		new Thread(new Runnable() {
			@Override
			public void run() {
				SQLiteUtil su = new SQLiteUtil(activity);
				List<MsgBen> list = su.getMsg();
				// The connection is closed before posting. The list holds plain objects, so it
				// stays usable afterwards.
				su.closeBd();
				Message msg = new Message();
				msg.what = 1;
				msg.obj = list;
				handler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * 打开会话, 未读清零
	 */
	private void openMsg(MsgBen mb) {
		final long pid = mb.p_id;
		new Thread(new Runnable() {
			@Override
			public void run() {
				SQLiteUtil su = new SQLiteUtil(activity);
				su.updateReadCount(pid, 0, new Date().getTime());
				su.closeBd();
			}
		}).start();
		// Clears the badge at once instead of waiting for the background update and a reload.
		mb.count = 0;
		adapter.notifyDataSetChanged();

		Intent in = new Intent();
		in.putExtra("id", mb.p_id);
		if (mb.mtype == MTYPE_FRIENDS) {
			in.setClass(activity, FriendsApplyActivity.class);
		} else if (mb.mtype == MTYPE_GROUP_INVITE) {
			in.setClass(activity, GroupInviteActivity.class);
		} else {
			// 群聊时 p_id 和 belong 都是群id
			in.putExtra("face", mb.face);
			in.putExtra("name", mb.name);
			in.putExtra("type", mb.mtype);
			// Chat rows carry face, name, type and group id. The friend-request and group-invite
			// screens only get the id.
			in.putExtra("groupid", mb.belongid);
			in.setClass(activity, ChatMsgActivity.class);
		}
		activity.startActivity(in);
	}

	/**
	 * 长按删除会话
	 */
	private void deleteMenu(final MsgBen mb) {
		CharSequence[] items = { getString(R.string.menu_item_d) };
		AlertDialog.Builder bu = new AlertDialog.Builder(activity);
		bu.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						SQLiteUtil su = new SQLiteUtil(activity);
						su.deleteMsg(mb.p_id);
						su.closeBd();
						// Runs on the worker thread and starts another read thread. The handler
						// still delivers the result on the thread it was created on.
						loadData();
					}
				}).start();
			}
		});
		bu.show();
	}

	@Override
	public void onMenuLeft() {
		Log.d(TAG, "头部导航器左点击");
	}

	@Override
	public void onMenuRight() {
		Log.d(TAG, "头部导航器右点击");
		Intent in = new Intent();
		in.setClass(activity, AddressBookActivity.class);
		activity.startActivity(in);
	}

	@Override
	public void setHanlder(Handler handler) {
		// 标题左边显示 "六一汇"
		Message msg = new Message();
		msg.what = 1;
		handler.sendMessage(msg);
	}

	private static class my_Handler extends Handler {
		private WeakReference<Fragment> referenceFragment;

		my_Handler(Fragment fragment) {
			referenceFragment = new WeakReference<Fragment>(fragment);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			FragmentMessage fragment = (FragmentMessage) referenceFragment.get();
			// 视图还没创建时不显示, onResume 会再读一次
			if (fragment != null && fragment.adapter != null && msg.what == 1) {
				// The unchecked cast holds because what 1 is sent only by loadData, with a
				// List<MsgBen>.
				fragment.adapter.setData((List<MsgBen>) msg.obj);
			}
		}
	}

	/**
	 * 新消息, 拉取完成, 好友申请/群邀请, 用户信息更新后刷新列表
	 */
	private class MsgBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "" + intent.getAction());
			// Every listened action leads to the same full reload. The action is only logged.
			loadData();
		}
	}

	/**
	 * 会话行: 头像, 名称, 时间, 最后一条消息, 未读条数
	 */
	private static class MsgAdapter extends BaseAdapter {
		private Context context;
		/**
		 * Starts as an empty list so getCount works before the first load arrives.
		 */
		private List<MsgBen> data = new ArrayList<MsgBen>();
		private DisplayImageOptions options = ImageCache.getOptions();
		private JsonUtil jutil = new JsonUtil();

		MsgAdapter(Context context) {
			this.context = context;
		}

		void setData(List<MsgBen> data) {
			// Keeps the list passed in rather than copying it. openMsg changes its items' counts
			// in place.
			this.data = data;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// A new row inflates once and stores its views in a Holder. Recycled rows reuse the
			// Holder from the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.list_item, parent, false);
				holder = new Holder();
				holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
				holder.name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.time = (TextView) convertView.findViewById(R.id.tv_time);
				holder.msg = (TextView) convertView.findViewById(R.id.tv_msg);
				holder.count = (TextView) convertView.findViewById(R.id.tv_msgCount);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			MsgBen mb = data.get(position);
			holder.name.setText(mb.name);
			holder.time.setText(mb.time);
			// 文字显示内容, 其他类型显示 [语音] [图片] 等
			holder.msg.setText(jutil.parseJson_2(mb.ctype, mb.content));
			// A zero count hides the badge. Any positive count shows it as a number.
			if (mb.count > 0) {
				holder.count.setVisibility(View.VISIBLE);
				holder.count.setText(String.valueOf(mb.count));
			} else {
				holder.count.setVisibility(View.GONE);
			}
			ImageUtil.setFace(holder.icon, mb.face, options);
			return convertView;
		}
	}

	private static class Holder {
		ImageView icon;
		TextView name, time, msg, count;
	}
}
