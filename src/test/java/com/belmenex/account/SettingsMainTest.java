package com.belmenex.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import cn.jpush.android.api.JPushInterface;

import com.belmenex.StartupActivity;
import com.belmenex.activity.GuideActivity;
import com.belmenex.activity.IndexAreaActivity;
import com.belmenex.activity.LoginActivity;
import com.belmenex.activity.MainActivity;
import com.belmenex.activity.RestPasswordActivity;
import com.belmenex.activity.WebViewActivity;
import com.belmenex.activity.setting.FeedBackActivity;
import com.belmenex.activity.setting.SettingActivity;
import com.belmenex.activity.setting.UpdatePasswrodActivity;
import com.belmenex.addressbook.AddressBookActivity;
import com.belmenex.stub.Store;
import com.welrevel.jnwn.liuyihui.R;

/** A6-A11 and B1: password change and reset, logout, version check, feedback, web pages, the main shell. */
public class SettingsMainTest extends AccountBase {
	private static final String PKG = "com.welrevel.jnwn.liuyihui";

	private SettingActivity settings(MainActivity m) {
		tap(m, R.id.bottom_menu_my);
		tap(m, R.id.my_linearlayout_4);
		SettingActivity s = waitForScreen(SettingActivity.class, 5000);
		assertTitle(s, "系统设置");
		return s;
	}

	/** A6: My tab header menu -> 修改密码: the old one is checked by the server, the new one must be typed twice. */
	@Test
	public void changePassword() throws Exception {
		String phone = register("改密", "old1");
		MainActivity m = loginFromStart(phone, "old1");
		tap(m, R.id.bottom_menu_my);
		tap(m, R.id.fragmetn_menu_right);
		pickItem(alert(), "修改密码");
		UpdatePasswrodActivity u = waitForScreen(UpdatePasswrodActivity.class, 5000);
		assertTitle(u, "修改密码");
		tap(u, R.id.upwdp_botton);
		assertEquals("请输入原来密码", lastToast());
		type(u, R.id.old_pwd_et, "nope");
		type(u, R.id.new_pwd_et, "new2");
		type(u, R.id.comgif_pwd_et, "new3");
		tap(u, R.id.upwdp_botton);
		assertEquals("确认新密码输入不正确", lastToast());
		type(u, R.id.comgif_pwd_et, "new2");
		tap(u, R.id.upwdp_botton);
		waitToast("原密码错误");
		type(u, R.id.old_pwd_et, "old1");
		tap(u, R.id.upwdp_botton);
		waitToast("修改成功");
		assertEquals("new2", backendUser(phone).password);
	}

	/**
	 * A7: RestPasswordActivity sets a new password for the logged-in user (no old one). Nothing in the app opens it,
	 * so it is started over the main screen here.
	 */
	@Test
	public void resetPassword() throws Exception {
		String phone = register("重置", "first");
		loginFromStart(phone, "first");
		host.launch(RestPasswordActivity.class, null);
		RestPasswordActivity r = waitForScreen(RestPasswordActivity.class, 5000);
		tap(r, R.id.upwdp_botton);
		assertEquals("请输入新密码", lastToast());
		type(r, R.id.new_pwd_et, "second");
		type(r, R.id.comgif_pwd_et, "secnd");
		tap(r, R.id.upwdp_botton);
		assertEquals("确认新密码输入不正确", lastToast());
		type(r, R.id.comgif_pwd_et, "second");
		tap(r, R.id.upwdp_botton);
		waitToast("修改成功");
		assertEquals("second", backendUser(phone).password);
	}

	/**
	 * A8: 设置 -> 退出登录: only the login screen is left, the alias is cleared, the next user starts his own sync, and
	 * the next start shows the guide.
	 */
	@Test
	public void logout() throws Exception {
		String phone = register("退出", "pw");
		// on another device a friend writes to a second user of this phone
		String other = register("换号", "pw2"), friend = register("老友", "pw3");
		long otherId = backendUser(other).id;
		long req = post("cd/addressbook/friend/apply", codecOf(friend, "pw3"), "puserid", "" + otherId, "abg", "0",
				"remark", "", "apply", "hi").getJSONObject("result").getLong("timestamp");
		post("cd/addressbook/friend/agree", codecOf(other, "pw2"), "timestamp", "" + req, "abg", "0", "remark", "");
		post("cd/msg/send", codecOf(friend, "pw3"), "text", "早上好", "type", "chats", "ctype", "t", "p", "" + otherId, "ct", "1");
		MainActivity m = loginFromStart(phone, "pw");
		assertEquals(String.valueOf(backendUser(phone).id), JPushInterface.getAlias());
		SettingActivity s = settings(m);
		tap(s, R.id.edit_layout_6);
		press(alert(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(host.top() instanceof SettingActivity);
		tap(s, R.id.edit_layout_6);
		press(alert(), AlertDialog.BUTTON_POSITIVE);
		LoginActivity l = waitForScreen(LoginActivity.class, 5000);
		assertNull(host.find(MainActivity.class));
		assertNull(host.find(SettingActivity.class));
		assertEquals("", JPushInterface.getAlias());
		assertTrue(l == host.top());
		// another user logs in on this phone: his message, sent before the first user's last pull, reaches him
		MainActivity m2 = login(l, other, "pw2");
		assertTrue(host.waitFor(() -> shows(m2, "早上好"), 5000));
		logout(m2);
		restart();
		host.launch(StartupActivity.class, null);
		waitForScreen(GuideActivity.class, 8000);
	}

	/**
	 * A9: a newer version on the server: the main screen offers it, 更新 downloads it, and the installer opens only for
	 * a package signed like the installed app; settings shows the new version and offers it too.
	 */
	@Test
	public void versionUpdate() throws Exception {
		File apk = File.createTempFile("new", ".apk");
		try (FileOutputStream o = new FileOutputStream(apk)) {
			o.write(new byte[2000000]);
		}
		// the device's part: the installed app and the package parser report these signers
		Signature ours = new Signature(new byte[] { 1, 2, 3, 4 });
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(pm).getInternalMutablePackageInfo(PKG).signatures = new Signature[] { ours };
		try {
			backend.setVersion(2, "2.0", apk);
			String phone = register("升级", "pw");
			MainActivity m = loginFromStart(phone, "pw");
			AlertDialog d = alert();
			assertEquals("发现新版本：2.0 ,是否更新？", shadowOf(d).getMessage().toString());
			AtomicReference<File> downloaded = watch(ours);
			press(d, AlertDialog.BUTTON_POSITIVE);
			assertTrue(host.waitFor(() -> !host.external.isEmpty(), 10000));
			File got = downloaded.get();
			assertEquals(apk.length(), got.length());
			Intent install = host.external.get(0);
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertEquals(got.getAbsolutePath(), install.getData().getPath());

			SettingActivity s = settings(m);
			assertTrue(host.waitFor(() -> "2.0".equals(text(s, R.id.version_textview)), 10000));
			assertEquals(View.VISIBLE, view(s, R.id.setting_newVersion).getVisibility());
			tap(s, R.id.edit_layout_5);
			// a package from someone else: deleted, no installer
			AtomicReference<File> bad = watch(new Signature(new byte[] { 9 }));
			press(alert(), AlertDialog.BUTTON_POSITIVE);
			assertTrue(host.waitFor(() -> bad.get() != null && !bad.get().exists(), 10000));
			assertEquals(1, host.external.size());
		} finally {
			backend.setVersion(1, "1.0", null);
		}
	}

	/**
	 * The package parser's part: as soon as the next download appears in the download folder, the parser is told
	 * which signer that file carries (Robolectric parses no real package).
	 */
	private AtomicReference<File> watch(Signature signer) {
		AtomicReference<File> got = new AtomicReference<File>();
		File dir = new File(Environment.getExternalStorageDirectory(), "Download");
		Thread t = new Thread(() -> {
			long end = System.currentTimeMillis() + 15000;
			while (got.get() == null && System.currentTimeMillis() < end) {
				File[] fs = dir.listFiles((d, n) -> n.endsWith("-61skip.apk") && !seen.contains(n));
				if (fs != null && fs.length > 0) {
					seen.add(fs[0].getName());
					PackageInfo pi = new PackageInfo();
					pi.packageName = PKG;
					pi.signatures = new Signature[] { signer };
					shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(fs[0].getAbsolutePath(), pi);
					got.set(fs[0]);
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return got;
	}

	private final java.util.Set<String> seen = new java.util.HashSet<String>();

	/** A9: the installed version is the newest: settings says so and offers nothing; the main screen stays quiet. */
	@Test
	public void versionUpToDate() throws Exception {
		String phone = register("最新", "pw");
		MainActivity m = loginFromStart(phone, "pw");
		SettingActivity s = settings(m);
		assertTrue(host.waitFor(() -> "当前版本(1.0)".equals(text(s, R.id.version_textview)), 10000));
		assertEquals(View.GONE, view(s, R.id.setting_newVersion).getVisibility());
		tap(s, R.id.edit_layout_5);
		assertEquals("已是最新版本,无需更新!", shadowOf(alert()).getMessage().toString());
		assertTrue(host.external.isEmpty());
	}

	/** A10: 设置 -> 意见反馈: type and text reach the server, the screen closes; empty text is refused. */
	@Test
	public void feedback() throws Exception {
		String phone = register("反馈", "pw");
		SettingActivity s = settings(loginFromStart(phone, "pw"));
		tap(s, R.id.edit_layout_0);
		FeedBackActivity f = waitForScreen(FeedBackActivity.class, 5000);
		assertTitle(f, "意见反馈");
		tap(f, R.id.feedback_botton);
		assertEquals("请输入内容", lastToast());
		check(f, R.id.feedback_radio_1);
		type(f, R.id.feedback_et, "图片加载慢");
		tap(f, R.id.feedback_botton);
		waitForScreen(SettingActivity.class, 10000);
		assertEquals("发送成功", lastToast());
		Store.Feedback fb = backend.store().feedbacks.get(backend.store().feedbacks.size() - 1);
		assertEquals("问题", fb.type);
		assertEquals("图片加载慢", fb.content);
		assertEquals(backendUser(phone).id, fb.userId);
	}

	/** A11: 设置 -> 使用条款 / 关于我们 open the server's pages in the web view. */
	@Test
	public void termsAndAboutPages() throws Exception {
		String phone = register("条款", "pw");
		SettingActivity s = settings(loginFromStart(phone, "pw"));
		String[][] rows = { { "使用条款", "cd/page/terms" }, { "关于我们", "cd/page/about" } };
		int[] ids = { R.id.edit_layout_1, R.id.edit_layout_2 };
		for (int i = 0; i < 2; i++) {
			tap(s, ids[i]);
			WebViewActivity w = waitForScreen(WebViewActivity.class, 5000);
			assertTitle(w, rows[i][0]);
			String url = shadowOf((WebView) view(w, R.id.setting_webView)).getLastLoadedUrl();
			assertEquals(backend.baseUrl() + rows[i][1], url);
			try (Scanner sc = new Scanner(new URL(url).openStream(), "UTF-8")) {
				assertTrue(sc.useDelimiter("\\A").next().contains("<html"));
			}
			tap(w, R.id.btn_back);
			waitForScreen(SettingActivity.class, 5000);
		}
	}

	/** B1: the four tabs by tap and by swipe, with each tab's title and header menus. */
	@Test
	public void mainShellTabsAndMenus() throws Exception {
		String phone = register("主页", "pw");
		MainActivity m = loginFromStart(phone, "pw");
		ViewPager vp = view(m, R.id.id_viewpager);
		assertEquals("消息", text(m, R.id.fragment_title));
		assertEquals("六一汇", text(m, R.id.fragment_menu_left));
		// messages: the right menu opens the address book
		tap(m, R.id.fragmetn_menu_right);
		waitForScreen(AddressBookActivity.class, 5000);
		host.top().finish();
		host.step();
		// a swipe to the left brings the show tab: its left menu names the area and picks another
		drag(vp, vp.getWidth() * 0.9f, vp.getHeight() / 2f, vp.getWidth() * 0.1f, vp.getHeight() / 2f);
		host.run(500);
		assertEquals(1, vp.getCurrentItem());
		assertEquals("秀场", text(m, R.id.fragment_title));
		assertEquals("[全国]", text(m, R.id.fragment_menu_left));
		tap(m, R.id.fragment_menu_left);
		waitForScreen(IndexAreaActivity.class, 5000);
		host.top().finish();
		host.step();
		tap(m, R.id.fragmetn_menu_right);
		AlertDialog d = alert();
		assertEquals("发布图片", shadowOf(d).getItems()[0].toString());
		assertEquals("发布视频", shadowOf(d).getItems()[1].toString());
		d.dismiss();
		// find by tap: no header menu
		tap(m, R.id.bottom_menu_find);
		assertEquals(2, vp.getCurrentItem());
		assertEquals("发现", text(m, R.id.fragment_title));
		assertEquals("六一汇", text(m, R.id.fragment_menu_left));
		tap(m, R.id.fragmetn_menu_right);
		assertTrue(host.top() == m);
		// my by tap: the right menu offers profile, password and face
		tap(m, R.id.bottom_menu_my);
		assertEquals(3, vp.getCurrentItem());
		assertEquals("我的", text(m, R.id.fragment_title));
		tap(m, R.id.fragmetn_menu_right);
		d = alert();
		assertEquals("资料编辑", shadowOf(d).getItems()[0].toString());
		d.dismiss();
		// a swipe to the right goes back one tab
		drag(vp, vp.getWidth() * 0.1f, vp.getHeight() / 2f, vp.getWidth() * 0.9f, vp.getHeight() / 2f);
		host.run(500);
		assertEquals(2, vp.getCurrentItem());
		assertEquals("发现", text(m, R.id.fragment_title));
		tap(m, R.id.bottom_menu_message);
		assertEquals(0, vp.getCurrentItem());
		assertEquals("消息", text(m, R.id.fragment_title));
		assertFalse(m.isFinishing());
		// the device is turned: the tabs restored with the screen still answer the header menus
		m = (MainActivity) host.recreate();
		tap(m, R.id.fragmetn_menu_right);
		waitForScreen(AddressBookActivity.class, 5000);
	}
}
