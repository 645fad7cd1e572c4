/*
 * One search hit with id, name and face; type (1, 2 or 3) tells which kind of row it is, and all
 * other fields are plain values.
 */
package com.belmenex.addressbook.entity;

/**
 * A hit of the people / group search.
 */
public class SearchResult{
	private long id;
	private String name;
	private long face;
	private int type;	//1用户,2群组,3查询行

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getFace() {
		return face;
	}

	public void setFace(long face) {
		this.face = face;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
