package com.belmenex.circle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belmenex.activity.find.FriendsCircleActivity;
import com.belmenex.db.Sqlite3;
import com.belmenex.stub.Store;
import com.welrevel.jnwn.liuyihui.R;

/** E3 in the feed: like, reply (to a post and to a reply), delete a reply and a post; the rules behind them. */
public class CircleActionsTest extends CircleBase {

	private View rowWith(ListView lv, String text) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View v = row(lv, i);
			if (texts(v).toString().contains(text)) return v;
		}
		throw new AssertionError("no row with " + text);
	}

	private TextView replyLine(View row, String text) {
		LinearLayout l = (LinearLayout) row.findViewById(R.id.fc_comment_layout);
		for (int i = 0; i < l.getChildCount(); i++) {
			TextView t = (TextView) l.getChildAt(i);
			if (t.getText().toString().contains(text)) return t;
		}
		throw new AssertionError("no reply " + text + " in " + texts(l));
	}

	private Store.Reply replyWith(String text) {
		for (Store.Reply r : backend.store().replies.values()) if (r.content.contains(text)) return r;
		return null;
	}

	@Test
	public void likeReplyAndDeleteInTheFeed() throws Exception {
		makeFriends();
		long his = friendPosts("他的动态");
		long friendReply = assertOk(post("cd/cof/addReply", friendCodec, "fid", "" + his, "t", "沙发", "rid", "0", "pid", "0"))
				.getJSONObject("result").getLong("id");
		FriendsCircleActivity f = openFeed();
		ListView lv = view(f, R.id.listview);
		assertTrue(waitShows(f, "沙发"));

		// like: the icon and count change, the backend holds the like, the local row is marked
		View row = rowWith(lv, "他的动态");
		assertTrue(row.findViewById(R.id.friendsc_like_btn).performClick());
		TextView count = (TextView) row.findViewById(R.id.friendsc_likecount_tv);
		assertTrue(host.waitFor(() -> count.getText().toString().equals("(1)"), 5000));
		assertTrue(backend.store().themes.get(his).likes.contains(meId));
		assertTrue(host.waitFor(() -> {
			Sqlite3 db = new Sqlite3(f);
			int l = db.getThemesBelong(his).get(0).getIsLike();
			db.closeDB();
			return l == 1;
		}, 3000));

		// reply to the post: comment button, type, send; the button is usable again afterwards
		assertTrue(row.findViewById(R.id.friendsc_comment_btn).performClick());
		host.step();
		assertEquals(View.VISIBLE, view(f, R.id.friendsc_edit_layout).getVisibility());
		type(f, R.id.input_sms, "我来评论");
		tap(f, R.id.send_sms);
		assertTrue(host.waitFor(() -> replyWith("我来评论") != null, 5000));
		assertEquals(his, replyWith("我来评论").themeId);
		assertTrue(host.waitFor(() -> view(f, R.id.send_sms).isEnabled(), 5000));

		// reply to the friend's reply: tap it; the reply names it
		assertTrue(replyLine(rowWith(lv, "他的动态"), "沙发").performClick());
		host.step();
		type(f, R.id.input_sms, "回你一句");
		tap(f, R.id.send_sms);
		assertTrue(host.waitFor(() -> replyWith("回你一句") != null, 5000));
		assertEquals(friendReply, replyWith("回你一句").rid);
		assertEquals(friendId, replyWith("回你一句").pid);
		assertTrue(host.waitFor(() -> view(f, R.id.send_sms).isEnabled(), 5000));
		settle();

		// the friend's reply on his post is not mine to delete: a long press offers nothing
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(replyLine(rowWith(lv, "他的动态"), "沙发").performLongClick());
		host.step();
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		// my own reply: long press -> 删除
		assertTrue(host.waitFor(() -> texts(rowWith(lv, "他的动态")).toString().contains("我来评论"), 10000));
		assertTrue(replyLine(rowWith(lv, "他的动态"), "我来评论").performLongClick());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		host.step();
		assertTrue(host.waitFor(() -> replyWith("我来评论") == null, 5000));
		assertTrue(host.waitFor(() -> !texts(rowWith(lv, "他的动态")).toString().contains("我来评论"), 5000));
		assertNotNull(backend.store().replies.get(friendReply));
	}

	@Test
	public void deleteMyPostAndReplyToADeletedPost() throws Exception {
		makeFriends();
		long mine = assertOk(post("cd/cof/addTheme", meCodec, "t", "我要删掉的", "other", "0")).getJSONObject("result").getLong("id");
		long his = friendPosts("马上消失");
		FriendsCircleActivity f = openFeed();
		ListView lv = view(f, R.id.listview);
		assertTrue(waitShows(f, "我要删掉的"));
		// only my own post offers 删除
		assertEquals(View.GONE, rowWith(lv, "马上消失").findViewById(R.id.friendsc_delete_tv).getVisibility());
		View del = rowWith(lv, "我要删掉的").findViewById(R.id.friendsc_delete_tv);
		assertEquals(View.VISIBLE, del.getVisibility());
		assertTrue(del.performClick());
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
		host.step();
		assertTrue(host.waitFor(() -> !backend.store().themes.containsKey(mine), 5000));
		assertTrue(host.waitFor(() -> !shows(f, "我要删掉的"), 5000));
		assertTrue(host.waitFor(() -> {
			Sqlite3 db = new Sqlite3(f);
			int n = db.getThemesBelong(mine).size();
			db.closeDB();
			return n == 0;
		}, 3000));

		// the friend deletes his post meanwhile: my reply fails, says so, and the button works again
		assertTrue(rowWith(lv, "马上消失").findViewById(R.id.friendsc_comment_btn).performClick());
		host.step();
		assertOk(post("cd/cof/deleteTheme", friendCodec, "themeid", "" + his));
		type(f, R.id.input_sms, "还在吗");
		tap(f, R.id.send_sms);
		assertTrue(host.waitFor(() -> "发送失败".equals(lastToast()), 5000));
		assertTrue(view(f, R.id.send_sms).isEnabled());
		assertNull(replyWith("还在吗"));
	}
}
