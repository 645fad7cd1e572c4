package com.belmenex.bean;

import java.io.Serializable;

/**
 * A picture handed to AlbumActivity (inside a HashMap extra, hence Serializable).
 */
public class Album implements Serializable{
	private static final long serialVersionUID = 1L;
	private String filepath;	//文件id或本地路径
	private int index;
	private String type;	//web/local

	public String getFilepath() {
		return filepath;
	}

	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
