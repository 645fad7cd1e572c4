/*
 * Result of one location lookup: address parts, a success flag, how it was located and why it
 * failed. All fields stay null or false until set, so result reads false until a lookup marks
 * success.
 */
package com.belmenex.bean;

/**
 * The located place cached in JpushApplication.
 */
public class Location{
	private String address;
	private String province;
	private String city;
	private String district;
	private boolean result;	//是否定位成功
	/**
	 * Kept as a string, so readers compare it as text.
	 */
	private String type;	//GPS/WEB/noline
	private String reson;	//失败原因

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public boolean isResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getReson() {
		return reson;
	}

	public void setReson(String reson) {
		this.reson = reson;
	}
}
