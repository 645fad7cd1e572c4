package com.belmenex.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.jpush.android.api.JPushInterface;

import com.belmenex.EntranceActivity;
import com.belmenex.StartupActivity;
import com.belmenex.activity.AreaActivity;
import com.belmenex.activity.GuideActivity;
import com.belmenex.activity.LoginActivity;
import com.belmenex.activity.MainActivity;
import com.belmenex.activity.PLoginActivity;
import com.belmenex.activity.RegisterActivity;
import com.belmenex.activity.RegisterOtherActivity;
import com.belmenex.activity.show.SendShowActivity;
import com.belmenex.bean.TimeSynchronous;
import com.belmenex.bean.User;
import com.belmenex.db.InitSQLite;
import com.welrevel.jnwn.liuyihui.R;

/** A1-A5: splash and session restore, guide, register, login, images shared into the app. */
public class StartAccountTest extends AccountBase {

	/** A1 + A2: nobody saved: the splash syncs the server time and opens the guide, which offers 登录 and 注册. */
	@Test
	public void firstStartShowsTheGuide() {
		StartupActivity s = host.launch(StartupActivity.class, null);
		assertShows(s, "六一汇");
		GuideActivity g = waitForScreen(GuideActivity.class, 8000);
		assertTrue(Math.abs(TimeSynchronous.getTimestamp() - System.currentTimeMillis()) < 60000);
		assertShows(g, "登录");
		assertShows(g, "注册");
		tap(g, R.id.bottom_lyaout_right);
		assertShows(waitForScreen(RegisterActivity.class, 5000), "注册六一汇");
	}

	/** A1: a remembered login opens the main screen at the next start, with the user and the push alias back. */
	@Test
	public void rememberedLoginIsRestoredAtStartAndByANotificationTap() throws Exception {
		String phone = register("老王", "pw1");
		loginFromStart(phone, "pw1");
		long id = backendUser(phone).id;
		restart();
		host.launch(StartupActivity.class, null);
		MainActivity m = waitForScreen(MainActivity.class, 8000);
		assertNull(host.find(LoginActivity.class));
		assertEquals(id, ja().getUser_2().getId());
		assertEquals("老王", ja().getUser_2().getNickname());
		assertEquals(String.valueOf(id), JPushInterface.getAlias());
		assertNotNull(com.belmenex.bean.User.logincode);
		assertShows(m, "消息");
		// a tap on a notification of the push service opens the splash again, which leads on to the main screen
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED));
		host.step();
		assertTrue(host.top() instanceof StartupActivity);
		waitForScreen(MainActivity.class, 8000);
	}

	/** A3: guide -> register (phone, password) -> nickname, sex, area from the area picker -> the login screen. */
	@Test
	public void registerThroughTheScreens() {
		host.launch(StartupActivity.class, null);
		tap(waitForScreen(GuideActivity.class, 8000), R.id.bottom_lyaout_right);
		RegisterActivity r = waitForScreen(RegisterActivity.class, 5000);
		String phone = newPhone();
		type(r, R.id.phone_label, phone);
		type(r, R.id.password_label, "abc123");
		tap(r, R.id.register_botton);
		RegisterOtherActivity o = waitForScreen(RegisterOtherActivity.class, 5000);
		assertTitle(o, "注册");
		type(o, R.id.nickname_edittext, "小红");
		check(o, R.id.sex_radio_1);
		tap(o, R.id.register_title02);
		AreaActivity a = waitForScreen(AreaActivity.class, 5000);
		assertTitle(a, "选择地区");
		String p = pickFirst(a, R.id.id_province), c = pickFirst(a, R.id.id_city), d = pickFirst(a, R.id.id_district);
		o = waitForScreen(RegisterOtherActivity.class, 5000);
		assertEquals(p + "-" + c + "-" + d, text(o, R.id.address_tv));
		tap(o, R.id.register_botton);
		LoginActivity l = waitForScreen(LoginActivity.class, 8000);
		com.belmenex.stub.Store.User u = backendUser(phone);
		assertEquals("小红", u.nickname);
		assertEquals("女", u.sex);
		assertEquals(p + "-" + c + "-" + d, u.areaid);
		login(l, phone, "abc123");
	}

	private String pickFirst(AreaActivity a, int list) {
		ListView lv = view(a, list);
		assertEquals(View.VISIBLE, lv.getVisibility());
		String name = (String) lv.getAdapter().getItem(0);
		lv.performItemClick(null, 0, 0);
		host.step();
		return name;
	}

	/** The rules register rests on: the phone has 11 digits, nothing is empty, a phone registers once. */
	@Test
	public void registerRejectsBadInput() throws Exception {
		String taken = register("先来", "pw");
		host.launch(RegisterActivity.class, null);
		RegisterActivity r = waitForScreen(RegisterActivity.class, 5000);
		tap(r, R.id.register_botton);
		assertEquals("请输入用户手机号码", lastToast());
		type(r, R.id.phone_label, "1380013");
		tap(r, R.id.register_botton);
		assertEquals("请输入正确的手机格式", lastToast());
		type(r, R.id.phone_label, taken);
		tap(r, R.id.register_botton);
		assertEquals("请输入用户密码", lastToast());
		assertTrue(host.top() instanceof RegisterActivity);
		type(r, R.id.password_label, "pw2");
		tap(r, R.id.register_botton);
		RegisterOtherActivity o = waitForScreen(RegisterOtherActivity.class, 5000);
		tap(o, R.id.register_botton);
		assertEquals("请输入用户昵称", lastToast());
		type(o, R.id.nickname_edittext, "后到");
		tap(o, R.id.register_botton);
		waitToast("该手机号已注册");
		assertTrue(host.top() instanceof RegisterOtherActivity);
		assertEquals("先来", backendUser(taken).nickname);
	}

	/** A4: login rules: empty fields, a wrong password shows the server's reason; "remember" unchecked is not kept. */
	@Test
	public void loginRefusesAndForgets() throws Exception {
		String phone = register("阿明", "right");
		LoginActivity l = openLogin();
		tap(l, R.id.loginBtn);
		assertEquals("请输入用户名", lastToast());
		type(l, R.id.loginusername, phone);
		tap(l, R.id.loginBtn);
		assertEquals("请输入密码", lastToast());
		type(l, R.id.loginpassworid, "wrong");
		tap(l, R.id.loginBtn);
		waitToast("用户名或密码错误");
		assertTrue(host.top() instanceof LoginActivity);
		check(l, R.id.login_checkbox);
		// the user goes to the home screen while the login runs: the main screen still follows it
		type(l, R.id.loginpassworid, "right");
		tap(l, R.id.loginBtn);
		host.leave();
		MainActivity m = waitForScreen(MainActivity.class, 20000);
		assertEquals(backendUser(phone).id, ja().getUser_2().getId());
		// the per-user database got its tables and the first sync ran
		assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("DB_data_" + backendUser(phone).id + ".db").exists());
		assertNotNull(m);
		restart();
		host.launch(StartupActivity.class, null);
		waitForScreen(GuideActivity.class, 8000);
	}

	/** A4: remembered accounts: the last one is filled in, the list under the name field offers the others. */
	@Test
	public void savedAccountsList() throws Exception {
		String first = register("一号", "p1"), second = register("二号", "p2");
		LoginActivity l = logout(loginFromStart(first, "p1"));
		MainActivity m = login(l, second, "p2");
		String code = User.logincode;
		l = logout(m);
		LoginActivity ll = l;
		host.waitFor(() -> second.equals(text(ll, R.id.loginusername)), 3000);
		// listing the saved accounts keeps the login code: not the first account's old one
		assertEquals(code, User.logincode);
		assertEquals(second, text(l, R.id.loginusername));
		assertEquals("p2", text(l, R.id.loginpassworid));
		EditText name = view(l, R.id.loginusername);
		float x = name.getWidth() - name.getPaddingRight() - 4, y = name.getHeight() / 2f;
		drag(name, x, y, x, y);
		PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull(pw);
		assertTrue(pw.isShowing());
		ListView list = pw.getContentView().findViewById(R.id.login_list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(second, ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.login_name)).getText().toString());
		assertEquals(first, ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.login_name)).getText().toString());
		list.performItemClick(null, 1, 1);
		host.step();
		assertFalse(pw.isShowing());
		assertEquals(first, text(l, R.id.loginusername));
		assertEquals("p1", text(l, R.id.loginpassworid));
		tap(l, R.id.loginBtn);
		waitForScreen(MainActivity.class, 20000);
		assertEquals(backendUser(first).id, ja().getUser_2().getId());
	}

	/** A user's database is deleted by its own name. */
	@Test
	public void userDatabaseIsDeleted() {
		InitSQLite db = new InitSQLite(RuntimeEnvironment.getApplication(), 42);
		db.getDB();
		db.close();
		assertTrue(db.deleteDatabase(RuntimeEnvironment.getApplication()));
		assertFalse(RuntimeEnvironment.getApplication().getDatabasePath("DB_data_42.db").exists());
	}

	/** A5: images shared from another app while nobody is logged in: the photo login, then the send screen with them. */
	@Test
	public void shareImagesBeforeLogin() throws Exception {
		String phone = register("分享者", "pw");
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture("a.png")));
		assertEquals(EntranceActivity.class.getName(),
				RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(send, 0).activityInfo.name);
		host.launch(EntranceActivity.class, send);
		PLoginActivity p = waitForScreen(PLoginActivity.class, 8000);
		assertShows(p, "登录后分享图片到六一汇");
		type(p, R.id.loginusername, phone);
		type(p, R.id.loginpassworid, "bad");
		tap(p, R.id.loginBtn);
		waitToast("用户名或密码错误");
		type(p, R.id.loginpassworid, "pw");
		tap(p, R.id.loginBtn);
		SendShowActivity s = waitForScreen(SendShowActivity.class, 8000);
		assertNull(host.find(PLoginActivity.class));
		long id = backendUser(phone).id;
		assertEquals(id, ja().getUser_2().getId());
		assertEquals(String.valueOf(id), JPushInterface.getAlias());
		assertPictures(s, 1);
	}

	/** A5: shared while logged in (remembered, the app still running): straight to the send screen with every image. */
	@Test
	public void shareImagesWhenLoggedIn() throws Exception {
		String phone = register("常客", "pw");
		loginFromStart(phone, "pw");
		ArrayList<Uri> uris = new ArrayList<Uri>();
		uris.add(Uri.fromFile(picture("b.png")));
		uris.add(Uri.fromFile(picture("c.png")));
		uris.add(Uri.parse("content://com.example.files/d.png")); // gives no file path: left out
		Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		host.launch(EntranceActivity.class, send);
		SendShowActivity s = waitForScreen(SendShowActivity.class, 8000);
		assertNull(host.find(PLoginActivity.class));
		assertEquals(backendUser(phone).id, ja().getUser_2().getId());
		assertPictures(s, 2);
		// with both targets off nothing is sent, and the screen says so instead of waiting
		tap(s, R.id.friends_circle_share);
		type(s, R.id.send_edit, "不分享");
		tap(s, R.id.finish_btn);
		assertEquals("发送失败", lastToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** The pictures and the add tile of the send screen. */
	private void assertPictures(SendShowActivity s, int n) {
		ViewGroup list = view(s, R.id.send_pictrue_list);
		assertEquals(n + 1, list.getChildCount());
		assertEquals(0, list.getChildAt(0).findViewById(R.id.gridview_ItemImage).getTag());
	}
}
