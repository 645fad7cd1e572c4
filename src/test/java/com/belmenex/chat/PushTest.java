/*
 * Feeds the app JPush custom messages with different t values after preparing the matching state
 * at the backend from other devices. It then checks where each one lands: rows in the message
 * list, a vibration, a notification while the app is in the background, or rows in the local
 * SQLite tables that the address book and groups screens read. The first test ends by tapping the
 * notification, which must bring up a fresh main screen. Small helpers read the contacts and
 * groups tables into comma-joined strings and read the first posted notification.
 */
package com.belmenex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;
import android.widget.ListView;

import org.junit.Test;

import com.belmenex.activity.MainActivity;
import com.belmenex.activity.friend.FriendsApplyActivity;
import com.belmenex.addressbook.AddressBookActivity;
import com.belmenex.addressbook.GroupActivity;
import com.belmenex.addressbook.entity.AddressBook;
import com.belmenex.addressbook.entity.Groups;
import com.belmenex.bean.User;
import com.belmenex.bean.FriendsCricle;
import com.belmenex.db.Sqlite2;
import com.belmenex.db.Sqlite3;
import com.welrevel.jnwn.liuyihui.R;

/**
 * C7: each custom message type, delivered as JPush delivers it, reaches its task, then the screens (a refresh) or,
 * when the app is not in front, a notification.
 */
public class PushTest extends ChatTestBase {

	/** t=0 a friend request, t=1 a message while in the background, t=2 the friends circle; a tap on the notification. */
	@Test
	public void requestsMessagesAndCircleReachListAndNotifications() throws Exception {
		// c is not befriended, so c's application arrives as a new friend request.
		Acct a = user("阿推"), b = user("贝送"), c = user("小西");
		befriend(a, b);
		MainActivity main = login(a);
		ListView list = view(main, R.id.ListView_Item);
		// 列表自己的第一次拉取 (好友申请和群邀请) 已做完
		assertTrue(host.waitFor(() -> User.otherTimestamp != 0, 8000));

		// t=0: 好友申请 -> 列表里的 "新朋友", 振动
		ok(post("cd/addressbook/friend/apply", c.codec, "puserid", "" + a.id, "abg", "0", "remark", "", "apply", "我是小西"));
		// The push carries only t=0; the app must fetch c's request itself.
		push("{\"t\":0}");
		assertTrue(rows(list).toString(), host.waitFor(() -> anyRow(list, "新朋友") && anyRow(list, "我是小西 | "), 8000)); // 后面是未读数
		Vibrator vib = (Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE);
		// The vibrator shadow records the duration of the last vibration.
		assertEquals(1000, shadowOf(vib).getMilliseconds());
		tapRow(list, "新朋友");
		FriendsApplyActivity apply = waitForScreen(FriendsApplyActivity.class, 3000);
		ListView al = view(apply, R.id.friends_listview);
		assertTrue(host.waitFor(() -> anyRow(al, "小西"), 5000));
		apply.onBackPressed();
		waitForScreen(MainActivity.class, 3000);

		// t=1, 应用在后台: 通知
		host.home();
		// The app is now behind the home screen, so this message must end up as a notification
		// rather than a list row.
		say(b, a.id, "chats", "晚上见");
		push("{\"t\":1}");
		assertTrue(host.waitFor(() -> notified("你有一条新消息"), 8000));

		// t=2: 朋友圈有新动态 (sid 是自己): 通知, 动态存到本地
		ok(post("cd/cof/addTheme", b.codec, "t", "春天来了", "type", "", "other", ""));
		// sid is a's own id.
		push("{\"t\":2,\"sid\":" + a.id + "}");
		assertTrue(host.waitFor(() -> notified("朋友圈有最新动态"), 8000));
		// The themes are read and the database is closed before the assertion, so it is closed
		// whether the check passes or not.
		Sqlite3 s3 = new Sqlite3(host.app);
		boolean stored = false;
		for (FriendsCricle f : s3.getThemes(0)) stored |= f.getContent().contains("春天来了");
		s3.closeDB();
		assertTrue(stored);

		// 点通知: 回到应用
		notification().contentIntent.send();
		// The notification's intent is sent, and a step lets the launch run. The top screen must
		// be a MainActivity other than main.
		host.step();
		assertTrue(host.waitFor(() -> host.top() instanceof MainActivity && host.top() != main, 8000));
	}

	/** t=3 address book, t=5 groups, t=19 a friend's new name: the local tables follow and the screens show them. */
	@Test
	public void addressBookGroupsAndProfileFollowPushes() throws Exception {
		Acct a = user("阿同"), b = user("贝旧名"), c = user("丙友");
		befriend(a, b);
		MainActivity main = login(a);
		ListView list = view(main, R.id.ListView_Item);
		say(b, a.id, "chats", "改个名字");
		push("{\"t\":1}");
		// b's old name is seen in the list first, so the rename pushed later has something to
		// replace.
		assertTrue(host.waitFor(() -> anyRow(list, "贝旧名"), 8000));

		// t=3: 新好友进通讯录
		befriend(a, c);
		// c is a friend only at the backend until this push makes the app refetch the address
		// book.
		push("{\"t\":3}");
		assertTrue(host.waitFor(() -> contacts().contains("丙友"), 8000));

		// t=5: 被拉进群
		GroupChatTest.groupWith(b, a, "读书群");
		// groupWith has made a a member at the backend; t=5 makes the app fetch groups.
		push("{\"t\":5}");
		assertTrue(host.waitFor(() -> groups().contains("读书群"), 8000));

		// t=19: 好友改了昵称
		ok(post("cd/user/update", b.codec, "id", "" + b.id, "nickname", "贝新名", "phone", b.phone, "email", "",
				"areaid", "北京市-北京市-东城区", "signature", "", "sex", "女"));
		// sid names the friend whose profile changed.
		push("{\"t\":19,\"sid\":" + b.id + "}");
		assertTrue(host.waitFor(() -> contacts().contains("贝新名"), 8000));

		tap(main, R.id.fragmetn_menu_right);
		AddressBookActivity book = waitForScreen(AddressBookActivity.class, 3000);
		assertTrue(host.waitFor(() -> shows(book, "丙友") && shows(book, "贝新名"), 5000));
		tap(book, R.id.groupBtn);
		GroupActivity gs = waitForScreen(GroupActivity.class, 3000);
		assertTrue(host.waitFor(() -> anyRow(view(gs, R.id.groups_list), "读书群"), 5000));
		// Each back press gets a step before the next screen's back press.
		gs.onBackPressed();
		host.step();
		host.top().onBackPressed();
		waitForScreen(MainActivity.class, 3000);
		// The existing conversation row must now show b's new name followed by its other texts.
		assertTrue(rows(list).toString(), host.waitFor(() -> anyRow(list, "贝新名 | "), 5000));
	}

	/**
	 * Reads the local address book and joins the nick names with commas; callers test a substring.
	 */
	String contacts() {
		Sqlite2 s = new Sqlite2(host.app, false);
		StringBuilder b = new StringBuilder();
		for (AddressBook ab : s.getAddressBook()) b.append(ab.getNickName()).append(',');
		s.close();
		return b.toString();
	}

	String groups() {
		Sqlite2 s = new Sqlite2(host.app, false);
		StringBuilder b = new StringBuilder();
		for (Groups g : s.getGroups()) b.append(g.getName()).append(',');
		s.close();
		return b.toString();
	}

	/**
	 * Returns the first posted notification, or null when there is none.
	 */
	Notification notification() {
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getAllNotifications().isEmpty() ? null : shadowOf(nm).getAllNotifications().get(0);
	}

	boolean notified(String text) {
		Notification n = notification();
		// String.valueOf turns a missing text into "null", so the comparison fails rather than
		// throwing.
		return n != null && text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
	}
}
