/*
 * Runs as a started, unbound Android service that turns each incoming intent action into a
 * background task on a shared cached thread pool. onCreate builds the pool before any
 * onStartCommand call. onStartCommand reads the extras for the action and hands a new task to the
 * pool. onDestroy interrupts running tasks and drops the pool, so nothing survives the service
 * instance.
 */
package com.belmenex.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.belmenex.service.task.ActivityShowTask;
import com.belmenex.service.task.ActivityUpdateTask;
import com.belmenex.service.task.AddressBookSearch;
import com.belmenex.service.task.AddressBookUpdate;
import com.belmenex.service.task.CreateGroup;
import com.belmenex.service.task.DownLoad;
import com.belmenex.service.task.FCCommentTask;
import com.belmenex.service.task.FCPageTask;
import com.belmenex.service.task.FriendsCricleTask;
import com.belmenex.service.task.GroupsUpdate;
import com.belmenex.service.task.LoadSingleGroup;
import com.belmenex.service.task.MessageTask;
import com.belmenex.service.task.MyActivityShowTask;
import com.belmenex.service.task.OtherPullTask;
import com.belmenex.service.task.ShowAblumTask;
import com.belmenex.service.task.ShowCommentTask;
import com.belmenex.service.task.ShowTask;
import com.belmenex.service.task.UpdateLikeTask;
import com.belmenex.service.task.UpdateUserInfoTask;
import com.belmenex.service.task.UpdateUserTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ReceiverService extends Service {
	/**
	 * Static, so the whole class shares it; it is created in onCreate and set to null in
	 * onDestroy, and a recreated service gets a fresh pool.
	 */
	private static ExecutorService threadPool;
	private static final String TAG = "children-ReceiverService";

	@Override
	public void onCreate() {
		// 创建一个线程池，该线程池可以重用已有的线程
		threadPool = Executors.newCachedThreadPool();
		Log.i(TAG, "RecieceSercie Created");

	}

	/**
	 * Dispatches on the intent action. Absent extras fall back to 0 for numbers and null for
	 * strings, so a missing id is passed on as 0. Each task extends Thread but is given to execute
	 * as a Runnable, so its run method executes on a pool thread and start is never called.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Guards against the null intent that a sticky restart can deliver.
		if (intent != null) {
			String action = intent.getAction();
			Log.i(TAG, "action = " + action);
			// The download check stands apart from the else-if chain below; a download intent
			// still passes through that chain but matches none of its actions.
			if ("com.belmenex.intent.ACTION_DOWNLOAD".equals(action)) {
				// 下载附件
				long fid = intent.getLongExtra("fid", 0);
				int requestID = intent.getIntExtra("requestID", 0);
				threadPool.execute(new DownLoad(this, fid, requestID));
			}
			if ("com.belmenex.intent.ACTION_ADDRESSBOOK_UPDATE".equals(action)) {
				threadPool.execute(new AddressBookUpdate(this));
			} else if ("com.belmenex.intent.ACTION_GROUPS_UPDATE".equals(action)) {
				threadPool.execute(new GroupsUpdate(this));
			} else if ("com.belmenex.intent.ACTION_ADB_SEARCH".equals(action)) {
				String abs = intent.getStringExtra("ABS");
				long stype = intent.getLongExtra("stype", 0);
				threadPool.execute(new AddressBookSearch(this, abs, stype));
			} else if ("com.belmenex.intent.ACTION_GROUPS_ADD".equals(action)) {
				String name = intent.getStringExtra("name");
				String pro = intent.getStringExtra("pro");
				String path = intent.getStringExtra("path");
				threadPool.execute(new CreateGroup(this, name, pro, path));
			} else if ("com.belmenex.intent.ACTION_GROUPS_LOADSINGLE".equals(action)) {
				long gid = intent.getLongExtra("id", 0);
				int type = intent.getIntExtra("type", 0);
				threadPool.execute(new LoadSingleGroup(this, gid, type));
			} else if ("com.belmenex.intent.ACTION_NEWMESSAGE".equals(action)) {
				// For the message and friends-circle actions the task type comes in data rather
				// than type, and the user id comes in data_2.
				int type = intent.getIntExtra("data", 0);
				threadPool.execute(new MessageTask(this, type));
			} else if ("com.belmenex.intent.ACTION_FRIENDSCRICLE".equals(action)) {
				int type = intent.getIntExtra("data", 0);
				long userid = intent.getLongExtra("data_2", 0);
				threadPool.execute(new FriendsCricleTask(this, type, userid));
			} else if ("com.belmenex.intent.ACTION_SHOWALBUM_PULL".equals(action)) {
				// The extra named "type" is the task's type and "data" its start index; the same
				// key mapping is used by the pull actions below.
				int type = intent.getIntExtra("type", 0);
				int index = intent.getIntExtra("data", 0);
				threadPool.execute(new ShowAblumTask(this, type, index));
			} else if ("com.belmenex.intent.ACTION_SHOW_PULL".equals(action)) {
				int type = intent.getIntExtra("type", 0);
				// size 分割条目
				int size = intent.getIntExtra("data", 0);
				String areaName = intent.getStringExtra("data_2");
				String choose = intent.getStringExtra("attach");
				threadPool.execute(new ShowTask(this, type, size, areaName, choose));
			} else if ("com.belmenex.intent.ACTION_ACTIVITY_PULL".equals(action)) {
				int type = intent.getIntExtra("type", 0);
				int index = intent.getIntExtra("data", 0);
				threadPool.execute(new ActivityUpdateTask(this, type, index));
			} else if ("com.belmenex.intent.ACTION_ACTIVITY_SHOW_PULL".equals(action)) {
				int type = intent.getIntExtra("type", 0);
				int index = intent.getIntExtra("data", 0);
				// Unlike the other activity pulls, this one also carries the activity id in the
				// long extra data_2, and the id is passed before type and index.
				long id = intent.getLongExtra("data_2", 0);
				threadPool.execute(new ActivityShowTask(this, id, type, index));
			} else if ("com.belmenex.intent.ACTION_My_ACTIVITY_SHOW".equals(action)) {
				int type = intent.getIntExtra("type", 0);
				int index = intent.getIntExtra("data", 0);
				threadPool.execute(new MyActivityShowTask(this, type, index));
			} else if ("com.belmenex.intent.ACTION_SHOW_COMMENT".equals(action)) {
				// Theme comments read the theme id from the long extra data, while
				// ACTION_FC_COMMENT below reads it from id.
				long themeid = intent.getLongExtra("data", 0);
				threadPool.execute(new ShowCommentTask(this, themeid));
			} else if ("com.belmenex.intent.ACTION_USER_UPDATE".equals(action)) {
				// 用户更新任务
				long userid = intent.getLongExtra("id", 0);
				threadPool.execute(new UpdateUserTask(this, userid));
			} else if ("com.belmenex.intent.ACTION_LIKE_UPDATE".equals(action)) {
				threadPool.execute(new UpdateLikeTask(this));
			} else if ("com.belmenex.intent.ACTION_OTHER_PULL".equals(action)) {
				int type = intent.getIntExtra("data", 0);
				threadPool.execute(new OtherPullTask(this, type));
			} else if ("com.belmenex.intent.ACTION_USERINFO_UPDATE".equals(action)) {
				int type = intent.getIntExtra("data", 0);
				long userid = intent.getLongExtra("id", 0);
				threadPool.execute(new UpdateUserInfoTask(this, type, userid));
			} else if ("com.belmenex.intent.ACTION_FCPAGE".equals(action)) {
				// 友圈分页
				int type = intent.getIntExtra("type", 0);
				// Here the start index comes in "size", and FCPageTask takes userid before type
				// and index.
				int index = intent.getIntExtra("size", 0);
				long userid = intent.getLongExtra("id", 0);
				threadPool.execute(new FCPageTask(this, userid, type, index));

			} else if ("com.belmenex.intent.ACTION_FC_COMMENT".equals(action)) {
				long themeid = intent.getLongExtra("id", 0);
				threadPool.execute(new FCCommentTask(this, themeid));
			}
		}
		// START_STICKY asks the system to recreate the service if its process is killed, and it
		// delivers a null intent when no command is pending.
		return Service.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients can only start this service, not bind to it.
		return null;
	}

	@Override
	public void onDestroy() {
		// 关闭所有线程
		threadPool.shutdownNow();
		// Cleared after shutdownNow, which interrupts running tasks and drops queued ones; only
		// the next onCreate builds a new pool.
		threadPool = null;
		Log.i(TAG, "ReceiverService Destroy");
	}

}
