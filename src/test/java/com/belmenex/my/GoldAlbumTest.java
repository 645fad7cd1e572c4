/*
 * Exercises the gold screen's sign-in, share and exchange, the show-album list, the picture viewer
 * and the video player through the UI. Setup posts to the backend as other devices would, and the
 * backend store is checked after each action. The album list reloads its first page on every
 * resume. backToAlbum counts the load-complete broadcasts, which lets later steps wait for that
 * reload before reading rows again.
 */
package com.belmenex.my;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.belmenex.activity.AlbumActivity;
import com.belmenex.activity.MainActivity;
import com.belmenex.activity.VidePlayerActivity;
import com.belmenex.activity.setting.GoldActivity;
import com.belmenex.activity.setting.MyshowAblumActivity;
import com.belmenex.util.SystemUtil;
import com.welrevel.jnwn.liuyihui.R;

/** B7 gold, sign-in and recommend; B8 my show album; B9 the picture viewer; B10 the video player. */
public class GoldAlbumTest extends MyTabBase {

	@Test
	public void goldSignInRecommendAndExchange() throws Exception {
		String me = register("小明", "pw");
		MainActivity m = loginToMyTab(me, "pw");
		tap(m, R.id.my_linearlayout_5);
		GoldActivity g = waitForScreen(GoldActivity.class, 2000);
		assertEquals("我的金币", text(g, R.id.head_label_title));
		assertEquals("小明", text(g, R.id.user_name));
		waitShown(g, R.id.gold_count, "金币:0");
		// The test waits until the sign-in button carries a tag before tapping it.
		assertTrue(host.waitFor(() -> view(g, R.id.check_btn).getTag() != null, 5000));

		tap(g, R.id.check_btn);
		waitToast("签到成功");
		// One sign-in takes gold from 0 to 5, both on screen and in the store.
		assertEquals("金币:5", text(g, R.id.gold_count));
		assertEquals("今日已签到", text(g, R.id.check_btn));
		assertEquals(5, user(me).gold);
		tap(g, R.id.check_btn); // once a day: no second request
		// Gives a second request, if any were sent, time to land before the store is checked
		// again.
		host.run(300);
		assertEquals(5, user(me).gold);

		// recommend: the share sheet; QQ is not on this device, so the share says it failed
		tap(g, R.id.recommend_btn);
		// The share sheet is a PopupWindow, so it is found through the application's shadow rather
		// than as a dialog.
		PopupWindow share = shadowOf(host.app).getLatestPopupWindow();
		assertTrue(share.isShowing());
		tapItem((GridView) share.getContentView().findViewById(R.id.share_gridview), 0);
		waitToast("推荐失败");

		tap(g, R.id.convertible_btn);
		// Exchange only opens an AlertDialog with this message, which is then dismissed.
		assertEquals("积分兑换即将开放", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);

		back(g);
		tap(m, R.id.my_linearlayout_5);
		// A fresh GoldActivity reads the state back from the server and shows the same 5 gold and
		// signed-in label.
		GoldActivity g2 = waitForScreen(GoldActivity.class, 2000);
		waitShown(g2, R.id.gold_count, "金币:5");
		waitShown(g2, R.id.check_btn, "今日已签到");
	}

	/** Drags a finger over the view by dy pixels (negative: up), as the pull-to-refresh gesture. */
	private void drag(View v, float dy) {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Fifteen moves spaced 10 ms apart spread dy evenly. For example, dy of -300 moves the
		// finger 20 px per event, and the up event lands at y + dy after 200 ms.
		for (int i = 1; i <= 15; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 15, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + dy, 0));
		host.step();
	}

	/** How many album pages ShowAblumTask has handed back so far. */
	private int albumLoads() {
		int n = 0;
		// The shadow keeps every broadcast sent during the test, so this count only grows. Callers
		// compare it before and after an action.
		for (android.content.Intent i : shadowOf(host.app).getBroadcastIntents()) {
			if ("com.belmenex.intent.ACTION_SHOWALBUM_PULL_COMPLETE".equals(i.getAction())) n++;
		}
		return n;
	}

	/** Back to the album list, which loads its first page again on every resume. */
	private void backToAlbum(android.app.Activity a) {
		// The count is taken before going back, so only a load that follows the return can satisfy
		// the wait. The short run afterwards lets the rows bind.
		int n = albumLoads();
		back(a);
		assertTrue(host.waitFor(() -> albumLoads() > n, 10000));
		host.run(200);
	}

	@Test
	public void myShowAlbumListsDeletesOpensPicturesAndVideoAndLoadsMore() throws Exception {
		String me = register("小明", "pw");
		String codec = codecOf(me, "pw");
		File pic = devicePicture("p.png", 40, 40), pic2 = devicePicture("q.png", 50, 40);
		// Thirteen groups are posted: ten single pictures, one video, one two-picture group and
		// one to delete. Newest first, the first page holds ten of them.
		for (int i = 1; i <= 10; i++) postAlbum(codec, "第" + i + "组", "p", pic);
		// These bytes are not a real video. The player's duration is registered separately below,
		// so the bytes only need to survive the download unchanged.
		byte[] mp4 = "not really a movie, but the player's data source".getBytes("UTF-8");
		long videoGroup = postAlbum(codec, "一段视频", "v", file("v.mp4", mp4));
		long liked = postAlbum(codec, "两张图", "p", pic, pic2);
		post("cd/praise/", codecOf(register("小红", "pw"), "pw"), "id", "" + liked, "type", "ALBUMGROUP");
		long unwanted = postAlbum(codec, "删掉这组", "p", pic2);
		// The video group's only album entry carries the file id that names the downloaded copy.
		long videoId = store().albumGroups.get(videoGroup).albums.get(0).fileId;

		MainActivity m = loginToMyTab(me, "pw");
		tap(m, R.id.my_linearlayout);
		MyshowAblumActivity s = waitForScreen(MyshowAblumActivity.class, 2000);
		ListView list = view(s, R.id.listview);
		assertTrue(host.waitFor(() -> list.getAdapter().getCount() == 10 && list.getChildCount() >= 2, 5000));
		// Row 0 is the last group posted, because the list is newest first.
		assertTrue(texts(list.getChildAt(0)).contains("删掉这组"));

		// delete the newest group
		assertTrue(list.getChildAt(0).findViewById(R.id.showablum_delete_btn).performClick());
		host.step();
		assertEquals("确定删除该记录?", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		// The list drops to nine rows and the group is removed from the store.
		assertTrue(host.waitFor(() -> list.getAdapter().getCount() == 9, 5000));
		assertNull(store().albumGroups.get(unwanted));
		host.run(200);
		assertTrue(texts(list.getChildAt(0)).contains("两张图"));
		// The like posted by 小红 shows as a count of 1.
		assertEquals("1", ((TextView) list.getChildAt(0).findViewById(R.id.showablum_like_count)).getText().toString());
		assertTrue(texts(list.getChildAt(1)).contains("一段视频"));

		// B9: the second picture of a group opens the viewer on that picture
		ViewGroup tiles = list.getChildAt(0).findViewById(R.id.imageview_layout);
		assertEquals(2, tiles.getChildCount());
		assertTrue(tiles.getChildAt(1).performClick());
		host.step();
		AlbumActivity al = waitForScreen(AlbumActivity.class, 2000);
		ViewPager pager = view(al, R.id.album_viewpager);
		assertEquals(2, pager.getAdapter().getCount());
		// Tapping the second tile opens the pager on index 1, labelled 2/2.
		assertEquals(1, pager.getCurrentItem());
		assertEquals("2/2", text(al, R.id.album_text));
		backToAlbum(al);

		// B10: the video is fetched from the server, then played
		File local = new File(Environment.getExternalStorageDirectory().getPath() + SystemUtil.DOWNLOAD + "video/" + videoId + ".mp4");
		// Registers a 3000 ms duration for that path so the shadow player can prepare it. The
		// progress bar's maximum is expected to match it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
		// the server has lost the file for a while: its error answer is not kept as the video
		File onServer = store().files.get(videoId).file, away = new File(onServer + ".away");
		assertTrue(onServer.renameTo(away));
		assertTrue(list.getChildAt(1).findViewById(R.id.video_paly_imageview).performClick());
		host.step();
		VidePlayerActivity lost = waitForScreen(VidePlayerActivity.class, 2000);
		host.run(1500);
		// After 1.5 s with the server file renamed away, no local file exists, so the failed
		// answer was not saved as the video.
		assertFalse(local.exists());
		backToAlbum(lost);
		// Restores the server file so the second attempt can download it.
		assertTrue(away.renameTo(onServer));
		assertTrue(list.getChildAt(1).findViewById(R.id.video_paly_imageview).performClick());
		host.step();
		VidePlayerActivity vp = waitForScreen(VidePlayerActivity.class, 2000);
		// The loading text hides once the download has finished. The local bytes then equal the
		// posted ones.
		assertTrue(host.waitFor(() -> view(vp, R.id.video_loading_tv).getVisibility() == View.GONE, 20000));
		assertArrayEquals(mp4, Files.readAllBytes(local.toPath()));
		assertEquals(3000, ((ProgressBar) view(vp, R.id.myVideoProgressBar)).getMax());
		backToAlbum(vp);

		// load more: to the end of the list, then pull up
		assertEquals(10, list.getAdapter().getCount());
		// Selecting the last row puts the list at its end, where pulling up loads the next page.
		list.setSelection(9);
		host.run(300);
		drag(view(s, R.id.show_refresh_view), -300);
		// Loading more brings the list to all twelve remaining groups.
		assertTrue(host.waitFor(() -> list.getAdapter().getCount() == 12, 5000));
		host.run(1200);
	}
}
