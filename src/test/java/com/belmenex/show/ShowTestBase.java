package com.belmenex.show;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import com.belmenex.activity.LoginActivity;
import com.belmenex.activity.MainActivity;
import com.belmenex.adapter.ShowImageAdapter;
import com.belmenex.host.AppTestBase;
import com.belmenex.view.ShowGridView;
import com.welrevel.jnwn.liuyihui.R;

/** Helpers of the show tests: log in through the app, open the show tab, post as another device. */
public abstract class ShowTestBase extends AppTestBase {

	/** Registers at the backend with an area ("省-市-区"), as the app on another device would; returns the phone. */
	protected static String registerIn(String nickname, String area) throws Exception {
		String phone = newPhone();
		JSONObject r = post("cd/lg/register", null, "phone", phone, "password", "pw1234", "nickname", nickname,
				"sex", "女", "areaid", area, "phone_confirm", "N", "email_confirm", "N");
		assertTrue(r.toString(), r.getJSONObject("header").getBoolean("result"));
		return phone;
	}

	/** Another device posts one album group (text and, when given, one picture); returns its id. */
	protected static long postAlbum(String codec, String text, File picture) throws Exception {
		String b = "----show" + System.nanoTime();
		HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "cd/album/addAlbumCGS").openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
		c.setRequestProperty("codec", codec);
		java.io.OutputStream o = c.getOutputStream();
		String[] kv = { "groupname", text, "other", "0", "type", "p" };
		for (int i = 0; i < (picture == null ? 4 : 6); i += 2) {
			o.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + kv[i] + "\"\r\n\r\n" + kv[i + 1] + "\r\n").getBytes("UTF-8"));
		}
		if (picture != null) {
			o.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + picture.getName()
					+ "\"\r\nContent-Type: image/png\r\n\r\n").getBytes("UTF-8"));
			o.write(java.nio.file.Files.readAllBytes(picture.toPath()));
			o.write("\r\n".getBytes("UTF-8"));
		}
		o.write(("--" + b + "--\r\n").getBytes("UTF-8"));
		java.util.Scanner s = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
		JSONObject r = new JSONObject(s.next());
		assertTrue(r.toString(), r.getJSONObject("header").getBoolean("result"));
		return r.getJSONObject("result").getLong("id");
	}

	/** The user logs in through LoginActivity and lands on MainActivity. */
	protected MainActivity login(String phone) {
		return loginFromStart(phone, "pw1234");
	}

	/** Taps the show tab and waits until the feed has loaded at least n posts. */
	protected ShowImageAdapter openShow(MainActivity main, int n) {
		tap(main, R.id.bottom_menu_show);
		return waitForFeed(main, n);
	}

	protected ShowImageAdapter waitForFeed(MainActivity main, int n) {
		ShowGridView grid = view(main, R.id.show_content_view);
		assertTrue("feed has fewer than " + n + " posts",
				host.waitFor(() -> ((ShowImageAdapter) grid.getAdapter()).getSize() >= n, 10000));
		return (ShowImageAdapter) grid.getAdapter();
	}
}
