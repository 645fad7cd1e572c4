/*
 * A city name with its districts; the list starts empty and getDistrictList returns the live list,
 * so a parser can add to it directly.
 */
package com.belmenex.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A city read from assets/area_data.xml.
 */
public class CityModel{
	private String name;
	private List<DistrictModel> districtList = new ArrayList<DistrictModel>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<DistrictModel> getDistrictList() {
		return districtList;
	}

	public void setDistrictList(List<DistrictModel> districtList) {
		this.districtList = districtList;
	}
}
