/*
 * Data holder for one chat group: row id, group number, name, face, intro, creation time, creator
 * and owner. Every field is a primitive or a String, so the object serializes as it stands for an
 * Intent extra.
 */
package com.belmenex.addressbook.entity;

import java.io.Serializable;

/**
 * A chat group (S_GROUPS row); travels in Intent extras.
 */
public class Groups implements Serializable{
	/**
	 * With a fixed serialVersionUID a saved Groups still reads back after compatible field
	 * changes.
	 */
	private static final long serialVersionUID = 1L;
	private long id;
	private String gid;	//群号
	private String name;
	private long face;
	/**
	 * The intro starts as an empty string rather than null.
	 */
	private String pro = "";	//群简介
	/**
	 * The creation time is kept as text, not as a number.
	 */
	private String createtime;
	private long createuser;
	private long owner;	//群主

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getGid() {
		return gid;
	}

	public void setGid(String gid) {
		this.gid = gid;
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

	public String getPro() {
		return pro;
	}

	public void setPro(String pro) {
		this.pro = pro;
	}

	public String getCreatetime() {
		return createtime;
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}

	public long getCreateuser() {
		return createuser;
	}

	public void setCreateuser(long createuser) {
		this.createuser = createuser;
	}

	public long getOwner() {
		return owner;
	}

	public void setOwner(long owner) {
		this.owner = owner;
	}
}
