/*
 * Requests a device position, turns it into province, city and district over HTTP and publishes
 * the result. start picks the network provider, else GPS, else shows a toast. Each
 * onLocationChanged starts a thread that queries the geocoder, stores the place on
 * JpushApplication, broadcasts ACTION_LOCATION_COMPLETE with the three names and then removes this
 * listener. The LocationManager is a static set by the first constructor and shared by every
 * instance.
 */
package com.belmenex.common;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.belmenex.appliction.JpushApplication;
import com.belmenex.http.HttpUtil;

import org.json.JSONObject;

public class LocationCommon implements LocationListener {
	private String url="http://127.0.0.1:8088/geocoder/v2/";
	private String apkey="YOUR_BAIDU_AK";
	/**
	 * Shared across instances; later constructors reuse the manager obtained from the first
	 * context.
	 */
	private static LocationManager locationManager;
	private Context activity;
	private String TAG = "Location";
	public LocationCommon(Context activity) {
		this.activity = activity;
		if (locationManager == null) {
			locationManager = (LocationManager) activity
					.getSystemService(Context.LOCATION_SERVICE);
		}
	}

	public void start() {

		if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
			// A minimum time and distance of 0 mean fixes are delivered as often as the provider
			// produces them. Several may arrive before the removal at the end of the worker
			// thread, each starting its own thread.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
		} else if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		} else {
			// With no provider, no updates are requested and the application's place stays null.
			Toast.makeText(activity, "无法定位", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onLocationChanged(final Location location) {
		// 在后台线程中进行逆地理编码
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				HttpUtil http=new HttpUtil();
				// The system property belmenex.geocoder overrides the default URL. The query asks
				// for JSON without points of interest and sends latitude before longitude.
				String u=System.getProperty("belmenex.geocoder", url)+"?ak="+apkey+"&output=json&pois=0&location=" + location.getLatitude() + "," + location.getLongitude();
				String result=http.Get_url(u);
				Log.d(TAG, " result "+result);
				// A null response skips parsing, but the updates are still removed below.
				if(result !=null){
					try{
						 JSONObject json = new JSONObject(result);
						 int status=json.getInt("status");
						 
						 // Only status 0 is treated as success; any other status is just logged.
						 if(status ==0){
							 JSONObject js = json.getJSONObject("result");
							 JSONObject j=js.getJSONObject("addressComponent");
							 String   province = j.getString("province");
							 String   city = j.getString("city");
							 String   district = j.getString("district");
							 
							 // If the application context is not a JpushApplication, the
							 // ClassCastException is caught below and logged as a JSON error.
							 JpushApplication ja = (JpushApplication) activity.getApplicationContext();
							 com.belmenex.bean.Location place = new com.belmenex.bean.Location();
							 place.setProvince(province);
							 place.setCity(city);
							 place.setDistrict(district);
							 ja.setLocation(place);
							 Intent intent = new Intent();
							 intent.setAction("com.belmenex.intent.ACTION_LOCATION_COMPLETE");
							 // Receivers must read the extras under exactly these keys: "Provice",
							 // "city" and "District".
							 intent.putExtra("Provice", province);
							 intent.putExtra("city", city);
							 intent.putExtra("District", district);
							 activity.sendBroadcast(intent);	 
						 }else{
							 Log.e(TAG,"定位失败");
						 }
					}catch(Exception e){
						Log.e(TAG,"json解析异常");
					}
				}
				// Runs whether or not the geocoding and parsing succeeded, so updates stop after
				// the first fix this thread handles.
				locationManager.removeUpdates(LocationCommon.this);
			}
		}).start();
		
	}

	
	@Override
	public void onProviderDisabled(String provider) {
		Log.d(TAG," onProviderDisabled "+provider);
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.d(TAG," onProviderEnabled "+provider);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.d(TAG," onStatusChanged "+provider+" status "+status);
	}

}
