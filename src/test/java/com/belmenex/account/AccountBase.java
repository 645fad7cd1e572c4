package com.belmenex.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.belmenex.StartupActivity;
import com.belmenex.activity.GuideActivity;
import com.belmenex.activity.LoginActivity;
import com.belmenex.activity.MainActivity;
import com.belmenex.activity.setting.SettingActivity;
import com.belmenex.appliction.JpushApplication;
import com.belmenex.bean.User;
import com.belmenex.host.AppTestBase;
import com.belmenex.host.Host;
import com.welrevel.jnwn.liuyihui.R;

/** Helpers of the start and account tests: the user's way in, a restart of the process, dialogs. */
public abstract class AccountBase extends AppTestBase {

	/** From the launcher: splash, guide, 登录, then the login screen. */
	protected LoginActivity openLogin() {
		host.launch(StartupActivity.class, null);
		GuideActivity g = waitForScreen(GuideActivity.class, 8000);
		tap(g, R.id.bottom_lyaout_left);
		return waitForScreen(LoginActivity.class, 5000);
	}

	/** Types the account and taps 登录; returns the main screen once the first sync is done. */
	protected MainActivity login(LoginActivity l, String phone, String password) {
		type(l, R.id.loginusername, phone);
		type(l, R.id.loginpassworid, password);
		tap(l, R.id.loginBtn);
		MainActivity m = waitForScreen(MainActivity.class, 20000);
		host.run(300);
		return m;
	}

	protected MainActivity loginFromStart(String phone, String password) {
		return login(openLogin(), phone, password);
	}

	/** My tab -> 设置 -> 退出登录 -> 确定: the login screen. */
	protected LoginActivity logout(MainActivity m) {
		tap(m, R.id.bottom_menu_my);
		tap(m, R.id.my_linearlayout_4);
		SettingActivity s = waitForScreen(SettingActivity.class, 5000);
		tap(s, R.id.edit_layout_6);
		AlertDialog d = alert();
		assertEquals("确定退出当前用户?", shadowOf(d).getMessage().toString());
		press(d, AlertDialog.BUTTON_POSITIVE);
		return waitForScreen(LoginActivity.class, 5000);
	}

	/** The process ends (every screen closes, static session state goes) and Android starts it anew; files stay. */
	protected void restart() {
		while (host.top() != null) {
			host.top().finish();
			host.step();
		}
		User.logincode = null;
		User.MsgTimestamp = User.AddressTimestamp = User.FCTimestamp = User.ShowTimestamp = 0;
		User.AlbumTimestamp = User.LIKETimestamp = User.otherTimestamp = 0;
		((JpushApplication) RuntimeEnvironment.getApplication()).setUser(null);
		host = new Host();
	}

	/** A radio button or check box: a click that no OnClickListener answers. */
	protected void check(Activity a, int id) {
		view(a, id).performClick();
		host.step();
	}

	protected JpushApplication ja() {
		return (JpushApplication) RuntimeEnvironment.getApplication();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Waits for a toast with that text. */
	protected void waitToast(String text) {
		assertTrue("toast " + text + ", last " + lastToast(), host.waitFor(() -> text.equals(lastToast()), 10000));
	}

	/** The latest shown dialog that is not a progress dialog. */
	protected AlertDialog alert() {
		assertTrue("no dialog: " + ShadowDialog.getLatestDialog(), host.waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
		}, 10000));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected void press(AlertDialog d, int which) {
		assertTrue(d.getButton(which).performClick());
		host.step();
	}

	protected void pickItem(AlertDialog d, String item) {
		CharSequence[] items = shadowOf(d).getItems();
		for (int i = 0; i < items.length; i++) {
			if (item.equals(items[i].toString())) {
				shadowOf(d).clickOnItem(i);
				host.step();
				return;
			}
		}
		throw new AssertionError("no item " + item);
	}

	protected static void assertShows(Activity a, String text) {
		assertTrue(text + " not in " + texts(a.getWindow().getDecorView()), shows(a, text));
	}

	/** A finger drag across the view, as a swipe or a tap on an edge. */
	protected void drag(View v, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 5; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y1, 0));
		host.step();
	}

	/** A small picture file, as the gallery of another app holds one. */
	protected static File picture(String name) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		try (FileOutputStream o = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		return f;
	}

	protected static com.belmenex.stub.Store.User backendUser(String phone) {
		for (com.belmenex.stub.Store.User u : backend.store().users.values()) if (phone.equals(u.phone)) return u;
		throw new AssertionError("no user " + phone);
	}

	protected static void assertTitle(Activity a, String title) {
		assertEquals(title, text(a, R.id.head_label_title));
	}
}
