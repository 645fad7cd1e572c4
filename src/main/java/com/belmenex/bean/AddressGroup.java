/*
 * Flat holder that puts a friend group's fields (groupid, groupname, dir) beside one contact's
 * fields (p_id, p_name, face, remark, content), so one object can stand for either. Unlike
 * AddressBook, remark starts null here.
 */
package com.belmenex.bean;

/**
 * A friend group (S_GROUP) or a contact in it (S_ADDRESS).
 */
public class AddressGroup{
	private long groupid;	//分组id
	private String groupname;
	private int dir;	//排序
	private long p_id;	//好友id
	private String p_name;
	/**
	 * The face is a long, the same as in the other contact holders.
	 */
	private long face;
	private String remark;	//备注
	private String content;	//签名

	public long getGroupid() {
		return groupid;
	}

	public void setGroupid(long groupid) {
		this.groupid = groupid;
	}

	public String getGroupname() {
		return groupname;
	}

	public void setGroupname(String groupname) {
		this.groupname = groupname;
	}

	public int getDir() {
		return dir;
	}

	public void setDir(int dir) {
		this.dir = dir;
	}

	public long getP_id() {
		return p_id;
	}

	public void setP_id(long p_id) {
		this.p_id = p_id;
	}

	public String getP_name() {
		return p_name;
	}

	public void setP_name(String p_name) {
		this.p_name = p_name;
	}

	public long getFace() {
		return face;
	}

	public void setFace(long face) {
		this.face = face;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
