package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu location SDK's LocationClient, which can't be had here (no Baidu location
 * service or key). It reports honestly that it has no fix: start() and requestLocation() answer the
 * registered listeners, on the main looper, with a BDLocation of TypeCriteriaException and no
 * address. The app's own location path is common/LocationCommon.
 */
public class LocationClient {

	private static final String TAG = "LocationClient";
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option;
	private boolean started;

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		started = true;
		answer();
	}

	public void stop() {
		started = false;
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * Asks again; only a started client answers.
	 */
	public void requestLocation() {
		if (started) {
			answer();
		}
	}

	private void answer() {
		Log.w(TAG, "no Baidu location service here: answering TypeCriteriaException");
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!started) {
					return;
				}
				BDLocation location = new BDLocation(BDLocation.TypeCriteriaException);
				for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
					l.onReceiveLocation(location);
				}
			}
		});
	}
}
