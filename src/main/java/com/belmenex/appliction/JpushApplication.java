/*
 * Sets up process-wide services when the app starts: it initializes the image loader, turns on
 * JPush logging and starts JPush, then asks LocationCommon for a device position. It keeps the
 * signed-in user and the last resolved place as plain fields that other code reads through the
 * application context. LocationCommon later writes the place from its background thread after
 * reverse geocoding. The inner listener turns a Baidu location result into a Location with a
 * success flag and a reason.
 */
package com.belmenex.appliction;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.belmenex.bean.Location;
import com.belmenex.bean.User;
import com.belmenex.common.LocationCommon;
import com.belmenex.util.ImageCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class JpushApplication extends Application {
	
	private static final String TAG = "JPush";
	private User user;
	private Location place;
	@Override
	public void onCreate() {
		super.onCreate();
		// Runs before anything else, so the ImageLoader singleton is configured before any screen
		// asks it to load images.
		imageInit(this);
		JPushInterface.setDebugMode(true); 	//设置开启日志,发布时请关闭日志
        // The debug flag is set before init so that logging already covers JPush startup.
        JPushInterface.init(this);     		// 初始化 JPush
        LocationCommon lc = new LocationCommon(this);
        // This returns at once; the place field stays null until a geocoded result arrives on
        // another thread.
        lc.start();
        Log.d(TAG, "JpushApplication onCreate");
	}
	
	public void setUser(User user){
		this.user = user;
	}
	
	public User getUser_2(){
		// Returns null until setUser has been called.
		return this.user;
	}
	
	public void imageInit(Context context){
		// The configuration comes from ImageCache with the 300 and 300 passed here.
		ImageLoaderConfiguration configuration = ImageCache.getConfig(context,300,300);
		ImageLoader.getInstance().init(configuration);
	}
	
	public Location getLocation(){
		// Null before the first location result; afterwards it holds whichever result came last,
		// from LocationCommon or the inner listener.
		return this.place;
	}
	public void setLocation(Location place){
		this.place = place;
	}
	
	private class MyLocationListener implements BDLocationListener
    {
        @Override
        public void onReceiveLocation(BDLocation location)
        {
        	
        	// Each callback replaces the place with a fresh object, so fields from an earlier
        	// result are never carried over; only the network branch fills province, city and
        	// district.
        	place = new Location();
			if(location.getLocType() == BDLocation.TypeGpsLocation){// GPS定位结果
				place.setAddress(location.getAddrStr());  
				place.setResult(true);
				place.setType("GPS");
			}else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {// 网络定位结果
				place.setAddress(location.getAddrStr());
				place.setProvince(location.getProvince());
				place.setCity(location.getCity());
				place.setResult(true);
				place.setDistrict(location.getDistrict());
				place.setType("WEB");
			}else if (location.getLocType() == BDLocation.TypeOffLineLocation) {// 离线定位结果
				place.setResult(false);
				place.setReson("离线定位成功，离线定位结果也是有效的");
				place.setType("noline");
			} else if (location.getLocType() == BDLocation.TypeServerError) {
				place.setResult(false);
				place.setReson("服务端网络定位失败");
			} else if (location.getLocType() == BDLocation.TypeNetWorkException) {
				place.setResult(false);
				place.setReson("网络不同导致定位失败，请检查网络是否通畅");
				
			} else if (location.getLocType() == BDLocation.TypeCriteriaException) {
				place.setResult(false);
				place.setReson("无法获取有效定位依据导致定位失败");
				
			} else {
				place.setResult(false);
				place.setReson("未知异常");
			}
        }
    }
}
