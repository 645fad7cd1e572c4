/*
 * Drives the My tab's follow list, fan list and a user's home page through the app's screens. The
 * other users act directly on the backend with their own codec, through register, follow and post.
 * The test then logs in on the My tab and checks both what the screens show and what the backend
 * store holds. Follow records are read as store().follow(follower, followee), in the same order
 * they were created.
 */
package com.belmenex.my;

import static org.junit.Assert.*;

import java.io.File;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import com.belmenex.activity.AlbumActivity;
import com.belmenex.activity.HomepageAcivity;
import com.belmenex.activity.MainActivity;
import com.belmenex.activity.chat.ChatMsgActivity;
import com.belmenex.activity.friend.ApplyFriendActivity;
import com.belmenex.activity.setting.AttentionFansActivity;
import com.welrevel.jnwn.liuyihui.R;

/** B5 the follow and fans lists with unfollow, B6 a user's home page. */
public class FollowTest extends MyTabBase {

	/**
	 * Taps a My tab row and waits for AttentionFansActivity with the given title. It then waits
	 * until both the adapter count and the laid-out child count equal rows. The child count
	 * matters because callers read rows with getChildAt, which returns null until the rows are
	 * laid out.
	 */
	private ListView openList(MainActivity m, int row, String title, int rows) {
		tap(m, row);
		AttentionFansActivity a = waitForScreen(AttentionFansActivity.class, 2000);
		assertEquals(title, text(a, R.id.head_label_title));
		ListView l = view(a, R.id.show_content_view);
		assertTrue(host.waitFor(() -> l.getAdapter().getCount() == rows && l.getChildCount() == rows, 5000));
		return l;
	}

	/** Long-press on a row, then 取消关注 in its menu. */
	private void unfollowRow(ListView l, int position) {
		assertTrue(l.showContextMenuForChild(l.getChildAt(position)));
		// Runs pending main-thread work so that the context menu's dialog is showing before it is
		// asserted and item 0 is clicked.
		host.step();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		chooseInDialog(0);
	}

	@Test
	public void unfollowFromTheFollowListAndRefusedForAFan() throws Exception {
		// Three users: 小明 follows 阿强, and 阿芳 follows 小明 without being followed back. Each list
		// therefore opens with exactly one row.
		String me = register("小明", "pw"), a = register("阿强", "pw"), b = register("阿芳", "pw");
		follow(codecOf(me, "pw"), a);
		follow(codecOf(b, "pw"), me);
		MainActivity m = loginToMyTab(me, "pw");

		ListView follows = openList(m, R.id.my_attention_layout, "关注", 1);
		assertTrue(texts(follows).contains("阿强"));
		unfollowRow(follows, 0);
		waitToast("取消关注");
		// The row leaves the adapter and the backend follow record is gone, so the unfollow
		// happened on both sides.
		assertEquals(0, follows.getAdapter().getCount());
		assertNull(store().follow(id(me), id(a)));
		back(host.top());
		// Back on the My tab, the follow count drops from (1) to (0).
		waitShown(m, R.id.my_attention_count, "(0)");

		// a fan I never followed: the server refuses and the fan stays in the list
		ListView fans = openList(m, R.id.my_fans_layout, "粉丝", 1);
		assertTrue(texts(fans).contains("阿芳"));
		unfollowRow(fans, 0);
		// The same menu item on a fan's row gets the server's refusal toast instead.
		waitToast("还未关注该用户");
		// After the refusal the fan stays in the list, and 阿芳's own follow of 小明 is untouched.
		assertEquals(1, fans.getAdapter().getCount());
		assertNotNull(store().follow(id(b), id(me)));
	}

	@Test
	public void homePageShowsProfileAlbumFollowAndAddFriend() throws Exception {
		String me = register("小明", "pw"), a = register("阿强", "pw");
		String ca = codecOf(a, "pw");
		// Gives 阿强 a signature and area so his home page has a profile to show.
		post("cd/user/update", ca, "nickname", "阿强", "phone", a, "signature", "爱摄影", "areaid", "上海市-上海市-黄浦区", "sex", "男");
		File p1 = devicePicture("a1.png", 40, 30), p2 = devicePicture("a2.png", 30, 40);
		// One album group with two pictures, which is why the page's album row ends up with three
		// children.
		postAlbum(ca, "外滩", "p", p1, p2);
		follow(codecOf(me, "pw"), a);
		MainActivity m = loginToMyTab(me, "pw");

		ListView follows = openList(m, R.id.my_attention_layout, "关注", 1);
		tapItem(follows, 0);
		HomepageAcivity h = waitForScreen(HomepageAcivity.class, 2000);
		// The page fills in after its requests answer, so the signature and the follow state are
		// waited for rather than read at once.
		waitShown(h, R.id.homepage_content, "爱摄影");
		waitShown(h, R.id.attention_like_iv, "已关注");
		assertEquals("阿强", text(h, R.id.homepage_name));
		// not a friend: no chat and no account details, but the add-friend button
		assertEquals(View.GONE, view(h, R.id.conversation_friends).getVisibility());
		assertEquals(View.GONE, view(h, R.id.homepage_place_linearlayout).getVisibility());
		assertEquals(View.VISIBLE, view(h, R.id.add_friends).getVisibility());
		LinearLayout album = view(h, R.id.homepage_ablum_linearlayout);
		assertEquals(1 + 2, album.getChildCount()); // the label and two pictures

		// The follow button toggles. The first tap unfollows, so the label reads 关注 and the record
		// is gone. The second tap follows again and brings both back.
		tap(h, R.id.attention_like_iv);
		assertTrue(host.waitFor(() -> text(h, R.id.attention_like_iv).equals("关注"), 5000));
		assertNull(store().follow(id(me), id(a)));
		tap(h, R.id.attention_like_iv);
		waitShown(h, R.id.attention_like_iv, "已关注");
		assertNotNull(store().follow(id(me), id(a)));

		tap(h, R.id.homepage_ablum_linearlayout);
		AlbumActivity al = waitForScreen(AlbumActivity.class, 2000);
		assertEquals(2, ((ViewPager) view(al, R.id.album_viewpager)).getAdapter().getCount());
		back(al);

		tap(h, R.id.add_friends); // where the friend request (D3) starts
		ApplyFriendActivity ap = waitForScreen(ApplyFriendActivity.class, 2000);
		// The friend request screen receives 阿强's id and name through its intent extras.
		assertEquals(id(a), ap.getIntent().getLongExtra("id", 0));
		assertEquals("阿强", ap.getIntent().getStringExtra("name"));

		// 阿强 agrees: back on his page, the chat is offered and 加为好友 no more
		JSONObject r = post("cd/addressbook/friend/apply", codecOf(me, "pw"), "puserid", "" + id(a), "abg", "0", "remark", "", "apply", "你好");
		post("cd/addressbook/friend/agree", ca, "timestamp", r.getJSONObject("result").getString("timestamp"), "abg", "0", "remark", "");
		back(ap);
		// Chat only appears after coming back to the page, once the friendship exists on the
		// server.
		assertTrue(host.waitFor(() -> view(h, R.id.conversation_friends).getVisibility() == View.VISIBLE, 5000));
		assertEquals(View.GONE, view(h, R.id.add_friends).getVisibility());
	}

	@Test
	public void homePageOfAFriendOpensTheChat() throws Exception {
		// 小红 follows 小明 and they become friends. 小红 is then 小明's only fan, so the fan list has one
		// row.
		String me = register("小明", "pw"), c = register("小红", "pw");
		String cc = codecOf(c, "pw");
		follow(cc, me);
		JSONObject r = post("cd/addressbook/friend/apply", cc, "puserid", "" + id(me), "abg", "0", "remark", "", "apply", "你好");
		post("cd/addressbook/friend/agree", codecOf(me, "pw"), "timestamp", r.getJSONObject("result").getString("timestamp"),
				"abg", "0", "remark", "");
		MainActivity m = loginToMyTab(me, "pw");

		ListView fans = openList(m, R.id.my_fans_layout, "粉丝", 1);
		tapItem(fans, 0);
		HomepageAcivity h = waitForScreen(HomepageAcivity.class, 2000);
		// The account field shows 小红's phone, along with the place block that stays hidden on a
		// non-friend's page.
		waitShown(h, R.id.more_account, c);
		// 小红 never set an area, yet the page shows this one, the same one a newly registered
		// profile shows in MyTabTest.
		assertEquals("北京市-北京市-东城区", text(h, R.id.address_tv));
		assertEquals(View.VISIBLE, view(h, R.id.homepage_place_linearlayout).getVisibility());
		assertEquals(View.GONE, view(h, R.id.add_friends).getVisibility());
		tap(h, R.id.conversation_friends);
		Activity chat = waitForScreen(ChatMsgActivity.class, 3000);
		// The chat screen opens for the friend's id.
		assertEquals(id(c), chat.getIntent().getLongExtra("id", 0));
	}
}
