/*
 * Sets up a group through the backend as the owner's and member's other devices, then drives the
 * member's app from the address book's group list to the group page and into its chat. A typed
 * message is checked in the backend store as a group message carrying the group id. The owner's
 * reply then arrives by push while the chat is open and must show with his name. Finally the test
 * backs out to the message list, which must show the group's conversation with no unread count.
 * groupWith is static so other tests can build a group the same way.
 */
package com.belmenex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;

import com.belmenex.activity.MainActivity;
import com.belmenex.activity.chat.ChatMsgActivity;
import com.belmenex.addressbook.AddressBookActivity;
import com.belmenex.addressbook.GroupActivity;
import com.belmenex.addressbook.GroupDetailActivity;
import com.belmenex.stub.Store;
import com.welrevel.jnwn.liuyihui.R;

/** C6: group chat, reached from the group's home page through the address book. */
public class GroupChatTest extends ChatTestBase {

	/** b makes a group and invites a, who joins from his other device; returns the group id. */
	static long groupWith(Acct owner, Acct member, String name) throws Exception {
		// The group is created by a multipart upload carrying a face file plus the name and
		// profile fields; its id comes back under result.group.id.
		long gid = ok(postFile("cd/group/create", owner.codec, "face.png", "PNG-face".getBytes("UTF-8"), "gname", name,
				"pro", "周末一起玩")).getJSONObject("result").getJSONObject("group").getLong("id");
		ok(post("cd/group/invite/", owner.codec, "userids", "" + member.id, "groupid", "" + gid));
		// The invite's response is not read; the timestamp that agree needs is taken from the
		// backend's stored request of type 11 addressed to the member for this group. If no such
		// request exists, ts stays 0 and agree is sent with 0.
		long ts = 0;
		// The store is locked here, as sentBy also does, while its request map is scanned.
		synchronized (backend.store()) {
			for (Store.Request r : backend.store().requests.values()) {
				if (r.type == 11 && r.to == member.id && r.groupId == gid) ts = r.timestamp;
			}
		}
		ok(post("cd/group/agree", member.codec, "timestamp", "" + ts));
		return gid;
	}

	@Test
	public void groupChatFromGroupPage() throws Exception {
		Acct a = user("阿群"), b = user("贝主");
		// The two must be friends before the owner invites the member.
		befriend(a, b);
		long gid = groupWith(b, a, "周末群");
		MainActivity main = login(a);
		ListView list = view(main, R.id.ListView_Item);
		tap(main, R.id.fragmetn_menu_right);
		AddressBookActivity book = waitForScreen(AddressBookActivity.class, 3000);
		tap(book, R.id.groupBtn);
		GroupActivity groups = waitForScreen(GroupActivity.class, 3000);
		ListView gl = view(groups, R.id.groups_list);
		assertTrue(rows(gl).toString(), host.waitFor(() -> anyRow(gl, "周末群"), 8000));
		tapRow(gl, "周末群");
		GroupDetailActivity page = waitForScreen(GroupDetailActivity.class, 3000);
		assertTrue(host.waitFor(() -> shows(page, "周末一起玩"), 8000));
		tap(page, R.id.group_chat);
		ChatMsgActivity chat = waitForScreen(ChatMsgActivity.class, 3000);
		assertTrue(shows(chat, "周末群"));

		type(chat, R.id.input_sms, "大家好");
		tap(chat, R.id.send_sms);
		// This waits until the backend holds exactly one message from a, so the tap really went
		// out.
		assertTrue(host.waitFor(() -> sentBy(a.id).size() == 1, 8000));
		Store.Msg m = sentBy(a.id).get(0);
		assertEquals("group", m.type);
		assertEquals(gid, m.groupId);
		// The stored content is JSON whose "t" array holds the text as its first element.
		assertEquals("大家好", new JSONObject(m.content).getJSONArray("t").getString(0));

		// 群主回复, 推送到来时正在群聊: 显示他的名字和消息, 不记未读
		say(b, gid, "group", "欢迎欢迎");
		// The push carries only t=1, which makes the app fetch. rows joins a row's texts with " |
		// ", so the sender's name and the message appear as "贝主 | 欢迎欢迎".
		push("{\"t\":1}");
		ListView lv = view(chat, R.id.message_chat_listview);
		assertTrue(rows(lv).toString(), host.waitFor(() -> anyRow(lv, "贝主 | 欢迎欢迎") && anyRow(lv, "大家好"), 8000));

		// 回到消息列表: 群的会话, 已读
		while (!(host.top() instanceof MainActivity)) {
			// Each back press is followed by a step so the screen finishes closing before top() is
			// checked again.
			host.top().onBackPressed();
			host.step();
		}
		// "周末群 | " needs the group name followed by another text in the same row.
		assertTrue(rows(list).toString(), host.waitFor(() -> anyRow(list, "周末群 | ") && anyRow(list, "欢迎欢迎"), 8000));
		// An unread count would follow the last message in the row's joined texts, so "欢迎欢迎 | 1"
		// must not appear.
		assertTrue(rows(list).toString(), !anyRow(list, "欢迎欢迎 | 1"));
	}
}
