package com.belmenex.circle;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belmenex.activity.find.FCPageActivity;
import com.belmenex.activity.find.FCcommentActivity;
import com.belmenex.activity.find.FriendsCircleActivity;
import com.belmenex.stub.Store;
import com.welrevel.jnwn.liuyihui.R;

/** E5 another user's circle page and a post's detail with its comments (E3 there). */
public class FCPageTest extends CircleBase {

	private Store.Reply replyWith(String text) {
		for (Store.Reply r : backend.store().replies.values()) if (r.content.contains(text)) return r;
		return null;
	}

	private TextView replyLine(View row, String text) {
		LinearLayout l = (LinearLayout) row.findViewById(R.id.fc_comment_layout);
		for (int i = 0; i < l.getChildCount(); i++) {
			TextView t = (TextView) l.getChildAt(i);
			if (t.getText().toString().contains(text)) return t;
		}
		throw new AssertionError("no reply " + text + " in " + texts(l));
	}

	/** The feed, once it holds n posts; the first post's face opens the friend's circle page, returned once it holds n too. */
	private FCPageActivity openFriendsPage(int n) {
		FriendsCircleActivity f = openFeed();
		ListView feed = view(f, R.id.listview);
		assertTrue(host.waitFor(() -> feed.getAdapter().getCount() == n, 10000));
		assertTrue(row(feed, 0).findViewById(R.id.face_icon).performClick());
		host.step();
		FCPageActivity page = waitForScreen(FCPageActivity.class, 3000);
		ListView lv = view(page, R.id.listview);
		assertTrue(host.waitFor(() -> lv.getAdapter().getCount() == n, 10000));
		return page;
	}

	@Test
	public void friendsPageAndPostDetail() throws Exception {
		makeFriends();
		friendPosts("早一点的动态");
		long his = friendPosts("他的新动态");
		assertOk(post("cd/cof/addReply", friendCodec, "fid", "" + his, "t", "自己的沙发", "rid", "0", "pid", "0"));
		// the friend's face opens his circle page
		FCPageActivity page = openFriendsPage(2);
		assertTrue(shows(page, "小明"));
		ListView lv = view(page, R.id.listview);
		assertTrue(waitShows(page, "他的新动态"));
		assertTrue(row(lv, 0).findViewById(R.id.relative).performClick());
		host.step();
		FCcommentActivity d = waitForScreen(FCcommentActivity.class, 3000);
		ListView dl = view(d, R.id.listView);
		assertTrue(waitShows(d, "自己的沙发"));

		// like
		assertTrue(row(dl, 0).findViewById(R.id.friendsc_like_btn).performClick());
		assertTrue(host.waitFor(() -> backend.store().themes.get(his).likes.contains(meId), 5000));
		// comment on the post; the send button can be used again for a second one
		assertTrue(row(dl, 0).findViewById(R.id.friendsc_comment_btn).performClick());
		host.step();
		type(d, R.id.input_sms, "第一条评论");
		tap(d, R.id.send_sms);
		assertTrue(host.waitFor(() -> replyWith("第一条评论") != null, 5000));
		assertTrue(host.waitFor(() -> view(d, R.id.send_sms).isEnabled(), 5000));
		assertTrue(waitShows(d, "第一条评论"));
		settle();
		assertTrue(row(dl, 0).findViewById(R.id.friendsc_comment_btn).performClick());
		host.step();
		type(d, R.id.input_sms, "第二条评论");
		tap(d, R.id.send_sms);
		assertTrue(host.waitFor(() -> replyWith("第二条评论") != null, 5000));
		assertEquals(his, replyWith("第二条评论").themeId);
		settle();

		// his reply on his post is not mine to delete: nothing is offered
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(replyLine(row(dl, 0), "自己的沙发").performLongClick());
		host.step();
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		// mine is
		assertTrue(host.waitFor(() -> texts(row(dl, 0)).toString().contains("第一条评论"), 5000));
		assertTrue(replyLine(row(dl, 0), "第一条评论").performLongClick());
		org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		host.step();
		assertTrue(host.waitFor(() -> replyWith("第一条评论") == null, 5000));
		assertTrue(host.waitFor(() -> !texts(row(dl, 0)).toString().contains("第一条评论"), 5000));
		assertNotNull(replyWith("自己的沙发"));
	}

	@Test
	public void eachRowShowsOnlyItsOwnPictures() throws Exception {
		makeFriends();
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' };
		postTheme(friendCodec, "一张图", "p", "a.png", png);
		// then nine posts of four pictures each
		for (int i = 0; i < 9; i++) {
			Store.Theme t = backend.store().themes.get(postTheme(friendCodec, "四张图" + i, "p", "a.png", png));
			JSONObject c = new JSONObject(t.content);
			String pic = c.getJSONArray("p").getString(0);
			t.content = c.put("p", new JSONArray().put(pic).put(pic).put(pic).put(pic)).toString();
		}
		FCPageActivity page = openFriendsPage(10);
		ListView lv = view(page, R.id.listview);
		// the last row, drawn in a view reused from a four-picture row, shows its one picture only
		View last = row(lv, 9);
		assertTrue(texts(last).toString().contains("一张图"));
		assertEquals(View.VISIBLE, last.findViewById(R.id.alum_image_1).getVisibility());
		assertEquals(View.GONE, last.findViewById(R.id.alum_image_2).getVisibility());
	}
}
