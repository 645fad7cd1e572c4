package com.belmenex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class InternetUtil {


	ConnectivityManager manager ;
	
	public InternetUtil(Context context){
		manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	
	public InternetUtil(){
		
	}
	public ConnectivityManager getManager() {
		return manager;
	}
	
	/**
	 * Checks mobile data only, and "connecting" counts as connected. isWif checks Wi-Fi. A device
	 * without a mobile radio has no mobile network info and gives false.
	 */
	public boolean isInternt(){
		NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return mobile != null && mobile.isConnectedOrConnecting();//获取网络状态
	}
	public boolean isWif(){
		return manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
	}
}
