package com.belmenex.addressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Collections;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.database.MatrixCursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import cn.jpush.android.api.JPushInterface;

import com.belmenex.activity.HomepageAcivity;
import com.belmenex.activity.MainActivity;
import com.belmenex.activity.MultiImageSelectorActivity;
import com.belmenex.activity.friend.GroupInviteActivity;
import com.belmenex.stub.Store;
import com.welrevel.jnwn.liuyihui.R;

/** D7-D9: my groups and creating one, a group's home page, group invitations. */
public class GroupJobsTest extends FriendsTestBase {

	/** The phone's media store, holding one picture. */
	public static class Images extends ContentProvider {
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED });
			c.addRow(new Object[] { path, 1L });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private Store.ChatGroup group(long id) {
		synchronized (backend.store) {
			return store().chatGroups.get(id);
		}
	}

	/** The owner invites the user and the user agrees, both straight at the backend. */
	private static void join(String owner, String user, long gid) throws Exception {
		post("cd/group/invite/", codecOf(owner, PWD), "userids", "" + idOf(user), "groupid", "" + gid);
		long req = 0;
		synchronized (backend.store) {
			for (Store.Request r : store().requests.values())
				if (r.type == 11 && r.to == idOf(user) && r.groupId == gid) req = r.timestamp;
		}
		post("cd/group/agree", codecOf(user, PWD), "timestamp", "" + req);
	}

	private GroupActivity openGroups(MainActivity main) {
		tap(openAddressBook(main), R.id.groupBtn);
		return waitForScreen(GroupActivity.class, 5000);
	}

	@Test
	public void d7_createGroupFromMyGroups() throws Exception {
		String a = register(uniq("阿明"), PWD);
		String gname = uniq("登山队");
		File pic = picture("peak");
		Images.path = pic.getPath();
		Robolectric.buildContentProvider(Images.class).create(MediaStore.AUTHORITY);
		GroupActivity groups = openGroups(login(a));
		tap(groups, R.id.finish_btn);
		CreateGroupActivity cg = waitForScreen(CreateGroupActivity.class, 5000);
		// 没有群名称
		tap(cg, R.id.finish_btn);
		waitToast("请填写群组名称");
		// 头像: 选图, 剪裁
		tap(cg, R.id.adb_iv_cg);
		MultiImageSelectorActivity sel = waitForScreen(MultiImageSelectorActivity.class, 5000);
		tapFirst((GridView) view(sel, R.id.grid));
		ClipPicActivity clip = waitForScreen(ClipPicActivity.class, 5000);
		tap(clip, R.id.finish_btn);
		waitForScreen(CreateGroupActivity.class, 5000);
		type(cg, R.id.adb_et_cg, gname);
		type(cg, R.id.adb_et_cgd, "周末爬山");
		tap(cg, R.id.finish_btn);
		waitToast("创建完成");
		waitForScreen(GroupActivity.class, 5000);
		rowWith((ListView) view(groups, R.id.groups_list), gname);
		Store.ChatGroup g = null;
		synchronized (backend.store) {
			for (Store.ChatGroup x : store().chatGroups.values()) if (x.name.equals(gname)) g = x;
		}
		assertEquals(idOf(a), g.owner);
		assertEquals("周末爬山", g.profile);
		assertTrue(g.face > 0);
	}

	@Test
	public void d8_groupHomePage() throws Exception {
		String nb = uniq("小白"), nc = uniq("小丛"), mine = uniq("摄影群"), other = uniq("骑行群");
		System.out.println("T1 " + System.currentTimeMillis());
		String a = register(uniq("阿明"), PWD), b = register(nb, PWD), c = register(nc, PWD);
		System.out.println("T2 " + System.currentTimeMillis());
		befriend(a, c);
		System.out.println("T3 " + System.currentTimeMillis());
		long h = createGroup(a, mine, "拍照");
		System.out.println("T4 " + System.currentTimeMillis());
		join(a, b, h);
		System.out.println("T5 " + System.currentTimeMillis());
		long g = createGroup(b, other, "骑车");
		System.out.println("T6 " + System.currentTimeMillis());
		MainActivity main = login(a);
		System.out.println("T7 " + System.currentTimeMillis());
		// 自己的群: 详情, 成员, 邀请好友
		GroupActivity groups = openGroups(main);
		System.out.println("T8 " + System.currentTimeMillis());
		tapRow((ListView) view(groups, R.id.groups_list), mine);
		System.out.println("T9 " + System.currentTimeMillis());
		GroupDetailActivity gd = waitForScreen(GroupDetailActivity.class, 5000);
		System.out.println("T10 " + System.currentTimeMillis());
		waitShows(gd, "拍照");
		System.out.println("T11 " + System.currentTimeMillis());
		assertTrue(shows(gd, "群主和管理员(1人)"));
		System.out.println("T12 " + System.currentTimeMillis());
		assertTrue(shows(gd, "群成员(1人)"));
		System.out.println("T13 " + System.currentTimeMillis());
		tap(gd, R.id.group_users);
		System.out.println("T14 " + System.currentTimeMillis());
		GroupUserListActivity ul = waitForScreen(GroupUserListActivity.class, 5000);
		System.out.println("T15 " + System.currentTimeMillis());
		tapRow((ListView) view(ul, R.id.group_user_list), nb);
		System.out.println("T16 " + System.currentTimeMillis());
		HomepageAcivity hp = waitForScreen(HomepageAcivity.class, 5000);
		System.out.println("T17 " + System.currentTimeMillis());
		assertEquals(idOf(b), hp.getIntent().getLongExtra("id", 0));
		System.out.println("T18 " + System.currentTimeMillis());
		tap(hp, R.id.btn_back);
		System.out.println("T19 " + System.currentTimeMillis());
		tap(waitForScreen(GroupUserListActivity.class, 5000), R.id.btn_back);
		System.out.println("T20 " + System.currentTimeMillis());
		tap(waitForScreen(GroupDetailActivity.class, 5000), R.id.finish_btn);
		System.out.println("T21 " + System.currentTimeMillis());
		tapDialogItem(0);
		System.out.println("T22 " + System.currentTimeMillis());
		FriendsSelectActivity fs = waitForScreen(FriendsSelectActivity.class, 5000);
		System.out.println("T23 " + System.currentTimeMillis());
		ExpandableListView elv = view(fs, R.id.friendsSelectELV);
		System.out.println("T24 " + System.currentTimeMillis());
		tapRow(elv, "我的好友");
		System.out.println("T25 " + System.currentTimeMillis());
		CheckBox cb = rowWith(elv, nc).findViewById(R.id.adb_item3_cb);
		System.out.println("T26 " + System.currentTimeMillis());
		cb.performClick();
		System.out.println("T27 " + System.currentTimeMillis());
		assertTrue(cb.isChecked());
		System.out.println("T28 " + System.currentTimeMillis());
		tap(fs, R.id.finish_btn);
		System.out.println("T29 " + System.currentTimeMillis());
		confirmDialog();
		System.out.println("T30 " + System.currentTimeMillis());
		waitForScreen(GroupDetailActivity.class, 10000);
		System.out.println("T31 " + System.currentTimeMillis());
		assertTrue(host.waitFor(() -> {
			synchronized (backend.store) {
				for (Store.Request r : store().requests.values())
					if (r.type == 11 && r.to == idOf(c) && r.groupId == h) return true;
			}
			return false;
		}, 5000));
		System.out.println("T32 " + System.currentTimeMillis());
		tap(gd, R.id.btn_back);
		System.out.println("T33 " + System.currentTimeMillis());
		tap(waitForScreen(GroupActivity.class, 5000), R.id.btn_back);
		System.out.println("T34 " + System.currentTimeMillis());
		// 别人的群: 从搜索打开, 申请加入
		AddressBookActivity ab = waitForScreen(AddressBookActivity.class, 5000);
		System.out.println("T35 " + System.currentTimeMillis());
		tap(ab, R.id.finish_btn);
		System.out.println("T36 " + System.currentTimeMillis());
		AddressBookSearchActivity s = waitForScreen(AddressBookSearchActivity.class, 5000);
		System.out.println("T37 " + System.currentTimeMillis());
		type(s, R.id.search_tv, other);
		System.out.println("T38 " + System.currentTimeMillis());
		tapRow((ListView) view(s, R.id.search_lv), "找群：");
		System.out.println("T39 " + System.currentTimeMillis());
		tapRow((ListView) view(s, R.id.search_lv), other);
		System.out.println("T40 " + System.currentTimeMillis());
		GroupDetailActivity gd2 = waitForScreen(GroupDetailActivity.class, 5000);
		System.out.println("T41 " + System.currentTimeMillis());
		waitShows(gd2, "骑车");
		System.out.println("T42 " + System.currentTimeMillis());
		Button apply = view(gd2, R.id.group_ds);
		System.out.println("T43 " + System.currentTimeMillis());
		assertEquals(View.VISIBLE, apply.getVisibility());
		System.out.println("T44 " + System.currentTimeMillis());
		tap(gd2, R.id.group_ds);
		System.out.println("T45 " + System.currentTimeMillis());
		waitToast("已申请，等待审核");
		System.out.println("T46 " + System.currentTimeMillis());
		assertEquals("已申请", apply.getText().toString());
		System.out.println("T47 " + System.currentTimeMillis());
		synchronized (backend.store) {
			boolean applied = false;
			for (Store.Request r : store().requests.values())
				applied |= r.type == 12 && r.from == idOf(a) && r.groupId == g;
			assertTrue(applied);
		}
	}

	@Test
	public void d9_groupInvitationPushedAndAccepted() throws Exception {
		String na = uniq("阿明"), nb = uniq("小白"), gname = uniq("羽毛球群");
		String a = register(na, PWD), b = register(nb, PWD);
		long g = createGroup(b, gname, "打球");
		MainActivity main = login(a);
		// 群主邀请, 推送 t=0 让被邀请人拉取
		post("cd/group/invite/", codecOf(b, PWD), "userids", "" + idOf(a), "groupid", "" + g);
		Intent push = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
		push.putExtra(JPushInterface.EXTRA_EXTRA, "{\"t\":0}");
		// Android knows the top screen (JpushReceiver asks for it)
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(host.app, MainActivity.class);
		shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		host.app.sendBroadcast(push);
		tapRow((ListView) view(main, R.id.ListView_Item), "群邀请");
		GroupInviteActivity gi = waitForScreen(GroupInviteActivity.class, 5000);
		ListView lv = view(gi, R.id.friends_listview);
		View row = rowWith(lv, nb + "邀请你加入 " + gname);
		assertTrue(row.findViewById(R.id.friends_abtn).performClick());
		rowWith(lv, "已同意");
		assertTrue(group(g).members.containsKey(idOf(a)));
	}
}
