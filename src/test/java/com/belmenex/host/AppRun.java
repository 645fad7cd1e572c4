package com.belmenex.host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import com.belmenex.stub.Backend;
import com.belmenex.util.SystemUtil;
import com.welrevel.jnwn.liuyihui.R;

/**
 * Starts the app under Robolectric as Android would, outside the normal test run:
 *   mvn test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false [settings]
 * Host creates the manifest's Application, the launcher activity of the manifest is launched and the app's own
 * navigation runs for run.ms; then the texts of the shown screen are printed and a PNG of it is written.
 * Settings: -Drun.ms (8000), -Drun.png (target/app-screen.png), -Dbelmenex.http (a running backend stand-in; else
 * one is started in-process), -Drun.phone and -Drun.password (typed into the login screen, reached by the guide's
 * 登录 if the app shows the guide; with the in-process stand-in the account is first registered there, as another
 * device would).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
	private static final String HTTP;
	private static Backend backend;
	static {
		String http = System.getProperty("belmenex.http");
		if (http == null) {
			try {
				backend = Backend.start(0);
			} catch (IOException e) {
				throw new ExceptionInInitializerError(e);
			}
			http = backend.baseUrl();
			System.setProperty("belmenex.http", http);
		}
		HTTP = http.endsWith("/") ? http : http + "/";
		if (System.getProperty("belmenex.geocoder") == null) System.setProperty("belmenex.geocoder", HTTP + "geocoder/v2/");
	}

	private Host host;

	@Test
	public void run() throws Exception {
		SystemUtil.HTTP = HTTP;
		long ms = Long.getLong("run.ms", 8000);
		String phone = System.getProperty("run.phone"), password = System.getProperty("run.password");
		System.out.println("backend: " + HTTP + (backend != null ? " (in-process)" : ""));
		if (backend != null && phone != null) register(phone, password);

		host = new Host();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
		ResolveInfo ri = host.app.getPackageManager().resolveActivity(main, 0);
		System.out.println("application: " + host.app.getClass().getName() + ", launcher: " + ri.activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(ri.activityInfo.name);
		host.launch(launcher, main);
		host.run(ms);

		if (phone != null) {
			Activity a = host.top();
			if (a != null && a.findViewById(R.id.loginusername) == null && a.findViewById(R.id.bottom_lyaout_left) != null) {
				a.findViewById(R.id.bottom_lyaout_left).performClick(); // the guide's 登录
				host.run(1500);
				a = host.top();
			}
			if (a != null && a.findViewById(R.id.loginusername) != null) {
				((TextView) a.findViewById(R.id.loginusername)).setText(phone);
				((TextView) a.findViewById(R.id.loginpassworid)).setText(password == null ? "" : password);
				a.findViewById(R.id.loginBtn).performClick();
				host.run(ms);
			} else {
				System.out.println("no login screen shown: " + (a == null ? null : a.getClass().getName()));
			}
		}

		Activity top = host.top();
		System.out.println("screen: " + (top == null ? "none" : top.getClass().getName()));
		if (top == null) return;
		System.out.println("texts: " + texts(top.getWindow().getDecorView()));
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) System.out.println("dialog: " + texts(d.getWindow().getDecorView()));
		View root = top.getWindow().getDecorView();
		Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bm));
		File png = new File(System.getProperty("run.png", "target/app-screen.png"));
		try (FileOutputStream o = new FileOutputStream(png)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		System.out.println("png: " + png.getAbsolutePath());
		if (backend != null) backend.stop();
	}

	/** The account, registered at the in-process stand-in as the app on another device would. */
	private static void register(String phone, String password) throws IOException {
		String body = "phone=" + phone + "&password=" + URLEncoder.encode(password == null ? "" : password, "UTF-8")
				+ "&nickname=" + URLEncoder.encode(phone, "UTF-8") + "&sex=" + URLEncoder.encode("男", "UTF-8")
				+ "&areaid=&phone_confirm=N&email_confirm=N";
		HttpURLConnection c = (HttpURLConnection) new URL(HTTP + "cd/lg/register").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		c.getOutputStream().write(body.getBytes("UTF-8"));
		System.out.println("registered " + phone + ": HTTP " + c.getResponseCode());
	}

	private static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && v.getGlobalVisibleRect(new Rect())) {
			TextView t = (TextView) v;
			CharSequence s = t.getText() != null && t.getText().length() > 0 ? t.getText() : t.getHint();
			if (s != null && s.length() > 0) out.add(s.toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
		}
	}
}
