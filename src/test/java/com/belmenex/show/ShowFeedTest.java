package com.belmenex.show;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import com.belmenex.activity.IndexAreaActivity;
import com.belmenex.activity.MainActivity;
import com.belmenex.activity.show.ShowAreaActivity;
import com.belmenex.adapter.ShowImageAdapter;
import com.belmenex.appliction.JpushApplication;
import com.belmenex.bean.Letter;
import com.belmenex.bean.User;
import com.belmenex.common.LocationCommon;
import com.belmenex.pull.PullToRefreshLayout;
import com.belmenex.view.FlowLayout;
import com.belmenex.view.ShowGridView;
import com.welrevel.jnwn.liuyihui.R;
import com.wheel.widget.WheelView;

/** G1 the show feed (today / lucky / star, pull and load more) and G2 choosing its area. */
public class ShowFeedTest extends ShowTestBase {

	@Test
	public void feedByListWithPullAndLoadMore() throws Exception {
		String b = registerIn("京城秀友", "北京市-北京市-东城区");
		String cb = codecOf(b, "pw1234");
		long[] ids = new long[16];
		for (int i = 0; i < 16; i++) ids[i] = postAlbum(cb, "北京帖" + i, null);
		String a = registerIn("看客甲", "北京市-北京市-西城区");

		MainActivity main = login(a);
		ShowImageAdapter feed = openShow(main, 15);
		assertEquals("the first page holds 15 posts", 15, feed.getSize());
		assertEquals("[全国]", ((TextView) view(main, R.id.fragment_menu_left)).getText().toString());
		assertTrue(shows(main, "京城秀友"));
		assertTrue(shows(main, "今日榜") && shows(main, "幸运榜") && shows(main, "明星榜"));

		// pull up at the end of the grid: the next page is appended
		ShowGridView grid = view(main, R.id.show_content_view);
		PullToRefreshLayout pull = view(main, R.id.show_refresh_view);
		grid.setSelection(grid.getCount() - 1);
		host.step();
		drag(pull, -200);
		assertTrue("load more appends", host.waitFor(() -> feed.getSize() >= 16, 10000));
		finishPull();

		// the star list: most liked first (two other devices like post 3)
		long liked = ids[3];
		post("cd/praise/", cb, "id", "" + liked, "type", "ALBUMGROUP");
		post("cd/praise/", codecOf(registerIn("点赞者", "北京市-北京市-东城区"), "pw1234"), "id", "" + liked, "type", "ALBUMGROUP");
		tap(main, R.id.show_star_Btn);
		assertTrue(host.waitFor(() -> feed.getSize() == 15 && ((com.belmenex.bean.ShowBean) feed.getItem(0)).getThemeid() == liked, 10000));
		assertEquals(2L, ((com.belmenex.bean.ShowBean) feed.getItem(0)).getCount());

		// the lucky list, then pull down to refresh it
		tap(main, R.id.show_lucky_Btn);
		assertTrue(host.waitFor(() -> feed.getSize() == 15, 10000));
		postAlbum(cb, "新帖", null);
		grid.setSelection(0);
		host.step();
		drag(pull, 200);
		assertTrue("a refresh reloads the first page", host.waitFor(() -> feed.getSize() == 15, 10000));
		finishPull();
	}

	@Test
	public void chooseAreaByLocationHotAreasAndLetters() throws Exception {
		String g = registerIn("羊城秀友", "广东省-广州市-天河区");
		postAlbum(codecOf(g, "pw1234"), "广州帖", null);
		String b = registerIn("京城秀友", "北京市-北京市-东城区");
		postAlbum(codecOf(b, "pw1234"), "北京帖", null);
		String a = registerIn("看客乙", "北京市-北京市-西城区");

		// the device's location service gets a fix in Guangzhou; the geocoder names the city
		JpushApplication ja = (JpushApplication) host.app;
		LocationManager lm = locationManager();
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(23.13);
		fix.setLongitude(113.26);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(fix);
		assertTrue("located", host.waitFor(() -> ja.getLocation() != null, 10000));

		MainActivity main = login(a);
		openShow(main, 2);
		tap(main, R.id.fragment_menu_left);
		IndexAreaActivity area = waitForScreen(IndexAreaActivity.class, 5000);
		assertEquals("全国", ((TextView) view(area, R.id.choose_tv)).getText().toString());
		assertTrue(host.waitFor(() -> "广州市".equals(((TextView) area.findViewById(R.id.place_tv)).getText().toString()), 5000));
		assertEquals(View.INVISIBLE, view(area, R.id.tv_mid_letter).getVisibility());
		// hot areas: 全国 first, then the cities people post from
		FlowLayout hot = view(area, R.id.index_letter_flow);
		assertTrue(host.waitFor(() -> hot.getChildCount() > 2, 5000));
		assertEquals("全国", ((TextView) hot.getChildAt(0)).getText().toString());
		assertTrue(texts(hot).contains("广州市") && texts(hot).contains("北京市"));

		// the located city: tap its row, then 完成; the feed shows Guangzhou's posts only
		tap(area, R.id.area_linearlayout1);
		assertEquals("广州市", ((TextView) view(area, R.id.choose_tv)).getText().toString());
		tap(area, R.id.finish_btn);
		waitForScreen(MainActivity.class, 5000);
		assertTrue(host.waitFor(() -> "[广州市]".equals(((TextView) main.findViewById(R.id.fragment_menu_left)).getText().toString()), 5000));
		ShowImageAdapter feed = waitForFeed(main, 1);
		assertTrue(host.waitFor(() -> feed.getSize() == 1, 5000));
		assertTrue(shows(main, "羊城秀友"));
		assertFalse(shows(main, "京城秀友"));

		// a hot area
		tap(main, R.id.fragment_menu_left);
		IndexAreaActivity area2 = waitForScreen(IndexAreaActivity.class, 5000);
		FlowLayout hot2 = view(area2, R.id.index_letter_flow);
		assertTrue(host.waitFor(() -> hot2.getChildCount() > 2, 5000));
		for (int i = 0; i < hot2.getChildCount(); i++) {
			if ("北京市".equals(((TextView) hot2.getChildAt(i)).getText().toString())) hot2.getChildAt(i).performClick();
		}
		host.step();
		assertEquals("北京市", ((TextView) view(area2, R.id.choose_tv)).getText().toString());
		tap(area2, R.id.finish_btn);
		waitForScreen(MainActivity.class, 5000);
		assertTrue(host.waitFor(() -> shows(main, "京城秀友") && !shows(main, "羊城秀友"), 5000));

		// the letter list: searching by initials "SH" keeps 上海市 and hides the location and hot rows;
		// an area with no posts gives an empty feed
		tap(main, R.id.fragment_menu_left);
		IndexAreaActivity area3 = waitForScreen(IndexAreaActivity.class, 5000);
		// the letter bar: a finger on "G" shows the letter and brings the G rows (广东省, 广州市) to the top
		View bar = view(area3, R.id.right_letter);
		ListView letters = view(area3, R.id.list);
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 6.5f / 26, 0));
		host.step();
		assertEquals(View.VISIBLE, view(area3, R.id.tv_mid_letter).getVisibility());
		assertEquals("G", ((TextView) view(area3, R.id.tv_mid_letter)).getText().toString());
		assertEquals("广东省", ((Letter) letters.getItemAtPosition(letters.getFirstVisiblePosition())).getContent());
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, bar.getHeight() * 6.5f / 26, 0));
		host.step();
		assertEquals(View.INVISIBLE, view(area3, R.id.tv_mid_letter).getVisibility());
		type(area3, R.id.et_msg_search, "SH");
		host.step();
		assertEquals(View.GONE, view(area3, R.id.area_linearlayout1).getVisibility());
		ListView list = view(area3, R.id.list);
		int row = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			if (o instanceof Letter && "上海市".equals(((Letter) o).getContent())) row = i;
		}
		assertTrue("上海市 is in the filtered list", row > 0);
		list.performItemClick(null, row, row);
		host.step();
		assertEquals("上海市", ((TextView) view(area3, R.id.choose_tv)).getText().toString());
		tap(area3, R.id.finish_btn);
		waitForScreen(MainActivity.class, 5000);
		assertTrue(host.waitFor(() -> "[上海市]".equals(((TextView) main.findViewById(R.id.fragment_menu_left)).getText().toString()), 5000));
		assertTrue("an area with no posts shows an empty feed", host.waitFor(() -> feed.getSize() == 0 && !shows(main, "京城秀友"), 5000));
	}

	@Test
	public void noLocationFixTellsTheUser() throws Exception {
		String a = registerIn("看客丙", "北京市-北京市-西城区");
		MainActivity main = login(a);
		openShow(main, 0);
		tap(main, R.id.fragment_menu_left);
		IndexAreaActivity area = waitForScreen(IndexAreaActivity.class, 5000);
		assertTrue(host.waitFor(() -> "无法获取有效定位依据导致定位失败.".equals(lastToast()), 5000));
		assertEquals("", ((TextView) view(area, R.id.place_tv)).getText().toString());
		// nothing chosen: 全国 is kept
		((TextView) view(area, R.id.choose_tv)).setText("");
		// the login code, lost meanwhile, is read again from the saved login when the show tab resumes
		String code = User.logincode;
		User.logincode = null;
		tap(area, R.id.finish_btn);
		waitForScreen(MainActivity.class, 5000);
		assertEquals(code, User.logincode);
		assertEquals("[全国]", ((TextView) view(main, R.id.fragment_menu_left)).getText().toString());
	}

	/**
	 * ShowAreaActivity (province and city wheels) has no caller in the app; it is started here as Android starts
	 * an activity for an intent, with the extras its code reads.
	 */
	@Test
	public void provinceAndCityWheels() {
		android.content.Intent in = new android.content.Intent(host.app, ShowAreaActivity.class);
		in.putExtra("Provice", "广东省");
		ShowAreaActivity w = host.launch(ShowAreaActivity.class, in);
		host.step();
		assertEquals("选择地区", ((TextView) view(w, R.id.head_label_title)).getText().toString());
		assertEquals("广东省", ((TextView) view(w, R.id.area_provice_tv)).getText().toString());
		// the province row shows the province wheel; a drag two rows up picks 浙江省 and clears the city
		tap(w, R.id.area_linearlayout);
		WheelView pw = view(w, R.id.area_choose_wheelview);
		assertEquals(View.VISIBLE, view(w, R.id.area_wheelView_layout).getVisibility());
		assertEquals(View.GONE, view(w, R.id.area_choose_wheelview2).getVisibility());
		wheelDrag(pw, 1);
		assertTrue(host.waitFor(() -> "浙江省".equals(((TextView) w.findViewById(R.id.area_provice_tv)).getText().toString()), 5000));
		assertEquals("", ((TextView) view(w, R.id.area_city_tv)).getText().toString());
		// the city row shows the city wheel; a drag one row up picks the second city
		tap(w, R.id.area_linearlayout2);
		WheelView cw = view(w, R.id.area_choose_wheelview2);
		assertEquals(View.GONE, pw.getVisibility());
		wheelDrag(cw, 1);
		assertTrue(host.waitFor(() -> ((TextView) w.findViewById(R.id.area_city_tv)).getText().length() > 0, 5000));
		String city = ((TextView) view(w, R.id.area_city_tv)).getText().toString();
		tap(w, R.id.finish_btn);
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(w).getResultCode());
		assertEquals("浙江省", shadowOf(w).getResultIntent().getStringExtra("Provice"));
		assertEquals(city, shadowOf(w).getResultIntent().getStringExtra("city"));

		// a province given without a city: its own first city is the default
		ShowAreaActivity w2 = host.launch(ShowAreaActivity.class, in);
		host.step();
		tap(w2, R.id.finish_btn);
		assertEquals("广东省", shadowOf(w2).getResultIntent().getStringExtra("Provice"));
		assertEquals("广州市", shadowOf(w2).getResultIntent().getStringExtra("city"));
	}

	/** A slow finger drag on a wheel, moving it on by the given number of rows. */
	private void wheelDrag(WheelView wheel, int rows) {
		host.step();
		int row = wheel.getHeight() / 7;
		assertTrue("the wheel is laid out", row > 0);
		long t = SystemClock.uptimeMillis();
		float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f;
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		int steps = 20;
		for (int i = 1; i <= steps; i++) {
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, y - row * rows * i / (float) steps, 0));
		}
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + steps * 100 + 300, MotionEvent.ACTION_UP, x, y - row * rows, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		host.step();
	}

	/** The location manager the app registered with (LocationCommon keeps the first one it was given). */
	private LocationManager locationManager() throws Exception {
		java.lang.reflect.Field f = LocationCommon.class.getDeclaredField("locationManager");
		f.setAccessible(true);
		LocationManager lm = (LocationManager) f.get(null);
		return lm != null ? lm : (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
	}

	/** A finger drag over the pull layout: down, moves totalling dy, up. */
	static void drag(View v, int dy) {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + dy, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void finishPull() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		host.step();
	}
}
