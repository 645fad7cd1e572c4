package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's LocationClientOption, which can't be had here (no Baidu
 * location service). It only holds the settings; the stand-in client has no fix whatever they are.
 */
public class LocationClientOption {

	private boolean openGps;
	private String coorType;
	private int scanSpan;
	private boolean needAddress;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}
}
