package com.belmenex.circle;

import static org.junit.Assert.*;

import org.junit.Test;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belmenex.activity.find.FCUnreadActivity;
import com.belmenex.activity.find.FriendsCircleActivity;
import com.belmenex.activity.show.ShowCommentActivity;
import com.belmenex.db.Sqlite3;
import com.welrevel.jnwn.liuyihui.R;

/** E1 the feed (sync into the local tables, like counts, load more) and E6 the unread replies. */
public class CircleFeedTest extends CircleBase {

	@Test
	public void feedSyncsLikeCountsAndLoadsMore() throws Exception {
		makeFriends();
		long first = friendPosts("动态1");
		for (int i = 2; i <= 11; i++) friendPosts("动态" + i);
		assertOk(post("cd/praise/", friendCodec, "id", "" + first, "type", "COF"));
		FriendsCircleActivity f = openFeed();
		assertTrue(waitShows(f, "动态11"));
		ListView lv = view(f, R.id.listview);
		assertEquals(10, lv.getAdapter().getCount());
		Sqlite3 db = new Sqlite3(f);
		assertEquals(10, db.getThemes(0).size());
		assertEquals(11, db.getThemes(0).size() + db.getThemes(db.getThemes(0).get(9).getTimestamp()).size());
		long tenth = db.getThemes(0).get(9).getTimestamp();
		db.closeDB();
		// the like counts (cd/cof/getPraise) reach the local table
		assertTrue(host.waitFor(() -> {
			Sqlite3 d = new Sqlite3(f);
			String likes = d.getThemes(tenth).get(0).getLikes();
			d.closeDB();
			return "1".equals(likes);
		}, 5000));
		// load more: the oldest post comes from the local table, with its like count
		row(lv, 9);
		pull(view(f, R.id.refresh_view_layout), -200);
		settle();
		assertTrue(host.waitFor(() -> lv.getAdapter().getCount() == 11, 5000));
		View last = row(lv, 10);
		assertEquals("动态1", ((TextView) last.findViewById(R.id.content_tv)).getText().toString());
		assertEquals("1", ((TextView) last.findViewById(R.id.friendsc_likecount_tv)).getText().toString());
		// pull down: a new post of the friend arrives
		friendPosts("新动态");
		row(lv, 0);
		pull(view(f, R.id.refresh_view_layout), 200);
		assertTrue(waitShows(f, "新动态"));
		settle();
	}

	@Test
	public void unreadRepliesFromTheBarAndThePush() throws Exception {
		makeFriends();
		long mine = assertOk(post("cd/cof/addTheme", meCodec, "t", "我的动态", "other", "0")).getJSONObject("result").getLong("id");
		FriendsCircleActivity f = openFeed();
		assertTrue(waitShows(f, "我的动态"));
		assertEquals(View.GONE, view(f, R.id.fc_unread_layout).getVisibility());
		// the friend replies on his device; the push reaches the open feed
		assertOk(post("cd/cof/addReply", friendCodec, "fid", "" + mine, "t", "真好看", "rid", "0", "pid", "0"));
		pushCircle(meId);
		assertTrue(host.waitFor(() -> view(f, R.id.fc_unread_layout).getVisibility() == View.VISIBLE, 10000));
		assertEquals("1", ((TextView) view(f, R.id.fc_noread_count)).getText().toString());
		assertTrue(waitShows(f, "真好看"));
		tap(f, R.id.fc_unread_layout);
		FCUnreadActivity u = waitForScreen(FCUnreadActivity.class, 3000);
		assertTrue(waitShows(u, "真好看"));
		ListView lv = view(u, R.id.listview);
		assertEquals("小明", ((TextView) row(lv, 0).findViewById(R.id.fc_comment_name)).getText().toString());
		lv.performItemClick(row(lv, 0), 0, 0);
		host.step();
		ShowCommentActivity sc = waitForScreen(ShowCommentActivity.class, 3000);
		assertTrue(waitShows(sc, "我的动态"));
		assertTrue(waitShows(sc, "真好看"));
		// read: back on the feed the bar is gone
		tap(sc, R.id.btn_back);
		tap(waitForScreen(FCUnreadActivity.class, 3000), R.id.btn_back);
		FriendsCircleActivity f2 = waitForScreen(FriendsCircleActivity.class, 3000);
		assertTrue(host.waitFor(() -> view(f2, R.id.fc_unread_layout).getVisibility() == View.GONE, 5000));
	}
}
