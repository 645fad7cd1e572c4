package com.belmenex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import com.belmenex.activity.MainActivity;
import com.belmenex.activity.chat.ChatMsgActivity;
import com.belmenex.stub.Store;
import com.welrevel.jnwn.liuyihui.R;

/** C1 message list, C2 text chat (send, receive, history, resend), and a message to someone no longer a friend. */
public class ChatTest extends ChatTestBase {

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
	 * stay.
	 */
	@Test
	public void sendFailsWhenNotFriendsAndIsResent() throws Exception {
		Acct a = user("阿强"), b = user("贝拉");
		befriend(a, b);
		mark("start");
		MainActivity main = login(a);
		mark("logged in");
		ListView list = view(main, R.id.ListView_Item);
		say(b, a.id, "chats", "在吗");
		push("{\"t\":1}");
		assertTrue(host.waitFor(() -> anyRow(list, "在吗"), 8000));
		tapRow(list, "贝拉");
		ChatMsgActivity chat = waitForScreen(ChatMsgActivity.class, 3000);
		ListView lv = view(chat, R.id.message_chat_listview);

		mark("chat");
		send(chat, "在的");
		send(chat, "有事吗");
		assertTrue(host.waitFor(() -> sentBy(a.id).size() == 2, 8000));
		assertTrue(rows(lv).toString(), host.waitFor(() -> anyRow(lv, "在的") && anyRow(lv, "有事吗"), 5000));
		assertEquals("{\"type\":\"t\",\"t\":[\"有事吗\"]}", sentBy(a.id).get(1).content);

		// 对方 (另一台设备) 删除了好友
		ok(post("cd/addressbook/del", b.codec, "puserid", "" + a.id));
		mark("sent 2");
		send(chat, "还在吗");
		assertTrue(host.waitFor(() -> "发送失败".equals(lastToast()), 8000));
		assertTrue(host.waitFor(() -> row(lv, "还在吗").findViewById(R.id.send_status).getVisibility() == View.VISIBLE, 5000));
		assertEquals(2, sentBy(a.id).size());

		// 又成了好友, 点红色图标重发
		mark("failed");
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
}
