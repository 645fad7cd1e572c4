package com.belmenex.host;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Parcel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;

/**
 * The part of Android that Robolectric leaves to its caller: it keeps the activity stack (starts the activities the
 * app asks for, finishes them, hands results back), starts the services the app asks for, and runs the main looper
 * while the app's worker threads do their work. Everything else is the app's own code.
 */
public class Host {
	public final Application app = RuntimeEnvironment.getApplication();
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private final List<Service> services = new ArrayList<>();
	/** Intents for activities outside the app (installer, camera, browser ...): recorded, not run. */
	public final List<Intent> external = new ArrayList<>();
	private int startId;
	/** The user has gone to the home screen: another app is in front until the app starts an activity. */
	private boolean home;
	/** The activity whose window has the focus. */
	private Activity focused;

	/** Launches an activity as Android does for the launcher or another app's intent. */
	public <T extends Activity> T launch(Class<T> cls, Intent intent) {
		if (intent == null) intent = new Intent(app, cls);
		if (intent.getComponent() == null) intent.setComponent(new ComponentName(app, cls));
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		push(c);
		return c.get();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.peek().get();
	}

	/** The topmost activity of that class, or null. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T find(Class<T> cls) {
		for (ActivityController<? extends Activity> c : stack) {
			if (cls.isInstance(c.get())) return (T) c.get();
		}
		return null;
	}

	/** The user presses Home: the device's launcher comes to the front. */
	public void home() {
		home = true;
		showTasks();
	}

	/** The user presses Home while the app works on: the top activity is paused and stopped, as Android does. */
	public void leave() {
		stack.peek().pause().stop();
		home();
	}

	/** The device is turned: the top activity is destroyed and created again from its saved state. */
	public Activity recreate() {
		stack.peek().recreate();
		focused = null;
		step();
		return top();
	}

	/** The device's task list, which ActivityManager answers: the app's top activity, or the launcher. */
	private void showTasks() {
		ActivityManager.RunningTaskInfo ti = new ActivityManager.RunningTaskInfo();
		ti.topActivity = home || stack.isEmpty() ? new ComponentName("com.android.launcher", "com.android.launcher.Launcher")
				: stack.peek().get().getComponentName();
		shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(ti));
	}

	private void push(ActivityController<? extends Activity> c) {
		home = false;
		ActivityController<? extends Activity> under = stack.peek();
		if (under != null) under.pause();
		stack.push(c);
		c.setup();
		if (under != null) under.stop();
	}

	/** One round: runs what is due on the main looper, then the started services and activities, then finishes. */
	public void step() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent si;
		while ((si = shadowOf(app).getNextStartedService()) != null) {
			startService(si);
		}
		Intent ai;
		while ((ai = shadowOf(app).getNextStartedActivity()) != null) {
			startActivity(ai);
		}
		finishAll();
		showTasks();
		focusTop();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The window manager gives the top activity's window the focus once it is drawn. */
	private void focusTop() {
		Activity t = top();
		if (home || t == null || t == focused || t.getWindow().getDecorView().getViewRootImpl() == null) return;
		ShadowViewRootImpl root = Shadow.extract(t.getWindow().getDecorView().getViewRootImpl());
		root.callWindowFocusChanged(true);
		focused = t;
	}

	private void startService(Intent si) {
		ComponentName cn = si.getComponent();
		if (cn == null) {
			ResolveInfo ri = app.getPackageManager().resolveService(si, 0);
			if (ri == null) return;
			cn = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
		}
		try {
			Service s = null;
			for (Service x : services) if (x.getClass().getName().equals(cn.getClassName())) s = x;
			if (s == null) {
				@SuppressWarnings("unchecked")
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(cn.getClassName());
				s = Robolectric.buildService(cls).create().get();
				services.add(s);
			}
			s.onStartCommand(si, 0, ++startId);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private void startActivity(Intent ai) {
		ComponentName cn = ai.getComponent();
		if (cn == null || !cn.getPackageName().equals(app.getPackageName()) && !cn.getClassName().startsWith("com.belmenex")) {
			ResolveInfo ri = app.getPackageManager().resolveActivity(ai, 0);
			if (ri == null || !ri.activityInfo.name.startsWith("com.belmenex")) {
				external.add(ai);
				return;
			}
			cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
		}
		Class<? extends Activity> cls;
		try {
			cls = (Class<? extends Activity>) Class.forName(cn.getClassName());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		int flags = ai.getFlags();
		if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
			for (ActivityController<? extends Activity> c : stack) c.get().finish();
		} else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && find(cls) != null) {
			for (ActivityController<? extends Activity> c : stack) {
				c.get().finish();
				if (cls.isInstance(c.get())) break;
			}
		}
		// The started activity gets its own copy of the intent and its extras, as through the binder.
		Parcel p = Parcel.obtain();
		ai.writeToParcel(p, 0);
		p.setDataPosition(0);
		ai = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		push(Robolectric.buildActivity(cls, ai));
	}

	private void finishAll() {
		boolean popped = false;
		Iterator<ActivityController<? extends Activity>> it = stack.iterator();
		List<ActivityController<? extends Activity>> done = new ArrayList<>();
		while (it.hasNext()) {
			ActivityController<? extends Activity> c = it.next();
			if (c.get().isFinishing()) done.add(c);
		}
		for (ActivityController<? extends Activity> c : done) {
			boolean wasTop = stack.peek() == c;
			stack.remove(c);
			Activity a = c.get();
			if (wasTop) c.pause();
			c.stop().destroy();
			Activity caller = stack.isEmpty() ? null : stack.peek().get();
			if (caller != null) {
				try {
					shadowOf(caller).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
				} catch (RuntimeException notForResult) {
					// started without a request code: no result to hand back
				}
			}
			popped |= wasTop;
		}
		if (popped && !stack.isEmpty()) {
			stack.peek().restart().resume();
		}
	}

	/** Steps until the condition holds, letting worker threads run between steps; false on timeout. */
	public boolean waitFor(Callable<Boolean> cond, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			step();
			try {
				if (Boolean.TRUE.equals(cond.call())) return true;
			} catch (Exception e) {
				// not yet
			}
			if (System.currentTimeMillis() > end) return false;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			pause(20);
		}
	}

	/** Steps for the given wall time, moving the main looper's clock on so that delayed messages run. */
	public void run(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			step();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			pause(20);
		}
		step();
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
