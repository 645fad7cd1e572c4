package com.belmenex.my;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import android.app.Activity;
import android.app.Dialog;
import android.widget.AdapterView;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.belmenex.activity.MainActivity;
import com.belmenex.host.AppTestBase;
import com.belmenex.stub.Store;
import com.welrevel.jnwn.liuyihui.R;

import static org.robolectric.Shadows.shadowOf;

/** The My tab jobs start logged in on the My tab; other users act straight at the backend, as their own devices would. */
public abstract class MyTabBase extends AppTestBase {

	/** From the launcher: guide, login, then the My tab of MainActivity, with the counts loaded. */
	protected MainActivity loginToMyTab(String phone, String password) {
		MainActivity m = loginFromStart(phone, password);
		tap(m, R.id.bottom_menu_my);
		waitShown(m, R.id.my_fans_count, "(");
		return m;
	}

	protected static Store store() {
		return backend.store();
	}

	protected static Store.User user(String phone) {
		return store().userByLogname(phone);
	}

	protected static long id(String phone) {
		return user(phone).id;
	}

	/** The user of codec follows the user of phone. */
	protected static void follow(String codec, String phone) throws Exception {
		JSONObject r = post("cd/attention/add", codec, "puserid", "" + id(phone));
		assertTrue(r.toString(), r.getJSONObject("header").getBoolean("result"));
	}

	protected String text(Activity a, int id) {
		return ((TextView) view(a, id)).getText().toString();
	}

	/** Steps until the view's text contains the text. */
	protected void waitShown(Activity a, int id, String text) {
		assertTrue("expected '" + text + "' in " + a.getResources().getResourceEntryName(id) + ", is '" + text(a, id) + "'",
				host.waitFor(() -> text(a, id).contains(text), 8000));
	}

	protected void waitToast(String text) {
		assertTrue("expected toast " + text + ", last is " + ShadowToast.getTextOfLatestToast(),
				host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 8000));
	}

	protected void back(Activity a) {
		tap(a, R.id.btn_back);
	}

	/** Taps row position of a list or grid as the finger would. */
	protected void tapItem(AdapterView<?> list, int position) {
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
		host.step();
	}

	/** Picks item `which` of the dialog that is showing (a list dialog) or its button. */
	protected void chooseInDialog(int which) {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue("no dialog", d != null && d.isShowing());
		shadowOf((android.app.AlertDialog) d).clickOnItem(which);
		host.step();
	}

	protected void pressDialogButton(int button) {
		android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.getButton(button).performClick());
		host.step();
	}

	// ---- the device's part ----

	/** Posts an album group from another device: text plus files (multipart, parts "file", "file1" ...). */
	protected static long postAlbum(String codec, String text, String type, File... files) throws Exception {
		String b = "----b" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String[][] fields = { { "groupname", text }, { "type", type }, { "other", "0" } };
		for (String[] kv : fields) {
			body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + kv[0] + "\"\r\n\r\n" + kv[1] + "\r\n").getBytes("UTF-8"));
		}
		for (int i = 0; i < files.length; i++) {
			body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"file" + (i == 0 ? "" : "" + i) + "\"; filename=\""
					+ files[i].getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			body.write(Files.readAllBytes(files[i].toPath()));
			body.write("\r\n".getBytes("UTF-8"));
		}
		body.write(("--" + b + "--\r\n").getBytes("UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "cd/album/addAlbumCGS").openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
		c.setRequestProperty("codec", codec);
		try (OutputStream o = c.getOutputStream()) {
			o.write(body.toByteArray());
		}
		java.util.Scanner s = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
		JSONObject r = new JSONObject(s.next());
		assertTrue(r.toString(), r.getJSONObject("header").getBoolean("result"));
		return r.getJSONObject("result").getLong("id");
	}

	/** A small file with the given bytes, outside the device's storage (the other device's). */
	protected static File file(String name, byte[] bytes) throws Exception {
		File d = Files.createTempDirectory("other").toFile();
		File f = new File(d, name);
		Files.write(f.toPath(), bytes);
		return f;
	}
}
