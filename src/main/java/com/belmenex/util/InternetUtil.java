package com.belmenex.util;

import android.content.Context;
import android.net.ConnectivityManager;

public class InternetUtil {


	ConnectivityManager manager ;
	
	public InternetUtil(Context content){
		manager = (ConnectivityManager) content.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	
	public InternetUtil(){
		
	}
	public ConnectivityManager getManager() {
		return manager;
	}
	
	/**
	 * Checks mobile data only, and "connecting" counts as connected. isWif checks Wi-Fi.
	 */
	public boolean isInternt(){
		boolean internet = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();//获取网络状态 
		return internet;
	}
	public boolean isWif(){
		boolean wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
		return wifi;
	}
}
