package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's BDLocation, which can't be had here (no Baidu location
 * service). The stand-in client only ever makes one without a fix: type TypeCriteriaException
 * and no address (the address getters return null).
 */
public class BDLocation {

	public static final int TypeGpsLocation = 61;
	public static final int TypeCriteriaException = 62;
	public static final int TypeNetWorkException = 63;
	public static final int TypeOffLineLocation = 66;
	public static final int TypeNetWorkLocation = 161;
	public static final int TypeServerError = 167;

	private final int locType;

	BDLocation(int locType) {
		this.locType = locType;
	}

	public int getLocType() {
		return locType;
	}

	public String getAddrStr() {
		return null;
	}

	public String getProvince() {
		return null;
	}

	public String getCity() {
		return null;
	}

	public String getDistrict() {
		return null;
	}
}
