/*
 * One entry of an alphabetically indexed area list: its province, whether it is a province or a
 * city (type), the shown name and its sort letters.
 */
package com.belmenex.bean;

/**
 * An entry of the indexed area list.
 */
public class Letter{
	private String province;
	private int type;	//0省,1市
	private String content;	//显示的名称
	private String sortLetters;	//拼音首字母

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
}
