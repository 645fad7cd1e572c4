/*
 * Builds the province, city and district tree from SAX callbacks: startElement creates each model
 * and attaches it to the open parent, and endElement closes that parent. provinceModel and
 * cityModel hold the open elements between callbacks, so the result depends on the parser
 * delivering elements in document order. provinceList is never cleared, so a reused handler keeps
 * appending provinces.
 */
package com.belmenex.util;

import com.belmenex.bean.CityModel;
import com.belmenex.bean.DistrictModel;
import com.belmenex.bean.ProvinceModel;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * SAX handler for assets/area_data.xml:
 * <root><province name=".."><city name=".."><district name=".." zipcode=".."/></city></province></root>
 * getDataList() gives the provinces in file order, each with its cities and their districts.
 */
public class XmlParserHandler extends DefaultHandler {
	private List<ProvinceModel> provinceList = new ArrayList<ProvinceModel>();
	private ProvinceModel provinceModel;
	private CityModel cityModel;

	public List<ProvinceModel> getDataList() {
		return provinceList;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		// Takes the qualified name, or the local name when qName is null or empty, so the tag
		// matches whichever name the parser reports.
		String tag = qName != null && qName.length() > 0 ? qName : localName;
		if ("province".equals(tag)) {
			provinceModel = new ProvinceModel();
			provinceModel.setName(attributes.getValue("name"));
			provinceList.add(provinceModel);
		} else if ("city".equals(tag) && provinceModel != null) {
			// A city is only reached while a province is open, and a district only while a city is
			// open; an unnested one is skipped.
			cityModel = new CityModel();
			cityModel.setName(attributes.getValue("name"));
			provinceModel.getCityList().add(cityModel);
		} else if ("district".equals(tag) && cityModel != null) {
			DistrictModel d = new DistrictModel();
			d.setName(attributes.getValue("name"));
			d.setZipcode(attributes.getValue("zipcode"));
			cityModel.getDistrictList().add(d);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String tag = qName != null && qName.length() > 0 ? qName : localName;
		if ("province".equals(tag)) {
			// Clearing on close keeps a stray city after this province from attaching to it.
			provinceModel = null;
		} else if ("city".equals(tag)) {
			cityModel = null;
		}
	}
}
