/*
 * Tests for the user's own circle and the screens its rows open. Each test first calls
 * makeFriends, which fills meCodec, meId and friendCodec, and seeds themes and replies straight at
 * the backend. The app is then driven from login through the feed into my circle, and into the
 * picture, video or text screen of a row. Results are checked in two places: in the backend store
 * (likes, replies, deleted themes) and on screen.
 */
package com.belmenex.circle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belmenex.activity.find.CommentActivity;
import com.belmenex.activity.find.FriendsCircleActivity;
import com.belmenex.activity.find.MyFriendsCricleActivity;
import com.belmenex.activity.show.ShowCommentActivity;
import com.belmenex.activity.show.ShowPictrueActivity;
import com.belmenex.activity.show.ShowVideoPlayerActivity;
import com.belmenex.activity.show.ShowWordsActivity;
import com.belmenex.stub.Store;
import com.welrevel.jnwn.liuyihui.R;

/** E4 my circle and its picture, video and text screens with their comments (E3 there), E7 the comment screen. */
public class MyCircleTest extends CircleBase {

	/**
	 * Short payloads sent through postTheme as the file part of picture and video themes; the
	 * tests only check that those themes exist and open their screens.
	 */
	private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' };
	private static final byte[] MP4 = { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0, 'm', 'p', '4', '2', 'i', 's', 'o', 'm' };

	/**
	 * Returns the first stored reply whose content contains the text, or null; tests wait on null
	 * to confirm a delete reached the backend.
	 */
	private Store.Reply replyWith(String text) {
		for (Store.Reply r : backend.store().replies.values()) if (r.content.contains(text)) return r;
		return null;
	}

	/**
	 * Waits until the feed holds exactly posts rows before tapping my face, so the local sync is
	 * done; the count covers the friend's posts too (2 in the text test: mine plus the friend's
	 * one). Then waits for my name from makeFriends.
	 */
	private MyFriendsCricleActivity openMine(int posts) {
		FriendsCircleActivity f = openFeed();
		ListView feed = view(f, R.id.listview);
		assertTrue(host.waitFor(() -> feed.getAdapter().getCount() == posts, 10000));
		tap(f, R.id.fc_face_iv);
		MyFriendsCricleActivity m = waitForScreen(MyFriendsCricleActivity.class, 3000);
		assertTrue(waitShows(m, "小红"));
		return m;
	}

	/** Opens the row of my circle that shows the text. */
	private void openRow(MyFriendsCricleActivity m, String text) {
		// Lays out each position through row(), because a ListView has child views only for
		// laid-out rows; fails if no row carries the text.
		ListView lv = view(m, R.id.listview);
		assertTrue(host.waitFor(() -> lv.getAdapter().getCount() > 0, 5000));
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View r = row(lv, i);
			if (texts(r).toString().contains(text)) {
				assertTrue(r.findViewById(R.id.relative).performClick());
				host.step();
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/**
	 * Checks the like at the backend (meId in the theme's likes), then runs 300 ms to confirm the
	 * screen stays on top, and reads tag 1 on the like icon as the liked state.
	 */
	private void like(Activity a, long theme) {
		tap(a, R.id.showablum_edite);
		assertTrue(host.waitFor(() -> backend.store().themes.get(theme).likes.contains(meId), 5000));
		host.run(300);
		assertSame("still on the screen after the like", a, host.top());
		assertEquals(1, view(a, R.id.like_imageview).getTag());
	}

	@Test
	public void textPostLikeCommentDetailAndDelete() throws Exception {
		makeFriends();
		long words = assertOk(post("cd/cof/addTheme", meCodec, "t", "只有文字", "other", "0")).getJSONObject("result").getLong("id");
		long other = friendPosts("朋友的动态");
		// The friend's reply id is kept to check that my answer to it carries that id as its rid.
		long his = assertOk(post("cd/cof/addReply", friendCodec, "fid", "" + words, "t", "路过", "rid", "0", "pid", "0")).getJSONObject("result").getLong("id");
		MyFriendsCricleActivity m = openMine(2);
		// openMine counted 2 feed rows, but my circle must list only my post, not the friend's.
		assertFalse("only my own posts", shows(m, "朋友的动态"));
		openRow(m, "只有文字");
		ShowWordsActivity w = waitForScreen(ShowWordsActivity.class, 3000);
		assertTrue(shows(w, "只有文字"));
		like(w, words);

		// E7 评论: an empty comment is refused; a comment is sent and the screen closes
		tap(w, R.id.comment_imageview);
		CommentActivity c = waitForScreen(CommentActivity.class, 3000);
		assertTrue(shows(c, "评论"));
		tap(c, R.id.finish_btn);
		assertEquals("输入不能为空", lastToast());
		type(c, R.id.send_edit, "自己顶一下");
		tap(c, R.id.finish_btn);
		waitForScreen(ShowWordsActivity.class, 5000);
		assertNotNull(replyWith("自己顶一下"));
		assertEquals(words, replyWith("自己顶一下").themeId);

		// 详细: the post with its replies; reply to the friend's reply, then delete it (my post)
		tap(w, R.id.detailed_imageview);
		ShowCommentActivity sc = waitForScreen(ShowCommentActivity.class, 3000);
		assertTrue(waitShows(sc, "路过"));
		assertTrue(waitShows(sc, "小红:自己顶一下"));
		ListView lv = view(sc, R.id.listView);
		LinearLayout replies = (LinearLayout) row(lv, 0).findViewById(R.id.fc_comment_layout);
		TextView hisLine = null;
		// Clicking the friend's line makes him the reply target, so the reply sent next is linked
		// to his reply id.
		for (int i = 0; i < replies.getChildCount(); i++) {
			if (((TextView) replies.getChildAt(i)).getText().toString().contains("路过")) hisLine = (TextView) replies.getChildAt(i);
		}
		assertNotNull(hisLine);
		assertTrue(hisLine.performClick());
		host.step();
		type(sc, R.id.input_sms, "谢谢光临");
		tap(sc, R.id.send_sms);
		assertTrue(host.waitFor(() -> replyWith("谢谢光临") != null, 5000));
		assertEquals(his, replyWith("谢谢光临").rid);
		assertTrue(host.waitFor(() -> view(sc, R.id.send_sms).isEnabled(), 5000));
		settle();
		// the theme's owner may delete the friend's reply
		replies = (LinearLayout) row(lv, 0).findViewById(R.id.fc_comment_layout);
		for (int i = 0; i < replies.getChildCount(); i++) {
			if (((TextView) replies.getChildAt(i)).getText().toString().contains("路过")) hisLine = (TextView) replies.getChildAt(i);
		}
		assertTrue(hisLine.performLongClick());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		host.step();
		assertTrue(host.waitFor(() -> replyWith("路过") == null, 5000));
		tap(sc, R.id.btn_back);

		// delete the post from its screen: my circle drops the row
		waitForScreen(ShowWordsActivity.class, 3000);
		tap(w, R.id.finish_btn);
		// The delete asks for confirmation first; the positive button is what removes the theme.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick());
		host.step();
		waitForScreen(MyFriendsCricleActivity.class, 5000);
		// Only my text post is gone from the store; the friend's post from the same setup remains.
		assertFalse(backend.store().themes.containsKey(words));
		assertTrue(backend.store().themes.containsKey(other));
		assertTrue(host.waitFor(() -> !shows(m, "只有文字"), 3000));
	}

	@Test
	public void pictureAndVideoPosts() throws Exception {
		makeFriends();
		assertOk(post("cd/cof/addTheme", meCodec, "t", "只有文字", "other", "0"));
		long pic = postTheme(meCodec, "一张图片", "p", "a.png", PNG);
		long vid = postTheme(meCodec, "一段视频", "v", "a.mp4", MP4);
		MyFriendsCricleActivity m = openMine(3);
		// a pull down reloads my circle and ends
		row(view(m, R.id.listview), 0);
		pull(view(m, R.id.show_refresh_view), 200);
		assertTrue(host.waitFor(() -> shows(m, "刷新成功"), 5000));
		// After the success text, settle idles one second so the refreshing header is gone before
		// the check.
		settle();
		assertFalse(shows(m, "正在刷新"));
		openRow(m, "一张图片");
		ShowPictrueActivity p = waitForScreen(ShowPictrueActivity.class, 3000);
		assertTrue(shows(p, "一张图片"));
		like(p, pic);
		tap(p, R.id.btn_back);
		waitForScreen(MyFriendsCricleActivity.class, 3000);
		openRow(m, "一段视频");
		ShowVideoPlayerActivity v = waitForScreen(ShowVideoPlayerActivity.class, 3000);
		assertTrue(shows(v, "一段视频"));
		// The video screen must hold a wake lock while it plays.
		assertTrue("the screen stays on while the video plays", ShadowPowerManager.getLatestWakeLock().isHeld());
		like(v, vid);
	}
}
