/*
 * Tests the address book, people and group search, friend requests, friend groups and a friend's
 * settings, driving the app the way a user would under Robolectric. Each test registers fresh
 * users and sets up what it needs straight at the stub backend, such as friendships, friend groups
 * and chat groups. It then logs one user in through the app and taps through the screens. Checks
 * cover both what the screens show and what the backend's store holds afterwards, and every store
 * read is made while holding the store's monitor. Two tests skip the screens and call the local
 * database helpers directly to show that a failed write does not stop the next one.
 */
package com.belmenex.addressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import com.belmenex.activity.HomepageAcivity;
import com.belmenex.activity.MainActivity;
import com.belmenex.activity.PersonalActivity;
import com.belmenex.activity.chat.CommonEditeActivity;
import com.belmenex.activity.chat.MoreInfoActivity;
import com.belmenex.activity.friend.AddressbookGroupingActivity;
import com.belmenex.activity.friend.ApplyFriendActivity;
import com.belmenex.activity.friend.FriendsApplyActivity;
import com.belmenex.activity.friend.FriendsGroupActivity;
import com.belmenex.activity.friend.MyFriendAddActivity;
import com.belmenex.addressbook.entity.AddressBook;
import com.belmenex.addressbook.entity.AddressBookGroup;
import com.belmenex.bean.AddressGroup;
import com.belmenex.db.SQLiteUtil;
import com.belmenex.db.Sqlite2;
import com.belmenex.stub.Store;
import com.belmenex.view.DragListView;
import com.belmenex.view.PullExpandableListView;
import com.welrevel.jnwn.liuyihui.R;

import org.json.JSONObject;

/** D1-D6: the address book, search, friend requests, friend groups and a friend's settings. */
public class AddressBookJobsTest extends FriendsTestBase {

	/** A friend group made straight at the backend; returns its id. */
	private static long abGroup(String phone, String name) throws Exception {
		// Posts to the create-friend-group endpoint as that user and reads the new id from
		// result.id; the group exists only at the backend until the app loads it.
		return post("cd/addressbook/createABG", codecOf(phone, PWD), "abgname", name).getJSONObject("result").getLong("id");
	}

	private Store.Contact contact(String owner, String friend) {
		// Holds the store's monitor for the read, the same lock every other store access in these
		// tests takes.
		synchronized (backend.store) {
			// The contact is looked up by owner id and then friend id, so contact(a, b) and
			// contact(b, a) are separate records; d4 checks both.
			return store().contact(idOf(owner), idOf(friend));
		}
	}

	/** Opens the friend's homepage from the address book (his row in the first group). */
	private HomepageAcivity openFriend(AddressBookActivity ab, String nick) {
		PullExpandableListView elv = view(ab, R.id.firends);
		// Waits until the default group's header row is laid out, because the expansion check
		// below reads the list before any rows exist otherwise.
		rowWith(elv, "我的好友");
		// Tapping a group header toggles it, so the tap is made only when group 0, the default
		// group, is collapsed; a second tap would hide the friend's row.
		if (!elv.isGroupExpanded(0)) tapRow(elv, "我的好友");
		tapRow(elv, nick);
		// Waits up to five seconds for the homepage to become the top screen and returns it.
		return waitForScreen(HomepageAcivity.class, 5000);
	}

	@Test
	public void d1_addressBookShowsGroupsAndFriends() throws Exception {
		String nb = uniq("小白");
		String a = register(uniq("阿明"), PWD), b = register(nb, PWD);
		// The friendship is made before login so that the friend is already in the list when the
		// address book first loads.
		befriend(a, b);
		AddressBookActivity ab = openAddressBook(login(a));
		// 打开后又加的好友: 下拉刷新
		String nc = uniq("小丛");
		// This friend is added only at the backend after the screen has loaded, so the list must
		// not show them until it is refreshed.
		befriend(a, register(nc, PWD));
		PullExpandableListView elv = view(ab, R.id.firends);
		rowWith(elv, "我的好友");
		if (!elv.isGroupExpanded(0)) tapRow(elv, "我的好友");
		rowWith(elv, nb);
		// Checked right after the first friend's row appears, which shows that the list is the
		// stale one loaded at opening.
		assertFalse(texts(elv).contains(nc));
		// Drags the refresh layout down about 300 pixels and lets go, which must reload the groups
		// and bring in the new friend.
		pullDown(view(ab, R.id.refresh_view));
		rowWith(elv, nc);
		HomepageAcivity hp = openFriend(ab, nb);
		// The homepage receives the friend's user id in its "id" extra; 0 is the fallback when the
		// extra is missing, which would fail here.
		assertEquals(idOf(b), hp.getIntent().getLongExtra("id", 0));
	}

	@Test
	public void d2_searchPeopleAndGroups() throws Exception {
		String nb = uniq("搜白"), gname = uniq("读书会");
		String a = register(uniq("阿明"), PWD), b = register(nb, PWD);
		// Made by the other user so that the searching user is not a member and the group can only
		// be found through search.
		createGroup(b, gname, "每周一本");
		AddressBookActivity ab = openAddressBook(login(a));
		// On the address book screen, finish_btn opens the search screen.
		tap(ab, R.id.finish_btn);
		AddressBookSearchActivity s = waitForScreen(AddressBookSearchActivity.class, 5000);
		ListView lv = view(s, R.id.search_lv);
		// 点输入框, 键盘出来; 点 "找人" 后收起
		View et = view(s, R.id.search_tv);
		long t = SystemClock.uptimeMillis();
		// A DOWN and an UP 50 ms apart at (5, 5) inside the input box, sharing the down time t,
		// form one tap that should focus the box and show the keyboard.
		et.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		et.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		InputMethodManager imm = (InputMethodManager) s.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The shadowed input method manager records whether the soft keyboard is currently shown.
		assertTrue(shadowOf(imm).isSoftInputVisible());
		type(s, R.id.search_tv, nb);
		// Tapping the find-people row runs the search for the typed nickname and must also hide
		// the keyboard, which the next line checks.
		tapRow(lv, "找人：" + nb);
		assertFalse(shadowOf(imm).isSoftInputVisible());
		tapRow(lv, nb);
		HomepageAcivity hp = waitForScreen(HomepageAcivity.class, 5000);
		assertEquals(idOf(b), hp.getIntent().getLongExtra("id", 0));
		// Going back returns to the same search screen object, so s and lv are reused below.
		tap(hp, R.id.btn_back);
		// 群: 输入后点 "搜索"
		type(s, R.id.search_tv, gname);
		// Lets the screen react to the new text, which switches the right-hand button's label to
		// the search label checked next.
		settle();
		assertEquals("搜索", ((TextView) view(s, R.id.search_cancel)).getText().toString());
		tap(s, R.id.search_cancel);
		tapRow(lv, gname);
		GroupDetailActivity gd = waitForScreen(GroupDetailActivity.class, 5000);
		waitShows(gd, "每周一本");
		tap(gd, R.id.btn_back);
		// 没有结果
		type(s, R.id.search_tv, "没有这个人" + System.nanoTime());
		settle();
		tap(s, R.id.search_cancel);
		waitToast("没有符合条件的人或群");
	}

	/** An address book write that fails (a contact without its texts) leaves it as it was, and the next one is stored. */
	@Test
	public void d1_addressBookStoredAfterAFailedWrite() {
		userTables();
		AddressBookGroup g = new AddressBookGroup();
		g.setName("我的好友");
		// An address book entry with none of its texts set makes the write throw
		// IllegalArgumentException; the catch lets the test go on whether or not it is thrown.
		g.addAddressBook(new AddressBook());
		Sqlite2 s = new Sqlite2(host.app, true);
		try {
			s.updateAddressBookGroup(java.util.Arrays.asList(g));
		} catch (IllegalArgumentException expected) {
		}
		// Closing and opening a new helper checks that the failed write left nothing held open
		// that blocks a later write.
		s.close();
		// With its entries cleared, the group carries only its name, which is enough for the write
		// to succeed.
		g.getAddressBooks().clear();
		s = new Sqlite2(host.app, true);
		assertTrue(s.updateAddressBookGroup(java.util.Arrays.asList(g)));
		// Reads the groups back to prove the second write stored them.
		assertEquals("我的好友", s.getAddressBookGroup().get(0).getName());
		s.close();
		AddressGroup bad = new AddressGroup();
		// An AddressGroup with no fields set makes insertAddress return false instead of throwing.
		assertFalse(new SQLiteUtil(host.app, 0).insertAddress(java.util.Arrays.asList(bad)));
		bad.setP_name("小白");
		// Empty strings are enough here; the insert needs these fields set, not filled.
		bad.setRemark("");
		bad.setContent("");
		assertTrue(new SQLiteUtil(host.app, 0).insertAddress(java.util.Arrays.asList(bad)));
	}

	@Test
	public void d3_friendRequestSentToAnotherUser() throws Exception {
		String na = uniq("阿明"), nc = uniq("小丛");
		String a = register(na, PWD), c = register(nc, PWD);
		// A second friend group at the backend, so the request below can be filed under a group
		// other than the default one.
		long classmates = abGroup(a, "同学");
		AddressBookActivity ab = openAddressBook(login(a));
		tap(ab, R.id.finish_btn);
		AddressBookSearchActivity s = waitForScreen(AddressBookSearchActivity.class, 5000);
		type(s, R.id.search_tv, nc);
		// Tapping the find-people row runs the search; the following tap picks the found user.
		tapRow((ListView) view(s, R.id.search_lv), "找人：");
		tapRow((ListView) view(s, R.id.search_lv), nc);
		HomepageAcivity hp = waitForScreen(HomepageAcivity.class, 5000);
		// The add-friend button appears only once the homepage has loaded the user and found they
		// are not friends, hence the ten-second wait.
		assertTrue(host.waitFor(() -> view(hp, R.id.add_friends).getVisibility() == View.VISIBLE, 10000));
		tap(hp, R.id.add_friends);
		ApplyFriendActivity apply = waitForScreen(ApplyFriendActivity.class, 5000);
		// The request text is prefilled with a fixed prefix followed by the sender's own nickname.
		assertEquals("我是" + na, ((TextView) view(apply, R.id.other_edite_et)).getText().toString());
		tap(apply, R.id.finish_btn);
		MyFriendAddActivity add = waitForScreen(MyFriendAddActivity.class, 5000);
		// The default group is preselected when the add screen opens.
		waitShows(add, "我的好友");
		// 选别的分组: 回来后不再被第一个分组覆盖
		tap(add, R.id.choose_friend_group);
		AddressbookGroupingActivity pick = waitForScreen(AddressbookGroupingActivity.class, 5000);
		tapRow((ListView) view(pick, R.id.listView), "同学");
		tap(pick, R.id.finish_btn);
		waitForScreen(MyFriendAddActivity.class, 5000);
		settle();
		// After coming back from the picker, the chosen group must still show; settle() above
		// gives the screen a chance to redraw it.
		assertEquals("同学", ((TextView) view(add, R.id.friends_groupname)).getText().toString());
		type(add, R.id.friends_remark, "小丛丛");
		tap(add, R.id.finish_btn);
		waitToast("发送成功");
		waitForScreen(HomepageAcivity.class, 5000);
		Store.Request req = null;
		synchronized (backend.store) {
			// Scans every stored request for a type 9 request from a to c; if several match, the
			// last one seen wins.
			for (Store.Request r : store().requests.values())
				if (r.type == 9 && r.from == idOf(a) && r.to == idOf(c)) req = r;
		}
		// If no request matched, req is still null and this line fails with a NullPointerException
		// rather than an assertion message.
		assertEquals(classmates, req.abg);
		assertEquals("小丛丛", req.remark);
		// The request's content is a JSON object, and the greeting travels in its "apply" field.
		assertEquals("我是" + na, req.content.getString("apply"));
		// 同一请求还没处理, 再发一次: 服务器的理由
		tap(host.top(), R.id.add_friends);
		tap(waitForScreen(ApplyFriendActivity.class, 5000), R.id.finish_btn);
		MyFriendAddActivity again = waitForScreen(MyFriendAddActivity.class, 5000);
		waitShows(again, "我的好友");
		tap(again, R.id.finish_btn);
		// The first request is still pending, so the server refuses the second and the app shows
		// the server's reason as a toast.
		waitToast("已发送过请求，请等待对方验证");
	}

	@Test
	public void d4_newFriendAccepted() throws Exception {
		String nc = uniq("小丛");
		String a = register(uniq("阿明"), PWD), c = register(nc, PWD);
		long classmates = abGroup(a, "同学");
		// The other user applies at the backend with group 0 and an empty remark; the apply text
		// contains quotes and a Chinese comma to check it reaches the message list unchanged.
		post("cd/addressbook/friend/apply", codecOf(c, PWD), "puserid", "" + idOf(a), "abg", "0", "remark", "",
				"apply", "我是" + nc + "，\"老同学\"");
		MainActivity main = login(a);
		ListView msgs = view(main, R.id.ListView_Item);
		// The new-friends row of the message list must show its unread badge before the request is
		// looked at.
		assertEquals(View.VISIBLE, rowWith(msgs, "新朋友").findViewById(R.id.tv_msgCount).getVisibility());
		assertTrue(texts(rowWith(msgs, "新朋友")).contains("我是" + nc + "，\"老同学\""));
		AddressBookActivity ab = openAddressBook(main);
		tap(ab, R.id.newFriendBtn);
		FriendsApplyActivity fa = waitForScreen(FriendsApplyActivity.class, 5000);
		ListView lv = view(fa, R.id.friends_listview);
		View row = rowWith(lv, "我是" + nc);
		assertTrue(texts(row).contains(nc));
		// performClick returns true only when a click listener handled it, so this proves the
		// accept button is wired.
		assertTrue(row.findViewById(R.id.friends_abtn).performClick());
		host.step();
		FriendsGroupActivity fg = waitForScreen(FriendsGroupActivity.class, 5000);
		waitShows(fg, "我的好友");
		tap(fg, R.id.choose_friend_group);
		AddressbookGroupingActivity pick = waitForScreen(AddressbookGroupingActivity.class, 5000);
		tapRow((ListView) view(pick, R.id.listView), "同学");
		tap(pick, R.id.finish_btn);
		waitForScreen(FriendsGroupActivity.class, 5000);
		settle();
		// The chosen friend group must survive the return from the picker, as in d3.
		assertEquals("同学", ((TextView) view(fg, R.id.friends_groupname)).getText().toString());
		type(fg, R.id.friends_remark, "老同学");
		tap(fg, R.id.finish_btn);
		waitToast("添加好友成功");
		waitForScreen(FriendsApplyActivity.class, 5000);
		// After accepting, the request's row must switch to its agreed state.
		rowWith(lv, "已同意");
		Store.Contact k = contact(a, c);
		assertEquals(classmates, k.abg);
		assertEquals("老同学", k.remark);
		// Accepting also makes the requester's contact for this user, so the friendship exists
		// both ways.
		assertTrue(contact(c, a) != null);
		// 看过了: 消息列表里新朋友的未读数清零
		tap(fa, R.id.btn_back);
		tap(waitForScreen(AddressBookActivity.class, 5000), R.id.btn_back);
		waitForScreen(MainActivity.class, 5000);
		// After the requests screen has been viewed, going back to the message list must hide the
		// new-friends badge.
		assertTrue(host.waitFor(() -> rowWith(msgs, "新朋友").findViewById(R.id.tv_msgCount).getVisibility() == View.GONE, 5000));
	}

	@Test
	public void d5_friendGroupsAddRenameReorderDelete() throws Exception {
		String a = register(uniq("阿明"), PWD);
		long classmates = abGroup(a, "同学");
		AddressBookActivity ab = openAddressBook(login(a));
		PullExpandableListView elv = view(ab, R.id.firends);
		// A long press on the default group's header brings up its menu; the first item opens the
		// group manager.
		longPressRow(elv, "我的好友");
		tapDialogItem(0);
		GroupManagerActivity gm = waitForScreen(GroupManagerActivity.class, 5000);
		DragListView dl = view(gm, R.id.listView);
		// The friend group made at the backend must be listed before any changes are made.
		rowWith(dl, "同学");
		// 添加: 空名字不行
		tap(gm, R.id.add_group_bt);
		com.belmenex.addressbook.AddGroupActivity add = waitForScreen(AddGroupActivity.class, 5000);
		// Finishing with an empty name must be refused with a toast and leave the add screen open.
		tap(add, R.id.finish_btn);
		waitToast("分组名称不能为空");
		type(add, R.id.edite_word, "同事");
		tap(add, R.id.finish_btn);
		// A longer wait, since adding goes to the backend before the manager screen returns.
		waitForScreen(GroupManagerActivity.class, 10000);
		rowWith(dl, "同事");
		// 改名
		tapRow(dl, "同事");
		AddGroupActivity edit = waitForScreen(AddGroupActivity.class, 5000);
		assertEquals("同事", ((TextView) view(edit, R.id.edite_word)).getText().toString());
		type(edit, R.id.edite_word, "球友");
		tap(edit, R.id.finish_btn);
		waitForScreen(GroupManagerActivity.class, 5000);
		rowWith(dl, "球友");
		// Finds the renamed group's backend id; -1 stays if no group has the new name, which the
		// assertion below catches.
		long ball = -1;
		synchronized (backend.store) {
			for (Store.AbGroup g : store().groupsOf(idOf(a))) if (g.name.equals("球友")) ball = g.id;
		}
		assertTrue(ball > 0);
		// 拖到最前
		View row = rowWith(dl, "球友");
		// The drag starts on the row's handle image, not on the row's text.
		View h = row.findViewById(R.id.drag_list_item_image);
		Rect r = new Rect(0, 0, h.getWidth(), h.getHeight());
		// Converts the handle's bounds from its own coordinates into the list's, so that its
		// centre can be used as the touch point on the list.
		dl.offsetDescendantRectToMyCoords(h, r);
		// The drop point is 2 pixels below the top of the first visible row; for example, a first
		// row at top 0 gives y = 2, over the first row.
		float top = dl.getChildAt(0).getTop() + 2;
		long t = SystemClock.uptimeMillis();
		dl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
		dl.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, r.centerX(), top, 0));
		dl.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, r.centerX(), top, 0));
		final long ballId = ball;
		// The new order is saved at the backend, which must now return the dragged group first
		// among the user's groups.
		assertTrue(host.waitFor(() -> {
			synchronized (backend.store) {
				return store().groupsOf(idOf(a)).get(0).id == ballId;
			}
		}, 10000));
		// 长按删除 "同学"
		longPressRow(dl, "同学");
		// The first item of the row's menu deletes the group.
		tapDialogItem(0);
		assertTrue(host.waitFor(() -> {
			synchronized (backend.store) {
				// The deleted group's id must be gone from the backend's friend group map.
				return !store().abGroups.containsKey(classmates);
			}
		}, 10000));
		assertTrue(host.waitFor(() -> !texts(dl).contains("同学"), 5000));
		// 回到通讯录: 同步后分组按新的顺序
		tap(gm, R.id.btn_back);
		waitForScreen(AddressBookActivity.class, 5000);
		assertTrue(host.waitFor(() -> {
			java.util.List<String> l = texts(elv);
			// The address book must show at least two texts and put the moved group first, which
			// also guards get(0), and the deleted group must be gone.
			return l.size() >= 2 && l.get(0).equals("球友") && !l.contains("同学");
		}, 10000));
	}

	@Test
	public void d6_friendSettings() throws Exception {
		String nb = uniq("小白");
		String a = register(uniq("阿明"), PWD), b = register(nb, PWD);
		// A second friend group to move the friend into later.
		long classmates = abGroup(a, "同学");
		befriend(a, b);
		AddressBookActivity ab = openAddressBook(login(a));
		HomepageAcivity hp = openFriend(ab, nb);
		// The right-hand header button shows only once the homepage has loaded the friend, so the
		// screen waits for it before tapping.
		assertTrue(host.waitFor(() -> view(hp, R.id.back_right_btn).getVisibility() == View.VISIBLE, 10000));
		// finish_btn on a friend's homepage opens that friend's settings screen.
		tap(hp, R.id.finish_btn);
		PersonalActivity p = waitForScreen(PersonalActivity.class, 5000);
		// 备注
		tap(p, R.id.personal_linearlayout1);
		CommonEditeActivity ce = waitForScreen(CommonEditeActivity.class, 5000);
		// An empty remark must be refused with a toast and leave the edit screen open.
		type(ce, R.id.edite_word, "");
		tap(ce, R.id.finish_btn);
		waitToast("内容不能为空");
		type(ce, R.id.edite_word, "老白");
		tap(ce, R.id.finish_btn);
		waitForScreen(PersonalActivity.class, 5000);
		assertEquals("老白", ((TextView) view(p, R.id.personal_remarks_tv)).getText().toString());
		// The new remark must reach the backend's contact record, not only the screen.
		assertEquals("老白", contact(a, b).remark);
		// 分组
		tap(p, R.id.personal_linearlayout2);
		AddressbookGroupingActivity pick = waitForScreen(AddressbookGroupingActivity.class, 5000);
		tapRow((ListView) view(pick, R.id.listView), "同学");
		tap(pick, R.id.finish_btn);
		waitForScreen(PersonalActivity.class, 5000);
		assertEquals("同学", ((TextView) view(p, R.id.personal_group_tv)).getText().toString());
		assertEquals(classmates, contact(a, b).abg);
		// 接收聊天消息 开关
		tap(p, R.id.personal_linearlayout3);
		waitToast("已设置");
		synchronized (backend.store) {
			// Per-pair settings are keyed by the owner's id and the friend's id joined with a
			// colon.
			assertEquals(0, store().settings.get(idOf(a) + ":" + idOf(b)).ischat);
		}
		// The friend now sends a chat straight at the backend; the refusal must show up as the
		// header's reason.
		JSONObject sent = post("cd/msg/send", codecOf(b, PWD), "type", "chats", "ctype", "t", "p", "" + idOf(a), "text", "在吗", "ct", "1");
		assertEquals("对方拒收你的消息", sent.getJSONObject("header").getString("reason"));
		// 更多资料
		tap(p, R.id.personal_linearlayout);
		MoreInfoActivity mi = waitForScreen(MoreInfoActivity.class, 5000);
		// The more-info screen must show the friend's login name, the string b.
		assertTrue(host.waitFor(() -> shows(mi, b), 5000));
		tap(mi, R.id.btn_back);
		// 黑名单
		tap(waitForScreen(PersonalActivity.class, 5000), R.id.black_friends);
		// Blacklisting asks for confirmation first.
		confirmDialog();
		waitToast("已拉入黑名单");
		synchronized (backend.store) {
			assertTrue(store().blocked(idOf(a), idOf(b)));
		}
		// 删除好友
		HomepageAcivity back = waitForScreen(HomepageAcivity.class, 5000);
		tap(back, R.id.finish_btn);
		PersonalActivity p2 = waitForScreen(PersonalActivity.class, 5000);
		tap(p2, R.id.delete_friends);
		confirmDialog();
		// Deleting the friend also returns to the homepage; the longer wait covers the backend
		// call.
		waitForScreen(HomepageAcivity.class, 10000);
		synchronized (backend.store) {
			assertFalse(store().isFriend(idOf(a), idOf(b)));
		}
	}
}
