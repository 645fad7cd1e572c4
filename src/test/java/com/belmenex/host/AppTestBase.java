package com.belmenex.host;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.json.JSONObject;

import cn.jpush.android.api.JPushInterface;

import com.belmenex.StartupActivity;
import com.belmenex.activity.GuideActivity;
import com.belmenex.activity.LoginActivity;
import com.belmenex.activity.MainActivity;
import com.belmenex.activity.find.VideRecordedActivity;
import com.belmenex.bean.User;
import com.belmenex.db.InitSQLite;
import com.belmenex.speech.VideoRecorded;
import com.belmenex.stub.Backend;
import com.belmenex.util.SystemUtil;
import com.welrevel.jnwn.liuyihui.R;

/**
 * Base of the job tests: a new backend stand-in for each test (the settings point the app at it),
 * a Host that plays Android's part, and small helpers that act as a user would (type, tap) or as another device
 * would (a second user's requests straight to the backend).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {
	/** The backend stand-in of the running test: a new one, empty, for each test. */
	public static Backend backend;
	private static final AtomicInteger phones = new AtomicInteger();

	protected Host host;

	@Before
	public void setUpHost() throws IOException {
		if (backend != null) backend.stop();
		backend = Backend.start(0);
		System.setProperty("belmenex.http", backend.baseUrl());
		System.setProperty("belmenex.geocoder", backend.baseUrl() + "geocoder/v2/");
		SystemUtil.HTTP = backend.baseUrl();
		// the app's static session state belongs to one process: a new test is a new process
		User.logincode = null;
		User.sessionID = null;
		User.MsgTimestamp = User.AddressTimestamp = User.FCTimestamp = User.ShowTimestamp = 0;
		User.AlbumTimestamp = User.LIKETimestamp = User.otherTimestamp = 0;
		host = new Host();
	}

	/** A new phone number, unique in this run. */
	protected static String newPhone() {
		return String.format("139%08d", phones.incrementAndGet() + (int) (System.nanoTime() % 1000) * 10000);
	}

	/** Registers a user straight at the backend, as the same app on another device would; returns the phone. */
	protected static String register(String nickname, String password) throws Exception {
		String phone = newPhone();
		JSONObject r = post("cd/lg/register", null, "phone", phone, "password", password, "nickname", nickname,
				"sex", "男", "areaid", "北京市-北京市-东城区", "phone_confirm", "N", "email_confirm", "N");
		assertTrue(r.toString(), r.getJSONObject("header").getBoolean("result"));
		return phone;
	}

	/** Logs in at the backend as another device would; returns the login code. */
	protected static String codecOf(String phone, String password) throws Exception {
		JSONObject r = post("cd/lg/login", null, "logname", phone, "password", password);
		return r.getJSONObject("result").getString("codec");
	}

	/** The tables of the local database that the app opens with no user (id 0), as after a login. */
	protected void userTables() {
		InitSQLite init = new InitSQLite(host.app, 0);
		init.getDB();
		init.createTable();
		init.close();
	}

	/** A form POST to the backend as another device would send it. */
	protected static JSONObject post(String path, String codec, String... kv) throws Exception {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			if (b.length() > 0) b.append('&');
			b.append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + path).openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		if (codec != null) c.setRequestProperty("codec", codec);
		c.getOutputStream().write(b.toString().getBytes("UTF-8"));
		java.util.Scanner s = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
		return new JSONObject(s.hasNext() ? s.next() : "{}");
	}

	/** A custom message as JPush delivers it (the MESSAGE_RECEIVED broadcast with EXTRA_EXTRA), e.g. {"t":1}. */
	protected void push(String extra) {
		host.step();
		Intent in = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
		in.addCategory(host.app.getPackageName());
		in.setPackage(host.app.getPackageName());
		in.putExtra(JPushInterface.EXTRA_EXTRA, extra);
		host.app.sendBroadcast(in);
		host.step();
	}

	/** From the launcher: the splash, the guide's 登录, the login screen; returns the main screen after the first sync. */
	protected MainActivity loginFromStart(String phone, String password) {
		host.launch(StartupActivity.class, null);
		GuideActivity g = waitForScreen(GuideActivity.class, 15000);
		tap(g, R.id.bottom_lyaout_left);
		LoginActivity l = waitForScreen(LoginActivity.class, 5000);
		type(l, R.id.loginusername, phone);
		type(l, R.id.loginpassworid, password);
		tap(l, R.id.loginBtn);
		return waitForScreen(MainActivity.class, 20000);
	}

	private static int pictures;

	/**
	 * The device's part: a picture as the camera leaves it, its row in the media store (each newer than the last)
	 * and the PNG file where the row says it is.
	 */
	protected File devicePicture(String name, int w, int h) throws Exception {
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera");
		v.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		v.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		v.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000 + ++pictures);
		Uri u = host.app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		File f;
		try (Cursor c = host.app.getContentResolver().query(u, new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
			assertTrue(c.moveToFirst());
			f = new File(c.getString(0));
		}
		f.getParentFile().mkdirs();
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) img.setRGB(x, y, (x * 255 / w) << 16 | (y * 255 / h) << 8 | pictures * 40 % 256);
		assertTrue(ImageIO.write(img, "png", f));
		return f;
	}

	/** The device's part: the camera and microphone write a recording where the recorder was told to; returns it. */
	protected File deviceRecords(VideRecordedActivity rec) throws Exception {
		Field fr = VideRecordedActivity.class.getDeclaredField("vrecorded");
		fr.setAccessible(true);
		File mp4 = ((VideoRecorded) fr.get(rec)).getPath();
		assertNotNull(mp4);
		try (FileOutputStream o = new FileOutputStream(mp4)) {
			o.write(new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0, 'm', 'p', '4', '2', 'i', 's', 'o', 'm' });
		}
		return mp4;
	}

	// ---- acting on screens ----

	protected <T extends View> T view(Activity a, int id) {
		T v = a.findViewById(id);
		assertNotNull("no view " + a.getResources().getResourceEntryName(id) + " on " + a.getClass().getSimpleName(), v);
		return v;
	}

	protected void type(Activity a, int id, String text) {
		TextView t = view(a, id);
		t.setText(text);
	}

	protected void tap(Activity a, int id) {
		View v = view(a, id);
		assertTrue(v.performClick());
		host.step();
	}

	/** Waits until an activity of that class is on top and returns it. */
	protected <T extends Activity> T waitForScreen(Class<T> cls, long ms) {
		assertTrue("expected " + cls.getSimpleName() + " on top, is " + (host.top() == null ? null : host.top().getClass().getSimpleName()),
				host.waitFor(() -> cls.isInstance(host.top()), ms));
		return cls.cast(host.top());
	}

	protected String lastToast() {
		ShadowLooper.idleMainLooper();
		return ShadowToast.getTextOfLatestToast();
	}

	/** Every text shown under the view, in layout order (for assertions on what the user sees). */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) out.add(t.toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
		}
	}

	protected static boolean shows(Activity a, String text) {
		for (String s : texts(a.getWindow().getDecorView())) if (s.contains(text)) return true;
		return false;
	}
}
