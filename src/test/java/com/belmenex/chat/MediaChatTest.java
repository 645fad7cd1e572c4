/*
 * Drives the chat screen through voice, picture and face messages, playing the device's side
 * itself. For voice, it writes known bytes into the file the recorder writes, and it lets the
 * shadowed media player report a fixed duration. For pictures, it makes two files in the media
 * store; for faces, it uses the face panel's grid. Each sent message is checked in the backend
 * store, and for files the stored bytes are compared with the bytes the test wrote. Received
 * content is checked in the chat list's rows through the helpers at the end, which locate rows by
 * content type and direction, filter picture messages, and find the face grid.
 */
package com.belmenex.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import android.graphics.drawable.AnimationDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.belmenex.activity.AlbumActivity;
import com.belmenex.activity.MultiImageSelectorActivity;
import com.belmenex.activity.chat.ChatMsgActivity;
import com.belmenex.bean.MsgBen;
import com.belmenex.stub.Store;
import com.belmenex.util.SystemUtil;
import com.welrevel.jnwn.liuyihui.R;

/** C3 voice, C4 pictures, C5 faces. The microphone, speaker and media store are played by the test as the device. */
public class MediaChatTest extends ChatTestBase {

	/** C3: hold to record, release to send the file; a received voice is downloaded and played. */
	@Test
	public void voiceRecordedSentAndReceivedPlayed() throws Exception {
		// The speech cache below lives under the external storage directory, so storage is
		// reported as mounted first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every data source the player opens reports 1000 ms as its duration and 0 ms of
		// preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Acct a = user("阿声"), b = user("贝音");
		befriend(a, b);
		ChatMsgActivity chat = openChat(a, b);
		ListView lv = view(chat, R.id.message_chat_listview);

		// With the input empty, send_sms switches to voice mode, and the 400 ms run lets the
		// speech panel appear.
		tap(chat, R.id.send_sms); // 语音模式
		host.run(400);
		View speech = view(chat, R.id.speech_container);
		assertEquals(View.VISIBLE, speech.getVisibility());
		ImageView hold = view(chat, R.id.speech_imageview_btn);
		// Both touch events share the down time t, so together they form one press-and-release
		// gesture.
		long t = SystemClock.uptimeMillis();
		hold.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 40, 0));
		assertTrue(shows(chat, "松开 结束"));
		// 麦克风: MediaRecorder 写进它的输出文件
		File amr = newest(new File(Environment.getExternalStorageDirectory().getCanonicalPath() + SystemUtil.DOWNLOAD
				+ "speechCache"), ".amr");
		// The newest .amr file in speechCache is the file the recorder is writing. Known bytes are
		// put there so the upload can be compared byte for byte.
		byte[] voice = "#!AMR\n-voice-of-a".getBytes("UTF-8");
		write(amr, voice);
		// Running 2600 ms lets the recording timer advance; the check only needs its "00:0"
		// prefix.
		host.run(2600);
		assertTrue(shows(chat, "00:0"));
		hold.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 40, 40, 0));
		host.step();
		assertTrue(host.waitFor(() -> sentBy(a.id).size() == 1, 8000));
		// A voice message's content has type "s" and an "s" array whose first element is the
		// uploaded file's id, which stored() reads back from the backend.
		JSONObject c = new JSONObject(sentBy(a.id).get(0).content);
		assertEquals("s", c.getString("type"));
		assertArrayEquals(voice, stored(c.getJSONArray("s").getString(0)));

		// 对方发来语音: 点一下, 下载后播放
		byte[] hers = "#!AMR\n-voice-of-b".getBytes("UTF-8");
		// b's voice goes out as a multipart upload with ctype "s" and an empty text.
		ok(postFile("cd/msg/send", b.codec, "v.amr", hers, "text", "", "type", "chats", "ctype", "s", "p", "" + a.id,
				"ct", "" + System.currentTimeMillis()));
		push("{\"t\":1}");
		// find returns null until the list holds a row with ctype 1 and dir 0, so the wait ends
		// once b's voice is listed.
		assertTrue(host.waitFor(() -> find(lv, 1, 0) != null, 8000));
		int pos = find(lv, 1, 0);
		View row = lv.getAdapter().getView(pos, null, lv);
		ImageView play = row.findViewById(R.id.received_iv);
		String fid = new JSONObject(((MsgBen) lv.getAdapter().getItem(pos)).content).getJSONArray("s").getString(0);
		// 服务器一时没有这个文件: 下载失败, 进度条收起并提示; 再点一下重新下载
		File onServer = backend.store().files.get(Long.parseLong(fid)).file, away = new File(onServer + ".away");
		// Moving the backend's file aside makes the first download fail. The app should then toast
		// and hide the progress bar.
		assertTrue(onServer.renameTo(away));
		assertTrue(play.performClick());
		assertTrue(host.waitFor(() -> "下载失败,请检查网络连接".equals(lastToast()), 8000));
		assertEquals(View.GONE, row.findViewById(R.id.received_pb).getVisibility());
		// With the file back in place, a second tap retries the download.
		assertTrue(away.renameTo(onServer));
		assertTrue(play.performClick());
		// The downloaded voice is cached as speechCache, a fixed prefix, the file id and ".sp".
		File cached = new File(Environment.getExternalStorageDirectory().getCanonicalPath() + SystemUtil.DOWNLOAD
				+ "speechCache/ewq233ew4q12fjpjoj" + fid + ".sp");
		// Playback shows as the play icon turning into a running AnimationDrawable.
		assertTrue(host.waitFor(() -> play.getDrawable() instanceof AnimationDrawable, 8000));
		assertTrue(((AnimationDrawable) play.getDrawable()).isRunning());
		assertArrayEquals(hers, java.nio.file.Files.readAllBytes(cached.toPath()));
	}

	/** C4: pick two pictures from the media store, both are sent (each its own row); a tap opens the viewer. */
	@Test
	public void picturesPickedSentAndViewed() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Acct a = user("阿图"), b = user("贝画");
		befriend(a, b);
		// 媒体库里的两张图片
		File f1 = devicePicture("one.png", 8, 8), f2 = devicePicture("two.png", 8, 8);

		ChatMsgActivity chat = openChat(a, b);
		ListView lv = view(chat, R.id.message_chat_listview);
		// The picture button sits in the more panel, which needs 400 ms to open.
		tap(chat, R.id.btn_more);
		host.run(400);
		tap(chat, R.id.btn_picture);
		MultiImageSelectorActivity pick = waitForScreen(MultiImageSelectorActivity.class, 3000);
		GridView grid = view(pick, R.id.grid);
		// The grid must list exactly the two pictures made above before any is selected.
		assertTrue(host.waitFor(() -> grid.getAdapter().getCount() == 2, 5000));
		for (int i = 0; i < 2; i++) {
			// Each item is clicked with its position as the id, which selects it.
			grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
		}
		tap(pick, R.id.commit);
		waitForScreen(ChatMsgActivity.class, 3000);
		assertTrue(host.waitFor(() -> sentBy(a.id).size() == 2, 8000));
		Set<String> got = new HashSet<String>();
		for (Store.Msg m : sentBy(a.id)) {
			JSONObject c = new JSONObject(m.content);
			assertEquals("p", c.getString("type"));
			// Arrays use identity equality, so each stored file is turned into a string. A set
			// also makes the check independent of send order.
			got.add(Arrays.toString(stored(c.getJSONArray("p").getString(0))));
		}
		assertEquals(new HashSet<String>(Arrays.asList(Arrays.toString(Files.readAllBytes(f1.toPath())),
				Arrays.toString(Files.readAllBytes(f2.toPath())))), got);
		// 两张图各占一行, 都已发出
		assertTrue(host.waitFor(() -> pictures(lv).size() == 2 && pictures(lv).get(1).status == 0
				&& pictures(lv).get(0).status == 0, 5000));

		// find(lv, 2, 1) gives the last row with ctype 2 and dir 1, one of the two pictures just
		// sent.
		int pos = find(lv, 2, 1);
		View row = lv.getAdapter().getView(pos, null, lv);
		// Tapping the picture opens the viewer, whose "/2" counter shows that both pictures are
		// browsable.
		assertTrue(row.findViewById(R.id.send_iv).performClick());
		host.step();
		AlbumActivity album = waitForScreen(AlbumActivity.class, 3000);
		assertTrue(texts(album.getWindow().getDecorView()).toString(), shows(album, "/2"));
	}

	/** C5: the face panel puts a face into the text; it is sent as its token and shown as a picture. */
	@Test
	public void faceInsertedSentAndShown() throws Exception {
		Acct a = user("阿笑"), b = user("贝乐");
		befriend(a, b);
		ChatMsgActivity chat = openChat(a, b);
		ListView lv = view(chat, R.id.message_chat_listview);
		tap(chat, R.id.btn_more);
		host.run(400);
		// The face button is in the more panel too, so it is opened first.
		tap(chat, R.id.btn_face_iv);
		host.run(400);
		ViewGroup panel = view(chat, R.id.chat_face_container);
		assertEquals(View.VISIBLE, panel.getVisibility());
		// The panel nests its pages, so the first GridView is found depth-first.
		GridView faces = firstGrid(panel);
		assertNotNull("face page", faces);
		type(chat, R.id.input_sms, "哈哈");
		((TextView) view(chat, R.id.input_sms)).requestFocus();
		((android.widget.EditText) view(chat, R.id.input_sms)).setSelection(2);
		// The cursor is set at the end of "哈哈" (selection 2), so the face token is inserted there.
		faces.performItemClick(faces.getAdapter().getView(2, null, faces), 2, 2);
		String token = "#[face/png/f_static_002.png]#";
		assertEquals("哈哈" + token, ((TextView) view(chat, R.id.input_sms)).getText().toString());
		tap(chat, R.id.send_sms);
		assertTrue(host.waitFor(() -> sentBy(a.id).size() == 1, 8000));
		assertEquals("哈哈" + token, new JSONObject(sentBy(a.id).get(0).content).getJSONArray("t").getString(0));
		// find(lv, 0, 1) gives the last row with ctype 0 and dir 1, the text just sent.
		int pos = find(lv, 0, 1);
		TextView bubble = lv.getAdapter().getView(pos, null, lv).findViewById(R.id.send_content_tv);
		Spanned shown = (Spanned) bubble.getText();
		// The bubble renders the token as exactly one ImageSpan, not as literal text.
		assertEquals(1, shown.getSpans(0, shown.length(), ImageSpan.class).length);
	}

	/**
	 * Returns the matching file with the latest modification time; with >=, a tie goes to the one
	 * listed later. It fails the test when none matches.
	 */
	static File newest(File dir, String ext) {
		File best = null;
		for (File f : dir.listFiles()) {
			if (f.getName().endsWith(ext) && (best == null || f.lastModified() >= best.lastModified())) best = f;
		}
		assertNotNull("no " + ext + " in " + dir, best);
		return best;
	}

	/** Position (in the list's adapter) of the last message of that content type and direction, or null. */
	static Integer find(ListView lv, int ctype, int dir) {
		// The walk runs from the end, so the last match wins; items that are not MsgBen, such as
		// the pull-down head, are skipped. The boxed Integer is null when nothing matches.
		ListAdapter ad = lv.getAdapter();
		for (int i = ad.getCount() - 1; i >= 0; i--) {
			if (ad.getItem(i) instanceof MsgBen) {
				MsgBen m = (MsgBen) ad.getItem(i);
				if (m.ctype == ctype && m.dir == dir) return i;
			}
		}
		return null;
	}

	/**
	 * Keeps adapter order, so index 0 is the earliest picture listed.
	 */
	static List<MsgBen> pictures(ListView lv) {
		List<MsgBen> out = new ArrayList<MsgBen>();
		for (MsgBen m : msgs(lv)) if (m.ctype == 2) out.add(m);
		return out;
	}

	/**
	 * Depth-first: a GridView is returned as is, a ViewGroup's children are searched in order, and
	 * anything else yields null.
	 */
	static GridView firstGrid(View v) {
		if (v instanceof GridView) return (GridView) v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				GridView x = firstGrid(g.getChildAt(i));
				if (x != null) return x;
			}
		}
		return null;
	}
}
