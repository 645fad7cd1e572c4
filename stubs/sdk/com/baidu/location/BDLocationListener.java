package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's BDLocationListener, which can't be had here (no Baidu
 * location service). LocationClient answers it on the main looper.
 */
public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
