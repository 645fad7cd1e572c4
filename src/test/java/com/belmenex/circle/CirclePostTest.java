package com.belmenex.circle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.belmenex.activity.MultiImageSelectorActivity;
import com.belmenex.activity.find.FriendsCircleActivity;
import com.belmenex.activity.find.SendVideoActivity;
import com.belmenex.activity.find.VideRecordedActivity;
import com.belmenex.activity.show.SendShowActivity;
import com.belmenex.stub.Store;
import com.belmenex.view.FlowLayout;
import com.welrevel.jnwn.liuyihui.R;

/** E2: posting pictures with text, and a video, to the friends circle (cd/cof/addTheme), and the empty post. */
public class CirclePostTest extends CircleBase {

	private Store.Theme themeWith(String text) {
		for (Store.Theme t : backend.store().themes.values()) if (t.content.contains(text)) return t;
		return null;
	}

	@Test
	public void postPicturesWithText() throws Exception {
		makeFriends();
		// the phone's media store knows one picture
		devicePicture("circle.png", 8, 8);

		FriendsCircleActivity f = openFeed();
		tap(f, R.id.finish_btn);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 图片
		host.step();
		SendShowActivity send = waitForScreen(SendShowActivity.class, 5000);
		// an empty post is refused before anything is sent
		int themes = backend.store().themes.size();
		tap(send, R.id.finish_btn);
		assertEquals("内容不能为空", lastToast());
		assertEquals(themes, backend.store().themes.size());

		FlowLayout tiles = view(send, R.id.send_pictrue_list);
		assertTrue(tiles.getChildAt(0).findViewById(R.id.gridview_ItemImage).performClick());
		host.step();
		MultiImageSelectorActivity picker = waitForScreen(MultiImageSelectorActivity.class, 5000);
		GridView grid = view(picker, R.id.grid);
		assertTrue(host.waitFor(() -> grid.getAdapter().getCount() == 1, 5000));
		grid.performItemClick(null, 0, 0);
		tap(picker, R.id.commit);
		waitForScreen(SendShowActivity.class, 5000);
		type(send, R.id.send_edit, "春游照片");
		tap(send, R.id.finish_btn);
		host.leave(); // the user goes to the home screen while it uploads: the composer still closes when it is done
		// the post is stored, the circle synced, and the composer closes onto the feed, which shows it
		FriendsCircleActivity back = waitForScreen(FriendsCircleActivity.class, 10000);
		Store.Theme t = themeWith("春游照片");
		assertNotNull(t);
		assertTrue(t.content, t.content.contains("\"p\""));
		assertTrue(waitShows(back, "春游照片"));
		ListView lv = view(back, R.id.listview);
		assertEquals(View.VISIBLE, row(lv, 0).findViewById(R.id.imageview_layout).getVisibility());
		assertEquals(1, ((FlowLayout) row(lv, 0).findViewById(R.id.imageview_layout)).getChildCount());
	}

	@Test
	public void postAVideo() throws Exception {
		makeFriends();
		FriendsCircleActivity f = openFeed();
		tap(f, R.id.finish_btn);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 视频
		host.step();
		VideRecordedActivity rec = waitForScreen(VideRecordedActivity.class, 5000);
		tap(rec, R.id.video_stop_btn);
		assertEquals("请开始录制视频", lastToast());
		tap(rec, R.id.video_start_btn);
		File mp4 = deviceRecords(rec);
		tap(rec, R.id.video_stop_btn);
		SendVideoActivity send = waitForScreen(SendVideoActivity.class, 5000);
		assertTrue(shows(send, "发布视频"));
		// no description: refused
		int themes = backend.store().themes.size();
		tap(send, R.id.finish_btn);
		assertEquals("请写一写描述", lastToast());
		assertEquals(themes, backend.store().themes.size());
		type(send, R.id.send_edit, "海边的视频");
		tap(send, R.id.finish_btn);
		host.leave(); // the user goes to the home screen while it uploads: the screen still closes when it is done
		FriendsCircleActivity back = waitForScreen(FriendsCircleActivity.class, 10000);
		Store.Theme t = themeWith("海边的视频");
		assertNotNull(t);
		assertTrue(t.content, t.content.contains("\"v\""));
		assertFalse("the recording is removed once sent", mp4.exists());
		assertTrue(waitShows(back, "海边的视频"));
		ListView lv = view(back, R.id.listview);
		assertEquals(View.VISIBLE, row(lv, 0).findViewById(R.id.surfaceView_layout).getVisibility());
	}
}
