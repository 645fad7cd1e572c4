package com.belmenex.addressbook;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;

import com.belmenex.activity.MainActivity;
import com.belmenex.host.AppTestBase;
import com.belmenex.stub.Store;
import com.welrevel.jnwn.liuyihui.R;

/**
 * Helpers of the address book, friend and group tests: a user logs in from the app's start; other users act straight
 * at the backend (friendship, groups); list rows and dialogs are tapped as a user would.
 */
public abstract class FriendsTestBase extends AppTestBase {
	protected static final String PWD = "pw123";

	/** From the launcher: splash, guide, login; returns the main screen. */
	protected MainActivity login(String phone) {
		return loginFromStart(phone, PWD);
	}

	/** Messages tab, the header's right button: the address book. */
	protected AddressBookActivity openAddressBook(MainActivity main) {
		tap(main, R.id.fragmetn_menu_right);
		return waitForScreen(AddressBookActivity.class, 5000);
	}

	private static int names;

	/** A nickname no other test of this run uses. */
	protected static String uniq(String name) {
		return name + (++names) + (System.nanoTime() % 1000);
	}

	protected static long idOf(String phone) {
		synchronized (backend.store) {
			return backend.store.userByLogname(phone).id;
		}
	}

	protected static Store store() {
		return backend.store;
	}

	/** b asks a to be friends and a agrees, both straight at the backend; each keeps the other in his default group. */
	protected static void befriend(String a, String b) throws Exception {
		JSONObject r = post("cd/addressbook/friend/apply", codecOf(b, PWD), "puserid", "" + idOf(a), "abg", "0",
				"remark", "", "apply", "hi");
		long req = r.getJSONObject("result").getLong("timestamp");
		r = post("cd/addressbook/friend/agree", codecOf(a, PWD), "timestamp", "" + req, "abg", "0", "remark", "");
		assertTrue(r.toString(), r.getJSONObject("header").getBoolean("result"));
	}

	/** A chat group made by the owner straight at the backend (multipart with a face picture); returns its id. */
	protected static long createGroup(String owner, String name, String pro) throws Exception {
		File face = File.createTempFile("face", ".png");
		Files.write(face.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		String bd = "----d" + System.nanoTime();
		HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "cd/group/create").openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + bd);
		c.setRequestProperty("codec", codecOf(owner, PWD));
		try (OutputStream o = c.getOutputStream()) {
			String[] kv = { "gname", name, "pro", pro };
			for (int i = 0; i < kv.length; i += 2) {
				o.write(("--" + bd + "\r\nContent-Disposition: form-data; name=\"" + kv[i] + "\"\r\n\r\n" + kv[i + 1] + "\r\n").getBytes("UTF-8"));
			}
			o.write(("--" + bd + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"face.png\"\r\n"
					+ "Content-Type: image/png\r\n\r\n").getBytes("UTF-8"));
			o.write(Files.readAllBytes(face.toPath()));
			o.write(("\r\n--" + bd + "--\r\n").getBytes("UTF-8"));
		}
		java.util.Scanner s = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
		JSONObject r = new JSONObject(s.next());
		return r.getJSONObject("result").getJSONObject("group").getLong("id");
	}

	/** Lets the main looper's clock run on so that the lists lay out their rows. */
	protected void settle() {
		host.step();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		host.step();
	}

	/** Waits until a shown row of the list holds that text; returns the row. */
	protected View rowWith(AbsListView lv, String text) {
		AtomicReference<View> found = new AtomicReference<View>();
		assertTrue("no row with " + text + " in " + texts(lv), host.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			for (int i = 0; i < lv.getChildCount(); i++) {
				View row = lv.getChildAt(i);
				for (String t : texts(row)) {
					if (t.contains(text)) {
						found.set(row);
						return true;
					}
				}
			}
			return false;
		}, 10000));
		return found.get();
	}

	/** Taps the row of the list that shows that text. */
	protected void tapRow(AbsListView lv, String text) {
		View row = rowWith(lv, text);
		int pos = lv.getPositionForView(row);
		lv.performItemClick(row, pos, lv.getItemIdAtPosition(pos));
		host.step();
	}

	/** A finger drags the pull-to-refresh layout down (about 300px) and lets go. */
	protected void pullDown(View layout) {
		long t = android.os.SystemClock.uptimeMillis();
		float x = layout.getWidth() / 2f, y = 20;
		layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 20, android.view.MotionEvent.ACTION_MOVE, x, y + i * 30, 0));
		}
		layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 220, android.view.MotionEvent.ACTION_UP, x, y + 300, 0));
		host.step();
	}

	/** Taps the first shown cell of a list or grid (cells without text, e.g. pictures). */
	protected void tapFirst(AbsListView lv) {
		assertTrue(host.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return lv.getChildCount() > 0;
		}, 10000));
		lv.performItemClick(lv.getChildAt(0), lv.getFirstVisiblePosition(), lv.getItemIdAtPosition(lv.getFirstVisiblePosition()));
		host.step();
	}

	/** A long press on the row that shows that text (item long-click listener, else its context menu). */
	protected void longPressRow(AbsListView lv, String text) {
		lv.showContextMenuForChild(rowWith(lv, text));
		host.step();
	}

	/** The dialog that is showing now (an item list or a question). */
	protected AlertDialog dialog() {
		host.step();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no dialog", d);
		return d;
	}

	protected void tapDialogItem(int index) {
		shadowOf(dialog()).clickOnItem(index);
		host.step();
	}

	protected void confirmDialog() {
		assertTrue(dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick());
		host.step();
	}

	/** Waits for a toast with that text. */
	protected void waitToast(String text) {
		assertTrue("toast " + text + ", last " + lastToast(), host.waitFor(() -> lastToast() != null && lastToast().contains(text), 10000));
	}

	/** Waits until the screen shows that text. */
	protected void waitShows(Activity a, String text) {
		assertTrue(text + " not in " + texts(a.getWindow().getDecorView()), host.waitFor(() -> shows(a, text), 10000));
	}
}
