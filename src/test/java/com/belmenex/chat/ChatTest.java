package com.belmenex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import com.belmenex.activity.HomepageAcivity;
import com.belmenex.activity.MainActivity;
import com.belmenex.activity.PersonalActivity;
import com.belmenex.activity.chat.ChatMsgActivity;
import com.belmenex.bean.MsgBen;
import com.belmenex.db.SQLiteUtil;
import com.belmenex.stub.Store;
import com.welrevel.jnwn.liuyihui.R;

/** C1 message list, C2 text chat (send, receive, history, resend), and a message to someone no longer a friend. */
public class ChatTest extends ChatTestBase {

	/** A batch of messages that fails to store (one without its texts) leaves no lock: the next batch is stored. */
	@Test
	public void storedBatchAfterAFailedOne() {
		userTables();
		MsgBen m = new MsgBen();
		assertFalse(new SQLiteUtil(host.app, 0).insertChatMsg(Arrays.asList(m)));
		m.name = "贝";
		m.time = "12:00";
		m.content = "{\"t\":[\"你好\"]}";
		assertTrue(new SQLiteUtil(host.app, 0).insertChatMsg(Arrays.asList(m)));
	}

	/** C1 + C2 receive: the list shows the talk with its unread count; the chat shows it, older pages on a pull. */
	@Test
	public void messageListUnreadCountsAndChatHistory() throws Exception {
		Acct a = user("阿明"), b = user("贝贝");
		befriend(a, b);
		MainActivity main = login(a);
		ListView list = view(main, R.id.ListView_Item);
		for (int i = 1; i <= 24; i++) say(b, a.id, "chats", "第" + i + "条");
		push("{\"t\":1}");
		assertTrue(rows(list).toString(), host.waitFor(() -> anyRow(list, "贝贝 | ") && anyRow(list, "第24条 | 24"), 8000));

		tapRow(list, "贝贝");
		ChatMsgActivity chat = waitForScreen(ChatMsgActivity.class, 3000);
		assertTrue(shows(chat, "贝贝"));
		ListView lv = view(chat, R.id.message_chat_listview);
		assertTrue(host.waitFor(() -> anyRow(lv, "第24条"), 5000));
		assertEquals("one page", 20, msgs(lv).size());
		assertFalse("the newest 20", anyRow(lv, "第4条"));
		// 拉到最上面再往下拉: 更早的记录
		lv.setSelection(0);
		host.step();
		drag(lv, 300);
		assertTrue(rows(lv).toString(), host.waitFor(() -> msgs(lv).size() == 24, 5000));
		assertTrue(anyRow(lv, "第1条"));

		// 回到列表: 已读
		tap(chat, R.id.btn_back);
		waitForScreen(MainActivity.class, 3000);
		assertTrue(rows(list).toString(), host.waitFor(() -> anyRow(list, "第24条") && !anyRow(list, "第24条 | 24"), 5000));
	}

	/**
	 * C2 send, and its error path: a message to someone who has just dropped the user as a friend fails and shows
	 * the resend icon; once they are friends again, a tap on it sends it. Two messages sent in one sitting both
	 * stay. The user's own face opens his home page, which offers no friend request to himself.
	 */
	@Test
	public void sendFailsWhenNotFriendsAndIsResent() throws Exception {
		Acct a = user("阿强"), b = user("贝拉");
		befriend(a, b);
		MainActivity main = login(a);
		ListView list = view(main, R.id.ListView_Item);
		say(b, a.id, "chats", "在吗");
		push("{\"t\":1}");
		assertTrue(host.waitFor(() -> anyRow(list, "在吗"), 8000));
		tapRow(list, "贝拉");
		ChatMsgActivity chat = waitForScreen(ChatMsgActivity.class, 3000);
		ListView lv = view(chat, R.id.message_chat_listview);

		sent(chat, lv, a, "在的", 1);
		sent(chat, lv, a, "有事吗", 2);
		assertEquals("{\"type\":\"t\",\"t\":[\"有事吗\"]}", sentBy(a.id).get(1).content);

		// 对方 (另一台设备) 删除了好友
		ok(post("cd/addressbook/del", b.codec, "puserid", "" + a.id));
		send(chat, "还在吗");
		assertTrue(host.waitFor(() -> "发送失败".equals(lastToast()), 8000));
		assertTrue(host.waitFor(() -> row(lv, "还在吗").findViewById(R.id.send_status).getVisibility() == View.VISIBLE, 5000));
		assertEquals(2, sentBy(a.id).size());

		// 又成了好友, 点红色图标重发
		befriend(a, b);
		View failed = row(lv, "还在吗");
		assertTrue(failed.findViewById(R.id.send_status).performClick());
		host.step();
		assertTrue(host.waitFor(() -> sentBy(a.id).size() == 3, 8000));
		assertEquals("{\"type\":\"t\",\"t\":[\"还在吗\"]}", sentBy(a.id).get(2).content);
		assertTrue(host.waitFor(() -> row(lv, "还在吗").findViewById(R.id.send_status).getVisibility() != View.VISIBLE
				&& msgs(lv).size() == 4, 5000));
		List<Store.Msg> got = sentBy(a.id);
		assertEquals(b.id, got.get(2).to);

		// 点自己的头像: 自己的主页不给加好友 (不能加自己)
		assertTrue(row(lv, "还在吗").findViewById(R.id.send_face).performClick());
		HomepageAcivity own = waitForScreen(HomepageAcivity.class, 5000);
		assertEquals(a.id, own.getIntent().getLongExtra("id", 0));
		assertTrue(host.waitFor(() -> shows(own, "阿强"), 10000));
		host.run(300);
		assertEquals(View.GONE, view(own, R.id.add_friends).getVisibility());
	}

	/** After the user deletes the friend, the talk is no longer a friend's: a text asks him to add the friend first. */
	@Test
	public void deletedFriendIsAskedToAddFirst() throws Exception {
		Acct a = user("阿删"), b = user("贝走");
		befriend(a, b);
		ChatMsgActivity chat = openChat(a, b);
		tap(chat, R.id.finish_btn);
		HomepageAcivity home = waitForScreen(HomepageAcivity.class, 3000);
		tap(home, R.id.finish_btn);
		PersonalActivity personal = waitForScreen(PersonalActivity.class, 3000);
		tap(personal, R.id.delete_friends);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.step();
		waitForScreen(HomepageAcivity.class, 8000);
		assertFalse(backend.store().contacts.get(a.id).containsKey(b.id));
		while (!(host.top() instanceof MainActivity)) {
			host.top().onBackPressed();
			host.step();
		}
		ListView list = view(host.top(), R.id.ListView_Item);
		// 列表重读后, 这个会话已不是好友的 (类型 7)
		assertTrue(host.waitFor(() -> ((MsgBen) list.getAdapter().getItem(0)).mtype == 7, 5000));
		tapRow(list, "贝走");
		chat = waitForScreen(ChatMsgActivity.class, 3000);
		send(chat, "还在吗");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("不是好友，请先添加好友", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.step();
		assertTrue(waitForScreen(HomepageAcivity.class, 3000).getIntent().getLongExtra("id", 0) == b.id);
		host.run(500);
		assertEquals(0, sentBy(a.id).size());
	}

	void send(ChatMsgActivity chat, String text) {
		type(chat, R.id.input_sms, text);
		tap(chat, R.id.send_sms);
	}

	/** A finger drag down the list (DOWN, MOVEs, UP). */
	void drag(View v, int dy) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int i = 1; i <= 6; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 50, 10 + dy * i / 6, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 50, 10 + dy, 0));
		host.step();
	}

	/** Sends a text and waits until it is the n-th at the server and its row carries the stamp the server gave it. */
	private void sent(ChatMsgActivity chat, ListView lv, Acct a, String text, int n) {
		send(chat, text);
		assertTrue(rows(lv).toString(), host.waitFor(() -> sentBy(a.id).size() == n && anyRow(lv, text)
				&& msgs(lv).stream().anyMatch(m -> m.timestamp == sentBy(a.id).get(n - 1).timestamp), 5000));
	}
}
