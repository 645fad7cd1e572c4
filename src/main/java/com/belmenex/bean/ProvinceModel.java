/*
 * A province name with its cities; as in CityModel, the list starts empty and is returned live for
 * a parser to fill.
 */
package com.belmenex.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A province read from assets/area_data.xml.
 */
public class ProvinceModel{
	private String name;
	private List<CityModel> cityList = new ArrayList<CityModel>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<CityModel> getCityList() {
		return cityList;
	}

	public void setCityList(List<CityModel> cityList) {
		this.cityList = cityList;
	}
}
