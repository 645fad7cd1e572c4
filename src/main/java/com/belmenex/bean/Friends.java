/*
 * Plain holder for one friend request or group invitation as stored: who it is from (the p_
 * fields), what they wrote, whether it was agreed and which kind it is. Fields stay 0 or null
 * until set.
 */
package com.belmenex.bean;

/**
 * One S_FRIENDS row: a friend request (type 9) or a group invitation (type 11).
 */
public class Friends{
	private long id;	//申请时间戳
	private long p_id;	//对方id
	private String p_name;
	private long face;
	private String content;	//申请内容
	/**
	 * An int defaulting to 0, so a request reads as not agreed until this is set to 1.
	 */
	private int isagrees;	//1为已同意
	private int type;	//9好友申请,11群邀请

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getIsagrees() {
		return isagrees;
	}

	public void setIsagrees(int isagrees) {
		this.isagrees = isagrees;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
