/*
 * Plain holder for one contact: friend id, nickname, face, group id, remark and signature. remark
 * starts as an empty string while nickName and content start null, and face and groupid are kept
 * as long values.
 */
package com.belmenex.addressbook.entity;

/**
 * A contact (S_ADDRESS row).
 */
public class AddressBook{
	private long id;	//好友id
	private String nickName;
	private long face;
	private long groupid;
	private String remark = "";	//备注
	private String content;	//签名

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public long getFace() {
		return face;
	}

	public void setFace(long face) {
		this.face = face;
	}

	public long getGroupid() {
		return groupid;
	}

	public void setGroupid(long groupid) {
		this.groupid = groupid;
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
