package com.belmenex.util;

import android.content.Context;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * Starts one location request through the Baidu location client; the result reaches the given
 * listener.
 */
public class LocationUtil {

	public static void startLocation(Context context, BDLocationListener listener) {
		LocationClient client = new LocationClient(context.getApplicationContext());
		client.registerLocationListener(listener);
		LocationClientOption option = new LocationClientOption();
		option.setIsNeedAddress(true);	//需要省市区
		client.setLocOption(option);
		client.start();
		client.requestLocation();
	}
}
