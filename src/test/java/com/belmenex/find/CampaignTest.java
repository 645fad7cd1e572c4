package com.belmenex.find;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.belmenex.appliction.JpushApplication;
import com.belmenex.activity.MainActivity;
import com.belmenex.activity.MultiImageSelectorActivity;
import com.belmenex.activity.find.ActivityDetailedAy;
import com.belmenex.activity.find.ActivityShow;
import com.belmenex.activity.find.FindActivity;
import com.belmenex.activity.find.IssueActivityAy;
import com.belmenex.activity.find.MyActivityAy;
import com.belmenex.activity.find.SendActivityAy;
import com.belmenex.host.AppTestBase;
import com.belmenex.stub.Store;
import com.welrevel.jnwn.liuyihui.R;

/**
 * Campaigns (jobs F1-F7): list, publish, entries and likes, details and join, send a work, my campaigns, share.
 * A tall screen, so that a page of campaign rows is laid out at once.
 */
@Config(qualifiers = "w360dp-h3000dp")
public class CampaignTest extends AppTestBase {
	private static final String PW = "123456";
	private static final SimpleDateFormat F = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
	private static final List<String> gallery = new ArrayList<String>();

	@Before
	public void gallery() throws Exception {
		gallery.clear();
		for (int i = 0; i < 3; i++) gallery.add(devicePicture("pic" + i + ".png", 8, 8).getAbsolutePath());
	}

	// ---- the jobs ----

	/** F1, F2: a user of type 5 publishes a campaign with poster and times; it heads the list, pulled up for more. */
	@Test
	public void publishAndList() throws Exception {
		while (backend.store().campaigns.size() < 10) publish("往期活动" + backend.store().campaigns.size(), -9, -8);
		String phone = register("发布者", PW);
		assertTrue(backend.setUsertype(phone, 5));
		FindActivity find = openFind(phone);
		tap(find, R.id.finish_btn);
		IssueActivityAy issue = waitForScreen(IssueActivityAy.class, 5000);

		// a required field left empty: nothing is sent
		int before = backend.store().campaigns.size();
		tap(issue, R.id.send_btn);
		assertEquals("活动标题不能为空", lastToast());
		type(issue, R.id.activity_title_et, "春季摄影大赛");
		type(issue, R.id.activity_theme_et, "春天");
		tap(issue, R.id.send_btn);
		assertEquals("活动图片不能为空", lastToast());
		assertEquals(before, backend.store().campaigns.size());

		tap(issue, R.id.acitvity_pictrue_choose);
		pick(1);
		assertSame(issue, waitForScreen(IssueActivityAy.class, 5000));
		type(issue, R.id.activity_introduce_et, "拍下身边的春天");
		tap(issue, R.id.activity_start_time);
		setDialogTime(0);
		tap(issue, R.id.activity_end_time);
		setDialogTime(1);
		String start = ((TextView) view(issue, R.id.activity_start_time)).getText().toString();
		assertTrue(start, start.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		type(issue, R.id.activity_rules_et, "每人一件作品");
		type(issue, R.id.activity_reward_et, "一等奖一名");
		tap(issue, R.id.send_btn);
		find = waitForScreen(FindActivity.class, 10000);
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
		Store.Campaign c = last();
		assertEquals("春季摄影大赛", c.title);
		assertEquals(start, c.stime);
		assertEquals(1, c.poster.split(",").length);
		assertNotNull(backend.store().files.get(Long.parseLong(c.poster)));
		final FindActivity f = find;
		assertTrue(host.waitFor(() -> rowTexts(f).contains("春季摄影大赛"), 5000));
		assertTrue(rowTexts(f).contains("开始时间：" + start));
		// the first page holds 10; a pull up appends the next
		final ListView lv = view(f, R.id.listview);
		assertEquals(10, lv.getAdapter().getCount());
		pull(f, -1);
		assertTrue(host.waitFor(() -> lv.getAdapter().getCount() > 10, 5000));
		host.run(1000);
		List<Store.Campaign> all = new ArrayList<Store.Campaign>(backend.store().campaigns.values());
		String eleventh = all.get(all.size() - 11).title;
		lv.setSelection(10);
		assertTrue(host.waitFor(() -> rowTexts(f).contains(eleventh), 2000));
	}

	/** F3, F4, F5: details, join a running campaign, send a work with pictures, see it ranked and like it. */
	@Test
	public void joinSendAndLike() throws Exception {
		long id = publish("城市夜景", -1, 5);
		String phone = register("参与者", PW);
		FindActivity find = openFind(phone);
		ActivityShow show = openCampaign(find, "城市夜景");
		// F4: the header opens the details
		layout(show);
		ListView lv = view(show, R.id.listview);
		assertTrue(lv.getChildAt(0).performClick());
		host.step();
		ActivityDetailedAy det = waitForScreen(ActivityDetailedAy.class, 5000);
		assertEquals("城市夜景", ((TextView) view(det, R.id.activity_title)).getText().toString());
		assertTrue(shows(det, "城市夜景的介绍"));
		assertTrue(texts(det.getWindow().getDecorView()).contains("规则"));
		tap(det, R.id.finish_btn);
		menuItem(0); // 参与活动
		assertTrue(host.waitFor(() -> "是否立即发送参与的作品?".equals(message()), 5000));
		assertTrue(backend.store().campaigns.get(id).joined.containsKey(backend.store().userByLogname(phone).id));
		positive();
		// F5: a work with two pictures
		SendActivityAy send = waitForScreen(SendActivityAy.class, 5000);
		View add = ((android.view.ViewGroup) view(send, R.id.send_pictrue_list)).getChildAt(0).findViewById(R.id.gridview_ItemImage);
		add.performClick();
		host.step();
		pick(2);
		send = waitForScreen(SendActivityAy.class, 5000);
		assertEquals(3, ((android.view.ViewGroup) view(send, R.id.send_pictrue_list)).getChildCount());
		type(send, R.id.send_edit, "外滩的夜");
		tap(send, R.id.finish_btn);
		waitForScreen(ActivityDetailedAy.class, 10000);
		Store.Entry e = backend.store().campaigns.get(id).entries.values().iterator().next();
		assertEquals("外滩的夜", e.bewrite);
		assertEquals(2, e.files.size());

		// F3: back on the entries, the work is ranked first; a like toggles at the backend and on screen
		tap(det, R.id.btn_back);
		final ActivityShow s = waitForScreen(ActivityShow.class, 5000);
		assertEquals("one receiver for the list after the return", 1, receivers("com.belmenex.intent.ACTION_ACTIVITY_SHOW_PULL_COMPLETE"));
		assertTrue(host.waitFor(() -> rowTexts(s).contains("外滩的夜"), 5000));
		View row = rowWith(s, "外滩的夜");
		assertEquals("1", ((TextView) row.findViewById(R.id.find_no)).getText().toString());
		assertEquals("0", ((TextView) row.findViewById(R.id.find_like_count)).getText().toString());
		row.findViewById(R.id.find_like_iv).performClick();
		assertTrue(host.waitFor(() -> "1".equals(((TextView) rowWith(s, "外滩的夜").findViewById(R.id.find_like_count)).getText().toString()), 5000));
		assertEquals(1, e.likes.size());
		assertEquals(1, rowWith(s, "外滩的夜").findViewById(R.id.find_like_iv).getTag());
		// another device likes it too: pulled down, the list shows both likes
		JSONObject r = post("cd/praise/", codecOf(register("路人甲", PW), PW), "id", "" + e.files.get(1), "type", "ACTIVITY");
		assertTrue(r.toString(), r.getJSONObject("header").getBoolean("result"));
		pull(s, +1);
		assertTrue(host.waitFor(() -> "2".equals(((TextView) rowWith(s, "外滩的夜").findViewById(R.id.find_like_count)).getText().toString()), 5000));
		// F1: the campaign's row counts the likes of its entries
		tap(s, R.id.btn_back);
		assertSame(find, waitForScreen(FindActivity.class, 5000));
		assertEquals("one receiver for the list after the return", 1, receivers("com.belmenex.intent.ACTION_ACTIVITY_PULL_COMPLETE"));
		assertTrue(host.waitFor(() -> "2".equals(((TextView) rowWith(find, "城市夜景").findViewById(R.id.activity_count_tv)).getText().toString()), 5000));
		// once the return's reload is in, a pull-down brings a like given meanwhile
		post("cd/praise/", codecOf(register("路人乙", PW), PW), "id", "" + e.files.get(0), "type", "ACTIVITY");
		pull(find, +1);
		assertTrue(host.waitFor(() -> "3".equals(((TextView) rowWith(find, "城市夜景").findViewById(R.id.activity_count_tv)).getText().toString()), 5000));
	}

	/** F6: my campaigns from the 发现 tab: the one with my work shows rank and likes, the other the send button. */
	@Test
	public void myCampaigns() throws Exception {
		long a = publish("读书月", -1, 5), b = publish("跑步打卡", -1, 5);
		String phone = register("书友", PW);
		String codec = codecOf(phone, PW);
		assertTrue(post("cd/activity/join", codec, "id", "" + a).getJSONObject("header").getBoolean("result"));
		assertTrue(post("cd/activity/join", codec, "id", "" + b).getJSONObject("header").getBoolean("result"));
		assertTrue(post("cd/activity/publishPic", codec, "id", "" + a, "bewrite", "读了三本书").getJSONObject("header").getBoolean("result"));
		loginFromStart(phone, PW);
		tap(host.top(), R.id.bottom_menu_find);
		tap(host.top(), R.id.find_linearlayout_3);
		final MyActivityAy my = waitForScreen(MyActivityAy.class, 5000);
		assertTrue(host.waitFor(() -> rowTexts(my).contains("读书月") && rowTexts(my).contains("跑步打卡"), 5000));
		View withWork = rowWith(my, "读书月"), without = rowWith(my, "跑步打卡");
		assertEquals(View.VISIBLE, withWork.findViewById(R.id.activity_most_layout).getVisibility());
		assertEquals("1", ((TextView) withWork.findViewById(R.id.find_most_tv)).getText().toString());
		assertTrue(texts(withWork).contains("读了三本书"));
		assertEquals(View.GONE, withWork.findViewById(R.id.send_join_activity_bt).getVisibility());
		assertEquals(View.VISIBLE, without.findViewById(R.id.send_join_activity_bt).getVisibility());
		// the button leads to sending a work for that campaign
		without.findViewById(R.id.send_join_activity_bt).performClick();
		host.step();
		assertEquals("已经参与该活动,是否立即上传参与作品?", message());
		positive();
		SendActivityAy send = waitForScreen(SendActivityAy.class, 5000);
		assertEquals(b, send.getIntent().getLongExtra("id", 0));
		type(send, R.id.send_edit, "五公里");
		tap(send, R.id.finish_btn);
		assertSame(my, waitForScreen(MyActivityAy.class, 10000));
		assertEquals("one receiver for the list after the return", 1, receivers("com.belmenex.intent.ACTION_MY_ACTIVITY_SHOW_COMPLETE"));
		assertTrue(host.waitFor(() -> rowWith(my, "跑步打卡").findViewById(R.id.activity_most_layout).getVisibility() == View.VISIBLE, 5000));
		assertTrue(texts(rowWith(my, "跑步打卡")).contains("五公里"));
	}

	/** F7: invite friends from the entries screen: the share window; QQ is not installed and the app says so. */
	@Test
	public void inviteThroughShare() throws Exception {
		publish("摄影周", -1, 5);
		ActivityShow show = openCampaign(openFind(register("分享者", PW)), "摄影周");
		tap(show, R.id.finish_btn);
		menuItem(1); // 邀请好友
		assertEquals("未参加该活动,分享后不能获取奖励?", message());
		positive();
		PopupWindow pw = shadowOf(host.app).getLatestPopupWindow();
		assertTrue(pw.isShowing());
		GridView grid = pw.getContentView().findViewById(R.id.share_gridview);
		assertEquals(4, grid.getAdapter().getCount());
		grid.performItemClick(null, 0, 0); // QQ好友
		host.step();
		assertFalse(pw.isShowing());
		assertEquals("分享失败", lastToast());
	}

	// ---- the rules and error paths ----

	/**
	 * A user of any type but 5 gets the notice instead of the form; once the backend makes him type 5 (its notice
	 * type 20, pulled after a push) the same button opens the form. Joining an ended campaign is refused on the
	 * screen; one that ended after the list was read is refused by the server.
	 */
	@Test
	public void refusals() throws Exception {
		long ended = publish("去年的活动", -3, -2);
		long ending = publish("刚结束的活动", -1, 5);
		String phone = register("迟到者", PW);
		FindActivity find = openFind(phone);
		long me = backend.store().userByLogname(phone).id;
		tap(find, R.id.finish_btn);
		assertTrue(message().startsWith("对不起，你尚不能发起活动"));
		assertSame(find, host.top());
		backend.setUsertype(phone, 5);
		push("{\"t\":0}");
		assertTrue(host.waitFor(() -> ((JpushApplication) host.app).getUser_2().getUsertype() == 5, 5000));
		tap(find, R.id.btn_back);
		tap(waitForScreen(MainActivity.class, 5000), R.id.find_linearlayout_1);
		find = waitForScreen(FindActivity.class, 5000);
		tap(find, R.id.finish_btn);
		tap(waitForScreen(IssueActivityAy.class, 5000), R.id.btn_back);
		find = waitForScreen(FindActivity.class, 5000);

		ActivityShow show = openCampaign(find, "去年的活动");
		tap(show, R.id.finish_btn);
		menuItem(0);
		assertEquals("该活动已经结束", lastToast());
		assertTrue(backend.store().campaigns.get(ended).joined.isEmpty());
		tap(show, R.id.btn_back);

		find = waitForScreen(FindActivity.class, 5000);
		show = openCampaign(find, "刚结束的活动");
		backend.store().campaigns.get(ending).end = System.currentTimeMillis() - 1000;
		tap(show, R.id.finish_btn);
		menuItem(0);
		assertTrue(host.waitFor(() -> "参与失败".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertFalse(backend.store().campaigns.get(ending).joined.containsKey(me));
	}

	// ---- helpers ----

	/** Logs in and opens 发现 -> 活动. */
	private FindActivity openFind(String phone) {
		loginFromStart(phone, PW);
		tap(host.top(), R.id.bottom_menu_find);
		tap(host.top(), R.id.find_linearlayout_1);
		return waitForScreen(FindActivity.class, 5000);
	}

	/** How many receivers are registered for the action. */
	private int receivers(String action) {
		return shadowOf(host.app).getReceiversForIntent(new android.content.Intent(action)).size();
	}

	private ActivityShow openCampaign(final FindActivity find, final String title) {
		assertTrue(host.waitFor(() -> rowTexts(find).contains(title), 5000));
		ListView lv = view(find, R.id.listview);
		View row = rowWith(find, title);
		int pos = lv.getPositionForView(row);
		lv.performItemClick(row, pos, pos);
		host.step();
		ActivityShow show = waitForScreen(ActivityShow.class, 5000);
		assertTrue(shows(show, title));
		return show;
	}

	/** Picks the first n pictures in the picker that is on top and confirms. */
	private void pick(int n) {
		final MultiImageSelectorActivity p = waitForScreen(MultiImageSelectorActivity.class, 5000);
		final GridView grid = view(p, R.id.grid);
		assertTrue(host.waitFor(() -> grid.getAdapter().getCount() >= n, 5000));
		for (int i = 0; i < n; i++) grid.performItemClick(null, i, i);
		tap(p, R.id.commit);
	}

	/** Sets the shown date-time dialog to now plus the given years and presses 设置. */
	private void setDialogTime(int years) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		DatePicker dp = d.findViewById(R.id.datepicker);
		dp.updateDate(dp.getYear() + years, dp.getMonth(), dp.getDayOfMonth());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.step();
	}

	/** Drags the list's pull layout down (+1, refresh) or up (-1, load more) by 400px and lets go. */
	private void pull(Activity a, int dir) {
		View pull = view(a, R.id.refresh_view_layout);
		long t = SystemClock.uptimeMillis();
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 1000, 0));
		for (int i = 1; i <= 10; i++) pull.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, 1000 + dir * 40 * i, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 1000 + dir * 400, 0));
		host.step();
	}

	private void menuItem(int i) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
		host.step();
	}

	private String message() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null || shadowOf(d).getMessage() == null ? null : shadowOf(d).getMessage().toString();
	}

	private void positive() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.step();
	}

	/** Lets the screen draw its pending layout (the rows a list shows come from its own layout pass). */
	private static void layout(Activity a) {
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
	}

	private static List<String> rowTexts(Activity a) {
		layout(a);
		return texts(a.findViewById(R.id.listview));
	}

	private static View rowWith(Activity a, String text) {
		layout(a);
		AbsListView lv = a.findViewById(R.id.listview);
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (texts(lv.getChildAt(i)).contains(text)) return lv.getChildAt(i);
		}
		fail("no row with " + text);
		return null;
	}

	private static Store.Campaign last() {
		Store.Campaign c = null;
		for (Store.Campaign x : backend.store().campaigns.values()) c = x;
		return c;
	}

	/** A user of type 5 publishes a campaign from another device, running from now+startDays to now+endDays. */
	private static long publish(String title, int startDays, int endDays) throws Exception {
		String phone = register("机构" + title, PW);
		backend.setUsertype(phone, 5);
		String codec = codecOf(phone, PW);
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, startDays);
		String s = F.format(c.getTime());
		c.setTime(new Date());
		c.add(Calendar.DAY_OF_MONTH, endDays);
		String e = F.format(c.getTime());
		String b = "----campaign" + System.nanoTime();
		HttpURLConnection h = (HttpURLConnection) new URL(backend.baseUrl() + "cd/activity/pa").openConnection();
		h.setDoOutput(true);
		h.setRequestMethod("POST");
		h.setRequestProperty("codec", codec);
		h.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
		StringBuilder body = new StringBuilder();
		String[] kv = { "title", title, "theme", title, "bewrite", title + "的介绍", "startTime", s, "endTime", e,
				"rule", "规则", "prize", "奖品", "remark", "" };
		for (int i = 0; i < kv.length; i += 2) {
			body.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"").append(kv[i])
					.append("\"\r\n\r\n").append(kv[i + 1]).append("\r\n");
		}
		body.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"p.png\"\r\n")
				.append("Content-Type: application/octet-stream\r\n\r\nPNG\r\n--").append(b).append("--\r\n");
		OutputStream o = h.getOutputStream();
		o.write(body.toString().getBytes("UTF-8"));
		o.close();
		JSONObject r = new JSONObject(new java.util.Scanner(h.getInputStream(), "UTF-8").useDelimiter("\\A").next());
		assertTrue(r.toString(), r.getJSONObject("header").getBoolean("result"));
		return r.getJSONObject("result").getLong("id");
	}
}
