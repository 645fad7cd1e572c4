/*
 * Covers the My tab's header and rows, changing the face picture, and editing the profile, all
 * through the app's screens. Each test registers users on the backend, logs in to the My tab and
 * acts through taps, lists and dialogs. Results are checked in the backend store and in the
 * application's user object, which is updated from the server. The face tests share pickAndClip,
 * which runs the picker and the clip screen and returns to MainActivity.
 */
package com.belmenex.my;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;

import com.belmenex.activity.AreaActivity;
import com.belmenex.activity.MainActivity;
import com.belmenex.activity.MultiImageSelectorActivity;
import com.belmenex.activity.WordEditeActivity;
import com.belmenex.activity.find.MyActivityAy;
import com.belmenex.activity.setting.EditeActivity;
import com.belmenex.activity.setting.GoldActivity;
import com.belmenex.activity.setting.MyshowAblumActivity;
import com.belmenex.activity.setting.SettingActivity;
import com.belmenex.activity.setting.UpdatePasswrodActivity;
import com.belmenex.addressbook.ClipPicActivity;
import com.belmenex.appliction.JpushApplication;
import com.belmenex.util.FileUtils;
import com.belmenex.util.SystemUtil;
import com.welrevel.jnwn.liuyihui.R;

/** B2 the My tab, B3 a new face, B4 the profile. */
public class MyTabTest extends MyTabBase {

	@Test
	public void myTabShowsNameAndCountsAndItsRowsOpenTheirScreens() throws Exception {
		String me = register("小明", "pw");
		String a = register("阿强", "pw"), b = register("阿芳", "pw");
		// Two fans and one followed user give the expected counts of (2) and (1).
		follow(codecOf(a, "pw"), me);
		follow(codecOf(b, "pw"), me);
		follow(codecOf(me, "pw"), a);
		MainActivity m = loginToMyTab(me, "pw");
		assertEquals("小明", text(m, R.id.my_name));
		waitShown(m, R.id.my_fans_count, "(2)");
		waitShown(m, R.id.my_attention_count, "(1)");

		// rows and screens are parallel arrays: each row must open the class at the same index.
		// After going back, MainActivity must be on top again before the next row is tapped.
		int[] rows = { R.id.my_photo_layout, R.id.my_linearlayout, R.id.my_linearlayout_5, R.id.my_linearlayout_6, R.id.my_linearlayout_4 };
		Class<?>[] screens = { EditeActivity.class, MyshowAblumActivity.class, GoldActivity.class, MyActivityAy.class, SettingActivity.class };
		for (int i = 0; i < rows.length; i++) {
			tap(m, rows[i]);
			assertSame(screens[i], host.top().getClass());
			back(host.top());
			assertSame(m, host.top());
		}
		// the header menu: 资料编辑 / 修改密码 / 修改头像
		tap(m, R.id.fragmetn_menu_right);
		// Item 1 of the header menu opens the password screen.
		chooseInDialog(1);
		waitForScreen(UpdatePasswrodActivity.class, 2000);
	}

	/** Picks the device's picture in the picker and finishes the clip screen; back on the My tab. */
	private MainActivity pickAndClip(MainActivity m, File picture) {
		tap(m, R.id.change_photo_Btn);
		MultiImageSelectorActivity sel = waitForScreen(MultiImageSelectorActivity.class, 2000);
		GridView grid = view(sel, R.id.grid);
		// The grid holds the camera tile plus the single device picture, so the picture is at
		// index 1.
		assertTrue(host.waitFor(() -> grid.getAdapter().getCount() == 2, 3000)); // 拍摄照片 + the picture
		assertEquals(picture.getAbsolutePath(), grid.getAdapter().getItem(1));
		tapItem(grid, 1);
		// Choosing it sets the commit label to one of a maximum of one.
		assertEquals("完成(1/1)", text(sel, R.id.commit));
		tap(sel, R.id.commit);
		ClipPicActivity clip = waitForScreen(ClipPicActivity.class, 3000);
		tap(clip, R.id.finish_btn);
		return waitForScreen(MainActivity.class, 3000);
	}

	@Test
	public void newFaceIsPickedClippedAndUploaded() throws Exception {
		String me = register("小明", "pw");
		File picture = devicePicture("IMG_1.png", 600, 800);
		MainActivity m = pickAndClip(loginToMyTab(me, "pw"), picture);
		waitToast("头像更新成功");
		long face = user(me).face;
		assertTrue(face > 0);
		// The crop written to the image host folder is the only file there, and it matches byte
		// for byte what the server stored under the new face id.
		File[] clipped = FileUtils.getImageHostDir().listFiles();
		assertEquals(1, clipped.length);
		assertArrayEquals(Files.readAllBytes(clipped[0].toPath()), Files.readAllBytes(store().files.get(face).file.toPath()));
		// the app's user takes the new face from the server (ACTION_USER_UPDATE)
		JpushApplication ja = (JpushApplication) host.app;
		assertTrue(host.waitFor(() -> ja.getUser_2().getFace() == face, 5000));
	}

	@Test
	public void failedFaceUploadSaysSoAndKeepsTheOldFace() throws Exception {
		String me = register("小明", "pw");
		File picture = devicePicture("IMG_2.png", 300, 300);
		MainActivity m = loginToMyTab(me, "pw");
		String server = SystemUtil.HTTP;
		// Port 9 on the loopback address gives a request that cannot connect. The original address
		// is restored in finally so later tests reach the backend again.
		SystemUtil.HTTP = "http://127.0.0.1:9/"; // the network is gone while the face goes up
		try {
			pickAndClip(m, picture);
			waitToast("头像更新失败");
		} finally {
			SystemUtil.HTTP = server;
		}
		// The face id stays 0, the value of a user who never set one.
		assertEquals(0, user(me).face);
	}

	/** The picture can't be read, or the crop can't be written: the clip screen closes and the face stays. */
	@Test
	public void clipScreenClosesWhenThePictureOrTheCropFails() throws Exception {
		// Launched directly with a path that does not exist, the clip screen finishes at once.
		ClipPicActivity gone = host.launch(ClipPicActivity.class, new Intent(host.app, ClipPicActivity.class)
				.putExtra(ClipPicActivity.IMAGE_PATH, "/sdcard/DCIM/Camera/gone.png"));
		assertTrue(gone.isFinishing());
		String me = register("小明", "pw");
		File picture = devicePicture("IMG_3.png", 300, 300);
		MainActivity m = loginToMyTab(me, "pw");
		// a file lies where the crops' folder should be
		File dir = FileUtils.getImageHostDir();
		// Replacing the folder with a plain file makes the crop impossible to write, so no upload
		// happens and the face stays 0.
		assertTrue(dir.delete() && dir.createNewFile());
		pickAndClip(m, picture);
		assertEquals(0, user(me).face);
	}

	@Test
	public void profileIsEditedAndSent() throws Exception {
		String me = register("小明", "pw");
		MainActivity m = loginToMyTab(me, "pw");
		tap(m, R.id.my_photo_layout);
		EditeActivity e = waitForScreen(EditeActivity.class, 2000);
		assertEquals("小明", text(e, R.id.edite_nickname));
		assertEquals(me, text(e, R.id.account_tv));
		// A newly registered profile shows this area before any edit.
		assertEquals("北京市-北京市-东城区", text(e, R.id.address_textview));
		type(e, R.id.edite_nickname, "大明");
		type(e, R.id.edite_eamil, "dm@example.com");

		tap(e, R.id.edit_layout_4); // 地区
		AreaActivity area = waitForScreen(AreaActivity.class, 2000);
		pick(area, R.id.id_province, "广东省");
		pick(area, R.id.id_city, "深圳市");
		pick(area, R.id.id_district, "南山区");
		waitForScreen(EditeActivity.class, 2000);
		assertEquals("广东省-深圳市-南山区", text(e, R.id.address_textview));

		tap(e, R.id.edit_layout_5); // 个性签名
		WordEditeActivity w = waitForScreen(WordEditeActivity.class, 2000);
		// An empty signature is refused with a toast, and the editor stays on top.
		type(w, R.id.edite_word, "");
		tap(w, R.id.finish_btn);
		assertEquals("什么都没留下?", lastToast());
		assertSame(w, host.top());
		type(w, R.id.edite_word, "天天向上");
		tap(w, R.id.finish_btn);
		waitForScreen(EditeActivity.class, 2000);
		assertEquals("天天向上", text(e, R.id.personality_signature_tv));

		tap(e, R.id.edit_layout_6); // 性别
		// Item 1 of the sex dialog sets 女.
		chooseInDialog(1);
		assertEquals("女", text(e, R.id.sex_tv));

		tap(e, R.id.finish_btn);
		waitToast("编辑成功");
		com.belmenex.stub.Store.User u = user(me);
		// All five edited fields reach the store in one save.
		assertEquals(Arrays.asList("大明", "dm@example.com", "广东省-深圳市-南山区", "天天向上", "女"),
				Arrays.asList(u.nickname, u.email, u.areaid, u.signature, u.sex));
		// the app takes the new profile from the server (ACTION_USER_UPDATE); the My tab shows it on return
		JpushApplication ja = (JpushApplication) host.app;
		assertTrue(host.waitFor(() -> "大明".equals(ja.getUser_2().getNickname()), 5000));
		back(e);
		waitShown(m, R.id.my_name, "大明");
	}

	@Test
	public void emptyNicknameIsRefused() throws Exception {
		String me = register("小明", "pw");
		MainActivity m = loginToMyTab(me, "pw");
		tap(m, R.id.my_photo_layout);
		EditeActivity e = waitForScreen(EditeActivity.class, 2000);
		type(e, R.id.edite_nickname, "");
		tap(e, R.id.finish_btn);
		waitToast("昵称不能为空");
		assertEquals("小明", user(me).nickname);
	}

	/**
	 * Searches the adapter for an item equal to name and taps the first match. The test fails if
	 * no item matches, so a renamed area shows up as a failure here rather than as a wrong
	 * selection.
	 */
	private void pick(AreaActivity area, int listId, String name) {
		ListView l = view(area, listId);
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			if (name.equals(l.getAdapter().getItem(i))) {
				tapItem(l, i);
				return;
			}
		}
		fail(name + " not in the list");
	}
}
