package com.belmenex.chat;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.json.JSONObject;

import com.belmenex.activity.MainActivity;
import com.belmenex.activity.chat.ChatMsgActivity;
import com.belmenex.bean.MsgBen;
import com.belmenex.host.AppTestBase;
import com.belmenex.stub.Store;
import com.welrevel.jnwn.liuyihui.R;

/** Two users, the app's start and login, and the push as JPush hands it to the app. */
public abstract class ChatTestBase extends AppTestBase {

	static final String PWD = "123456";

	/** A registered user, logged in at the backend as his other device. */
	static class Acct {
		String phone, nick, codec;
		long id;
	}

	static Acct user(String nick) throws Exception {
		Acct a = new Acct();
		a.nick = nick;
		a.phone = register(nick, PWD);
		JSONObject r = post("cd/lg/login", null, "logname", a.phone, "password", PWD).getJSONObject("result");
		a.codec = r.getString("codec");
		a.id = r.getLong("id");
		return a;
	}

	static JSONObject ok(JSONObject r) throws Exception {
		assertTrue(r.toString(), r.getJSONObject("header").getBoolean("result"));
		return r;
	}

	/** b asks a to be friends and a agrees, both from their other devices. */
	static void befriend(Acct a, Acct b) throws Exception {
		long ts = ok(post("cd/addressbook/friend/apply", b.codec, "puserid", "" + a.id, "abg", "0", "remark", "",
				"apply", "我是" + b.nick)).getJSONObject("result").getLong("timestamp");
		ok(post("cd/addressbook/friend/agree", a.codec, "timestamp", "" + ts, "abg", "0", "remark", ""));
	}

	/** A text message from another device. */
	static void say(Acct from, long to, String type, String text) throws Exception {
		ok(post("cd/msg/send", from.codec, "text", text, "type", type, "ctype", "t", "p", "" + to, "ct",
				"" + System.currentTimeMillis()));
	}

	/** A multipart POST with one file part, as another device sends a picture, a voice or a group face. */
	static JSONObject postFile(String path, String codec, String fileName, byte[] data, String... kv) throws Exception {
		String bd = "----chattest" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < kv.length; i += 2) {
			body.write(("--" + bd + "\r\nContent-Disposition: form-data; name=\"" + kv[i] + "\"\r\n\r\n").getBytes("UTF-8"));
			body.write(kv[i + 1].getBytes("UTF-8"));
			body.write("\r\n".getBytes("UTF-8"));
		}
		body.write(("--" + bd + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		body.write(data);
		body.write(("\r\n--" + bd + "--\r\n").getBytes("UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + path).openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + bd);
		c.setRequestProperty("codec", codec);
		c.getOutputStream().write(body.toByteArray());
		java.util.Scanner s = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
		return new JSONObject(s.hasNext() ? s.next() : "{}");
	}

	/** From the launcher: splash, guide, login; returns the main screen. */
	MainActivity login(Acct a) {
		return loginFromStart(a.phone, PWD);
	}

	/** a logs in; b's greeting arrives by push; a opens the talk from the message list. */
	ChatMsgActivity openChat(Acct a, Acct b) throws Exception {
		MainActivity main = login(a);
		ListView list = view(main, R.id.ListView_Item);
		say(b, a.id, "chats", "你好");
		push("{\"t\":1}");
		assertTrue(rows(list).toString(), host.waitFor(() -> anyRow(list, "你好"), 8000));
		tapRow(list, b.nick);
		ChatMsgActivity chat = waitForScreen(ChatMsgActivity.class, 3000);
		ListView lv = view(chat, R.id.message_chat_listview);
		assertTrue(host.waitFor(() -> anyRow(lv, "你好"), 5000));
		return chat;
	}

	/** What each row of the list shows, as the adapter binds it. */
	static List<String> rows(ListView lv) {
		List<String> out = new ArrayList<String>();
		ListAdapter ad = lv.getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			out.add(String.join(" | ", texts(ad.getView(i, null, lv))));
		}
		return out;
	}

	/** Taps the first row that shows the text. */
	void tapRow(ListView lv, String text) {
		ListAdapter ad = lv.getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			View v = ad.getView(i, null, lv);
			if (String.join(" | ", texts(v)).contains(text)) {
				lv.performItemClick(v, i, ad.getItemId(i));
				host.step();
				return;
			}
		}
		throw new AssertionError("no row with " + text + " in " + rows(lv));
	}

	/** The row view (bound by the adapter) that shows the text. */
	static View row(ListView lv, String text) {
		ListAdapter ad = lv.getAdapter();
		for (int i = ad.getCount() - 1; i >= 0; i--) {
			View v = ad.getView(i, null, lv);
			if (String.join(" | ", texts(v)).contains(text)) return v;
		}
		throw new AssertionError("no row with " + text + " in " + rows(lv));
	}

	/** The messages the chat list holds (its rows without the pull-down head). */
	static List<MsgBen> msgs(ListView lv) {
		List<MsgBen> out = new ArrayList<MsgBen>();
		ListAdapter ad = lv.getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			if (ad.getItem(i) instanceof MsgBen) out.add((MsgBen) ad.getItem(i));
		}
		return out;
	}

	static boolean anyRow(ListView lv, String text) {
		for (String r : rows(lv)) if (r.contains(text)) return true;
		return false;
	}

	/** The backend's messages from that user, oldest first. */
	static List<Store.Msg> sentBy(long from) {
		List<Store.Msg> out = new ArrayList<Store.Msg>();
		synchronized (backend.store()) {
			for (Store.Msg m : backend.store().messages) if (m.from == from) out.add(m);
		}
		return out;
	}

	static byte[] stored(String fileId) throws Exception {
		return Files.readAllBytes(backend.store().files.get(Long.parseLong(fileId)).file.toPath());
	}

	static File write(File f, byte[] data) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return f;
	}
}
