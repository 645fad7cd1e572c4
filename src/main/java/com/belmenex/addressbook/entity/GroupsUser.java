/*
 * One member of a chat group: group id, user id, nickname, face, remark and role.
 * GroupUserListAdapter uses userid as the row id and shows face and nickname.
 */
package com.belmenex.addressbook.entity;

/**
 * A member of a chat group (S_GROUPSUSER row).
 */
public class GroupsUser{
	private long groupsid;
	private long userid;
	private String nickname;
	private long face;
	private String remark;
	/**
	 * A string code, so readers compare it as text.
	 */
	private String isManager;	//Y管理员,N成员,OW群主

	public long getGroupsid() {
		return groupsid;
	}

	public void setGroupsid(long groupsid) {
		this.groupsid = groupsid;
	}

	public long getUserid() {
		return userid;
	}

	public void setUserid(long userid) {
		this.userid = userid;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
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

	public String getIsManager() {
		return isManager;
	}

	public void setIsManager(String isManager) {
		this.isManager = isManager;
	}
}
