package com.belmenex.show;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import com.belmenex.activity.MainActivity;
import com.belmenex.activity.find.AlbumShowActivity;
import com.belmenex.activity.find.SendVideoActivity;
import com.belmenex.activity.find.VideRecordedActivity;
import com.belmenex.activity.MultiImageSelectorActivity;
import com.belmenex.activity.show.SendShowActivity;
import com.belmenex.activity.show.ShowCommentActivity;
import com.belmenex.activity.show.ShowWordsActivity;
import com.belmenex.adapter.ShowImageAdapter;
import com.belmenex.bean.ShowBean;
import com.belmenex.pull.PullToRefreshLayout;
import com.belmenex.stub.Store;
import com.belmenex.view.FlowLayout;
import com.belmenex.view.ShowGridView;
import com.welrevel.jnwn.liuyihui.R;

/** G3 posting pictures with text to the album, G5 show comments, G6 sharing a post. */
public class ShowPostTest extends ShowTestBase {

	@Test
	public void postPicturesWithTextToTheAlbum() throws Exception {
		String a = registerIn("晒图者", "北京市-北京市-朝阳区");
		// the phone's media store holds three pictures
		for (int i = 0; i < 3; i++) devicePicture("show" + i + ".png", 8, 8);

		MainActivity main = login(a);
		ShowImageAdapter feed = openShow(main, 0);
		tap(main, R.id.fragmetn_menu_right);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(0); // 发布图片
		SendShowActivity send = waitForScreen(SendShowActivity.class, 5000);
		assertTrue(shows(send, "发布图片"));

		// a post without text is refused before anything is sent
		int groups = backend.store().albumGroups.size();
		tap(send, R.id.finish_btn);
		assertEquals("内容不能为空", lastToast());
		assertEquals(groups, backend.store().albumGroups.size());

		// the "+" tile opens the gallery; three pictures are chosen
		FlowLayout tiles = view(send, R.id.send_pictrue_list);
		assertEquals(1, tiles.getChildCount());
		assertTrue(tiles.getChildAt(0).findViewById(R.id.gridview_ItemImage).performClick());
		host.step();
		MultiImageSelectorActivity picker = waitForScreen(MultiImageSelectorActivity.class, 5000);
		GridView grid = view(picker, R.id.grid);
		assertTrue(host.waitFor(() -> grid.getAdapter().getCount() == 3, 5000));
		for (int i = 0; i < 3; i++) grid.performItemClick(null, i, i);
		tap(picker, R.id.commit);
		waitForScreen(SendShowActivity.class, 5000);
		assertEquals("the pictures and the + tile", 4, tiles.getChildCount());
		// the gallery then lets six more be chosen, up to nine
		assertTrue(tiles.getChildAt(3).findViewById(R.id.gridview_ItemImage).performClick());
		host.step();
		MultiImageSelectorActivity more = waitForScreen(MultiImageSelectorActivity.class, 5000);
		assertTrue(((TextView) view(more, R.id.commit)).getText().toString().endsWith("(0/6)"));
		more.onBackPressed();
		waitForScreen(SendShowActivity.class, 5000);
		// the first picture is previewed and deleted twice; the one left previews as 1/1
		assertTrue(tiles.getChildAt(0).findViewById(R.id.gridview_ItemImage).performClick());
		host.step();
		AlbumShowActivity preview = waitForScreen(AlbumShowActivity.class, 5000);
		tap(preview, R.id.finish_btn);
		tap(preview, R.id.finish_btn);
		tap(preview, R.id.btn_back);
		waitForScreen(SendShowActivity.class, 5000);
		assertEquals("the picture and the + tile", 2, tiles.getChildCount());
		assertTrue(tiles.getChildAt(0).findViewById(R.id.gridview_ItemImage).performClick());
		host.step();
		assertTrue(shows(waitForScreen(AlbumShowActivity.class, 5000), "1/1"));
		tap(host.top(), R.id.btn_back);
		waitForScreen(SendShowActivity.class, 5000);

		type(send, R.id.send_edit, "今天的秀");
		tap(send, R.id.finish_btn);
		assertTrue(host.waitFor(() -> send.isFinishing() || send.isDestroyed(), 10000));
		assertEquals("发送成功", lastToast());
		Store.AlbumGroup g = null;
		for (Store.AlbumGroup x : backend.store().albumGroups.values()) if ("今天的秀".equals(x.name)) g = x;
		assertNotNull(g);
		assertEquals(1, g.albums.size());
		assertTrue(g.area.contains("北京市"));

		// back on the feed, a pull down shows the new post first, with its picture
		waitForScreen(MainActivity.class, 5000);
		PullToRefreshLayout pull = view(main, R.id.show_refresh_view);
		// a moment later (a refresh's result shows for a second), the user pulls the feed down
		host.run(500);
		((ShowGridView) view(main, R.id.show_content_view)).setSelection(0);
		host.step();
		ShowFeedTest.drag(pull, 200);
		final long id = g.id;
		assertTrue(host.waitFor(() -> feed.getSize() > 0 && ((ShowBean) feed.getItem(0)).getThemeid() == id, 10000));
		assertEquals("" + g.albums.get(0).fileId, ((ShowBean) feed.getItem(0)).getPath());
		assertEquals(2, ((ShowBean) feed.getItem(0)).getType());
	}

	@Test
	public void postAVideoToTheAlbum() throws Exception {
		String a = registerIn("拍客", "浙江省-杭州市-西湖区");
		MainActivity main = login(a);
		ShowImageAdapter feed = openShow(main, 0);
		tap(main, R.id.fragmetn_menu_right);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 发布视频
		host.step();
		VideRecordedActivity rec = waitForScreen(VideRecordedActivity.class, 5000);
		tap(rec, R.id.video_start_btn);
		deviceRecords(rec);
		tap(rec, R.id.video_stop_btn);
		SendVideoActivity send = waitForScreen(SendVideoActivity.class, 5000);
		type(send, R.id.send_edit, "西湖的视频");
		tap(send, R.id.finish_btn);
		waitForScreen(MainActivity.class, 10000);
		assertEquals("发送成功", lastToast());
		Store.AlbumGroup g = null;
		for (Store.AlbumGroup x : backend.store().albumGroups.values()) if ("西湖的视频".equals(x.name)) g = x;
		assertNotNull("the video went to the album", g);
		assertEquals("mp4", g.albums.get(0).ftype);

		// the feed shows it as a video
		// a moment later (a refresh's result shows for a second), the user pulls the feed down
		host.run(500);
		((ShowGridView) view(main, R.id.show_content_view)).setSelection(0);
		host.step();
		ShowFeedTest.drag(view(main, R.id.show_refresh_view), 200);
		final long id = g.id;
		assertTrue(host.waitFor(() -> feed.getSize() > 0 && ((ShowBean) feed.getItem(0)).getThemeid() == id, 10000));
		assertEquals(4, ((ShowBean) feed.getItem(0)).getType());
		ShowGridView grid = view(main, R.id.show_content_view);
		assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.show_isvideo).getVisibility());
	}

	@Test
	public void commentOnAndShareAPost() throws Exception {
		String b = registerIn("话痨", "上海市-上海市-黄浦区");
		long id = postAlbum(codecOf(b, "pw1234"), "只有文字的秀", null);
		String a = registerIn("评论者", "上海市-上海市-徐汇区");
		MainActivity main = login(a);
		ShowImageAdapter feed = openShow(main, 1);
		assertEquals(id, ((ShowBean) feed.getItem(0)).getThemeid());

		// a tap on the first post opens it (a post without pictures shows its words)
		ShowGridView grid = view(main, R.id.show_content_view);
		assertTrue(grid.getChildAt(0).findViewById(R.id.three_frist_frame).performClick());
		host.step();
		ShowWordsActivity words = waitForScreen(ShowWordsActivity.class, 5000);
		assertTrue(shows(words, "只有文字的秀"));

		// share: QQ is not installed here, and the app says the share failed
		tap(words, R.id.share_imageview);
		PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
		assertNotNull(popup);
		GridView targets = popup.getContentView().findViewById(R.id.share_gridview);
		targets.performItemClick(null, 0, 0);
		host.step();
		assertEquals("分享失败", lastToast());

		// the detail screen lists the comments; a comment is sent and comes back from the server
		tap(words, R.id.detailed_imageview);
		ShowCommentActivity sc = waitForScreen(ShowCommentActivity.class, 5000);
		ListView list = view(sc, R.id.listView);
		assertTrue(host.waitFor(() -> list.getChildCount() > 0, 5000));
		View comment = list.getChildAt(0).findViewById(R.id.friendsc_comment_btn);
		assertNotNull(comment);
		comment.performClick();
		host.step();
		type(sc, R.id.input_sms, "说得好");
		tap(sc, R.id.send_sms);
		assertTrue(host.waitFor(() -> backend.store().reviews.values().stream().anyMatch(r -> r.groupId == id && "说得好".equals(r.content)), 10000));
		assertTrue(host.waitFor(() -> shows(sc, "评论者:说得好"), 10000));
		// a comment the server refuses (only spaces) is not left on the screen, and the button works again
		assertTrue(list.getChildAt(0).findViewById(R.id.friendsc_comment_btn).performClick());
		host.step();
		type(sc, R.id.input_sms, "  ");
		tap(sc, R.id.send_sms);
		assertTrue(host.waitFor(() -> "发送失败".equals(lastToast()), 10000));
		assertTrue(host.waitFor(() -> !shows(sc, "评论者:  "), 10000));
		assertTrue(view(sc, R.id.send_sms).isEnabled());
	}
}
