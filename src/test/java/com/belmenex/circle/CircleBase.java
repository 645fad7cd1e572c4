package com.belmenex.circle;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

import com.belmenex.activity.LoginActivity;
import com.belmenex.activity.MainActivity;
import com.belmenex.activity.find.FriendsCircleActivity;
import com.belmenex.host.AppTestBase;
import com.welrevel.jnwn.liuyihui.R;

/** Two friends, me (logs in through the app) and friend (another device, straight at the backend). */
public abstract class CircleBase extends AppTestBase {
	protected String me, friend;
	protected String meCodec, friendCodec;
	protected long meId, friendId;

	protected void makeFriends() throws Exception {
		me = register("小红", "pw1");
		friend = register("小明", "pw2");
		JSONObject a = post("cd/lg/login", null, "logname", me, "password", "pw1").getJSONObject("result");
		JSONObject b = post("cd/lg/login", null, "logname", friend, "password", "pw2").getJSONObject("result");
		meId = a.getLong("id");
		meCodec = a.getString("codec");
		friendId = b.getLong("id");
		friendCodec = b.getString("codec");
		JSONObject ap = post("cd/addressbook/friend/apply", friendCodec, "puserid", "" + meId, "abg", "0", "remark", "", "apply", "hi");
		assertOk(post("cd/addressbook/friend/agree", meCodec, "timestamp", ap.getJSONObject("result").getString("timestamp"), "abg", "0", "remark", ""));
	}

	protected static JSONObject assertOk(JSONObject r) throws Exception {
		assertTrue(r.toString(), r.getJSONObject("header").getBoolean("result"));
		return r;
	}

	/** The friend posts a text theme from his device; returns its id. */
	protected long friendPosts(String text) throws Exception {
		return assertOk(post("cd/cof/addTheme", friendCodec, "t", text, "other", "0")).getJSONObject("result").getLong("id");
	}

	/** A theme with one file (type "p" picture or "v" video) posted from a device, as the app's ayanPost sends it. */
	protected static long postTheme(String codec, String text, String type, String name, byte[] data) throws Exception {
		String b = "----fc" + System.nanoTime();
		HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "cd/cof/addTheme").openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
		c.setRequestProperty("codec", codec);
		OutputStream o = c.getOutputStream();
		String[] kv = { "t", text, "other", "0", "type", type };
		for (int i = 0; i < kv.length; i += 2) {
			o.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + kv[i] + "\"\r\n\r\n" + kv[i + 1] + "\r\n").getBytes("UTF-8"));
		}
		o.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		o.write(data);
		o.write(("\r\n--" + b + "--\r\n").getBytes("UTF-8"));
		java.util.Scanner sc = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
		return assertOk(new JSONObject(sc.next())).getJSONObject("result").getLong("id");
	}

	/** Logs in through LoginActivity, opens 发现 -> 朋友圈. */
	protected FriendsCircleActivity openFeed() {
		MainActivity m = loginFromStart(me, "pw1");
		tap(m, R.id.bottom_menu_find);
		tap(m, R.id.find_linearlayout);
		return waitForScreen(FriendsCircleActivity.class, 5000);
	}

	protected boolean waitShows(Activity a, String text) {
		return host.waitFor(() -> shows(a, text), 10000);
	}

	/** Drags the pull layout by dy px (positive: down = refresh, negative: up = load more). */
	protected void pull(View layout, int dy) {
		long t = SystemClock.uptimeMillis();
		float x = 50, y = dy > 0 ? 100 : 400;
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
		}
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + dy, 0));
		ShadowLooper.idleMainLooper();
		host.step();
	}

	protected void settle() {
		ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(1));
		host.step();
	}

	/** The row view of the list item at position (laid out after scrolling to it). */
	protected View row(ListView lv, int position) {
		lv.setSelection(position);
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
		int first = lv.getFirstVisiblePosition();
		View v = lv.getChildAt(position - first);
		assertNotNull("row " + position, v);
		return v;
	}

	/** A friends-circle push (t=2) as JPush delivers it. */
	protected void pushCircle(long sid) {
		push("{\"t\":2,\"sid\":" + sid + "}");
	}
}
