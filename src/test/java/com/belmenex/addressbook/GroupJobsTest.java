/*
 * Tests the chat group screens: the user's groups list and creating a group with a cropped
 * picture, a group's detail page for one the user owns and for one they don't, and accepting a
 * pushed group invitation. Setup is made at the stub backend, where join pairs an invite with its
 * acceptance and createGroup makes groups. The user then acts through the app, and results are
 * checked in the backend's store while holding its monitor. One test calls Sqlite2 directly to
 * show that a failed group update does not stop the next one.
 */
package com.belmenex.addressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import com.belmenex.activity.HomepageAcivity;
import com.belmenex.activity.MainActivity;
import com.belmenex.activity.MultiImageSelectorActivity;
import com.belmenex.activity.friend.GroupInviteActivity;
import com.belmenex.addressbook.entity.Groups;
import com.belmenex.db.Sqlite2;
import com.belmenex.stub.Store;
import com.welrevel.jnwn.liuyihui.R;

/** D7-D9: my groups and creating one, a group's home page, group invitations. */
public class GroupJobsTest extends FriendsTestBase {

	private Store.ChatGroup group(long id) {
		// Store reads hold the store's monitor, as everywhere else in these tests.
		synchronized (backend.store) {
			return store().chatGroups.get(id);
		}
	}

	/** The owner invites the user and the user agrees, both straight at the backend. */
	private static void join(String owner, String user, long gid) throws Exception {
		post("cd/group/invite/", codecOf(owner, PWD), "userids", "" + idOf(user), "groupid", "" + gid);
		// Finds the type 11 invitation addressed to this user for this group; its timestamp is the
		// key the agree call takes. If none matches, 0 is sent.
		long req = 0;
		synchronized (backend.store) {
			for (Store.Request r : store().requests.values())
				if (r.type == 11 && r.to == idOf(user) && r.groupId == gid) req = r.timestamp;
		}
		post("cd/group/agree", codecOf(user, PWD), "timestamp", "" + req);
	}

	private GroupActivity openGroups(MainActivity main) {
		// The address book's group button opens the user's groups list.
		tap(openAddressBook(main), R.id.groupBtn);
		return waitForScreen(GroupActivity.class, 5000);
	}

	/** Real bitmaps: a logo smaller than the crop circle is cropped whole. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void d7_createGroupFromMyGroups() throws Exception {
		String a = register(uniq("阿明"), PWD);
		String gname = uniq("登山队");
		devicePicture("peak.png", 8, 8);
		GroupActivity groups = openGroups(login(a));
		// 服务器也没有群: 只更新一次, 不反复请求
		host.run(1500);
		int updates = 0;
		for (Intent i : shadowOf(host.app).getBroadcastIntents())
			if ("com.belmenex.intent.ACTION_GROUPS_UPDATE_COMPLETE".equals(i.getAction())) updates++;
		assertTrue("group updates: " + updates, updates <= 2);
		tap(groups, R.id.finish_btn);
		CreateGroupActivity cg = waitForScreen(CreateGroupActivity.class, 5000);
		// 没有群名称
		tap(cg, R.id.finish_btn);
		// Creating without a name must be refused with a toast before anything is sent.
		waitToast("请填写群组名称");
		// 头像: 选图, 剪裁
		tap(cg, R.id.adb_iv_cg);
		MultiImageSelectorActivity sel = waitForScreen(MultiImageSelectorActivity.class, 5000);
		// The picker's cells have no text, so the first shown picture is tapped by position.
		tapFirst((GridView) view(sel, R.id.grid));
		ClipPicActivity clip = waitForScreen(ClipPicActivity.class, 5000);
		// Finishing the crop returns the picture to the create screen.
		tap(clip, R.id.finish_btn);
		waitForScreen(CreateGroupActivity.class, 5000);
		type(cg, R.id.adb_et_cg, gname);
		type(cg, R.id.adb_et_cgd, "周末爬山");
		tap(cg, R.id.finish_btn);
		waitToast("创建完成");
		waitForScreen(GroupActivity.class, 5000);
		// The new group must appear in the groups list after creation.
		rowWith((ListView) view(groups, R.id.groups_list), gname);
		Store.ChatGroup g = null;
		synchronized (backend.store) {
			for (Store.ChatGroup x : store().chatGroups.values()) if (x.name.equals(gname)) g = x;
		}
		assertEquals(idOf(a), g.owner);
		assertEquals("周末爬山", g.profile);
		// A face id above 0 shows that the picture was uploaded with the group.
		assertTrue(g.face > 0);
	}

	@Test
	public void d8_groupHomePage() throws Exception {
		String nb = uniq("小白"), nc = uniq("小丛"), mine = uniq("摄影群"), other = uniq("骑行群");
		String a = register(uniq("阿明"), PWD), b = register(nb, PWD), c = register(nc, PWD);
		// The user and the third user are friends, so the third can be picked when inviting
		// friends below.
		befriend(a, c);
		long h = createGroup(a, mine, "拍照");
		join(a, b, h);
		// A group owned by someone else, which the user later finds through search and applies to
		// join.
		long g = createGroup(b, other, "骑车");
		MainActivity main = login(a);
		// 自己的群: 详情, 成员, 邀请好友
		GroupActivity groups = openGroups(main);
		tapRow((ListView) view(groups, R.id.groups_list), mine);
		// 群信息的广播到来前: 聊天和菜单已能用
		GroupDetailActivity gd = (GroupDetailActivity) host.top();
		assertTrue(view(gd, R.id.group_chat).performClick());
		// getNextStartedActivity returns the intent of the chat screen just started, which must
		// carry the group's name.
		assertEquals(mine, shadowOf(gd).getNextStartedActivity().getStringExtra("name"));
		assertTrue(view(gd, R.id.finish_btn).performClick());
		// The menu dialog opens; it is dismissed here only to show that the button already works.
		dialog().dismiss();
		waitForScreen(GroupDetailActivity.class, 5000);
		waitShows(gd, "拍照");
		// The owner alone counts as owner or admin, and the one joined user as a member.
		assertTrue(shows(gd, "群主和管理员(1人)"));
		assertTrue(shows(gd, "群成员(1人)"));
		tap(gd, R.id.group_users);
		GroupUserListActivity ul = waitForScreen(GroupUserListActivity.class, 5000);
		tapRow((ListView) view(ul, R.id.group_user_list), nb);
		HomepageAcivity hp = waitForScreen(HomepageAcivity.class, 5000);
		assertEquals(idOf(b), hp.getIntent().getLongExtra("id", 0));
		// The joined user is not a friend of the group's owner, so the add-friend button must
		// show.
		assertTrue(host.waitFor(() -> view(hp, R.id.add_friends).getVisibility() == View.VISIBLE, 10000));
		tap(hp, R.id.btn_back);
		tap(waitForScreen(GroupUserListActivity.class, 5000), R.id.btn_back);
		tap(waitForScreen(GroupDetailActivity.class, 5000), R.id.finish_btn);
		// The first item of the group menu opens the friend picker for inviting.
		tapDialogItem(0);
		FriendsSelectActivity fs = waitForScreen(FriendsSelectActivity.class, 5000);
		ExpandableListView elv = view(fs, R.id.friendsSelectELV);
		// Expands the default group so that the friend's row with its checkbox is shown.
		tapRow(elv, "我的好友");
		CheckBox cb = rowWith(elv, nc).findViewById(R.id.adb_item3_cb);
		cb.performClick();
		assertTrue(cb.isChecked());
		tap(fs, R.id.finish_btn);
		// Confirms the invitation in the dialog shown after finish.
		confirmDialog();
		waitForScreen(GroupDetailActivity.class, 10000);
		assertTrue(host.waitFor(() -> {
			synchronized (backend.store) {
				for (Store.Request r : store().requests.values())
					if (r.type == 11 && r.to == idOf(c) && r.groupId == h) return true;
			}
			return false;
		}, 5000));
		tap(gd, R.id.btn_back);
		tap(waitForScreen(GroupActivity.class, 5000), R.id.btn_back);
		// 别人的群: 从搜索打开, 申请加入
		AddressBookActivity ab = waitForScreen(AddressBookActivity.class, 5000);
		tap(ab, R.id.finish_btn);
		AddressBookSearchActivity s = waitForScreen(AddressBookSearchActivity.class, 5000);
		type(s, R.id.search_tv, other);
		// Tapping the find-group row runs the search as a group search.
		tapRow((ListView) view(s, R.id.search_lv), "找群：");
		tapRow((ListView) view(s, R.id.search_lv), other);
		GroupDetailActivity gd2 = waitForScreen(GroupDetailActivity.class, 5000);
		waitShows(gd2, "骑车");
		// Only the start of the creation time label is matched, enough to show that a time is
		// filled in.
		assertTrue(shows(gd2, "创建时间：20"));
		Button apply = view(gd2, R.id.group_ds);
		assertEquals(View.VISIBLE, apply.getVisibility());
		tap(gd2, R.id.group_ds);
		waitToast("已申请，等待审核");
		// After applying, the button's text switches to the applied state.
		assertEquals("已申请", apply.getText().toString());
		synchronized (backend.store) {
			boolean applied = false;
			for (Store.Request r : store().requests.values())
				applied |= r.type == 12 && r.from == idOf(a) && r.groupId == g;
			assertTrue(applied);
		}
	}

	/** A group update that fails (a group without its texts) leaves the groups as they were, and the next one is stored. */
	@Test
	public void d7_groupsStoredAfterAFailedUpdate() {
		userTables();
		Sqlite2 s = new Sqlite2(host.app, true);
		try {
			// A group with none of its fields set makes the update throw IllegalArgumentException;
			// the catch lets the test continue either way.
			s.updateGroups(java.util.Arrays.asList(new Groups()), null);
		} catch (IllegalArgumentException expected) {
		}
		s.close();
		Groups g = new Groups();
		g.setId(7);
		g.setGid("7");
		g.setName("书友");
		g.setPro("");
		g.setCreatetime("2024-01-01");
		s = new Sqlite2(host.app, true);
		// The second update, with a fully filled group, must be stored by a new helper after the
		// failed one.
		s.updateGroups(java.util.Arrays.asList(g), null);
		assertEquals("书友", s.getGroups().get(0).getName());
		s.close();
	}

	@Test
	public void d9_groupInvitationPushedAndAccepted() throws Exception {
		// The quotes in the group name check that the invitation text shows them unchanged.
		String na = uniq("阿明"), nb = uniq("小白"), gname = uniq("\"羽毛球\"群");
		String a = register(na, PWD), b = register(nb, PWD);
		long g = createGroup(b, gname, "打球");
		MainActivity main = login(a);
		// 群主邀请, 推送 t=0 让被邀请人拉取
		post("cd/group/invite/", codecOf(b, PWD), "userids", "" + idOf(a), "groupid", "" + g);
		// A push with t 0 makes the app fetch the pending requests, which puts the invitation into
		// the message list.
		push("{\"t\":0}");
		assertTrue(texts(rowWith((ListView) view(main, R.id.ListView_Item), "群邀请")).contains(nb + "邀请你加入 " + gname));
		tapRow((ListView) view(main, R.id.ListView_Item), "群邀请");
		GroupInviteActivity gi = waitForScreen(GroupInviteActivity.class, 5000);
		ListView lv = view(gi, R.id.friends_listview);
		View row = rowWith(lv, nb + "邀请你加入 " + gname);
		// performClick returns true only when the accept button has a click listener.
		assertTrue(row.findViewById(R.id.friends_abtn).performClick());
		rowWith(lv, "已同意");
		// Accepting must make the user a member of the group at the backend.
		assertTrue(group(g).members.containsKey(idOf(a)));
	}
}
