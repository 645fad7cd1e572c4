/*
 * Holds one user's profile as instance fields with plain accessors, and process-wide session state
 * as static fields with no accessors. Any code can read or write the static login code, session id
 * and sync timestamps directly, and every User object sees the same copy. An instance's id selects
 * the per-user database file: Sqlite3 opens DB_data_<id>.db from the id of the application's
 * current user.
 */
package com.belmenex.bean;

/**
 * The logged-in user (S_USER row) plus the login code sent as header codec and the sync cursors
 * (S_TIMESTAMP slots 0 msg, 1 address, 2 show, 3 circle, 4 album, 5 likes, 6 other).
 */
public class User{
	/**
	 * Static, so it is not tied to any User object. Replacing it changes the value for every later
	 * request that reads it.
	 */
	public static String logincode;	//登录码,请求头codec
	public static String sessionID;
	/**
	 * Each static timestamp is a sync cursor held in memory. The same slots are also stored in
	 * S_TIMESTAMP, and Sqlite3.getTime and UpadteTime read and write those stored values.
	 */
	public static long MsgTimestamp;	//聊天消息
	public static long AddressTimestamp;	//通讯录
	public static long FCTimestamp;	//朋友圈
	public static long ShowTimestamp;	//秀场
	public static long AlbumTimestamp;	//相册
	public static long LIKETimestamp;	//点赞
	public static long otherTimestamp;	//好友申请,群邀请等
	/**
	 * Sqlite3 names its database file after this value. It uses 0 when no current user is set.
	 */
	private long id;	//用户id
	private String loginname;	//登录名
	/**
	 * Kept as a plain String with a getter and setter, like the other profile fields.
	 */
	private String password;
	private String nickname;	//昵称
	private String phone;
	private String email;
	private String content;	//个性签名
	private String sex;	//男/女
	private long face;	//头像文件id
	private int usertype;	//用户类型,5为会员
	private String areaid;	//地区
	private String phone_confirm;	//Y/N
	private String email_confirm;	//Y/N
	private long updatetime;	//本地保存时间
	/**
	 * An int flag rather than a boolean, so any value other than 1 counts as not logged in.
	 */
	private int islogin;	//1为已登录

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getLoginname() {
		return loginname;
	}

	public void setLoginname(String loginname) {
		this.loginname = loginname;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public long getFace() {
		return face;
	}

	public void setFace(long face) {
		this.face = face;
	}

	public int getUsertype() {
		return usertype;
	}

	public void setUsertype(int usertype) {
		this.usertype = usertype;
	}

	public String getAreaid() {
		return areaid;
	}

	public void setAreaid(String areaid) {
		this.areaid = areaid;
	}

	public String getPhone_confirm() {
		return phone_confirm;
	}

	public void setPhone_confirm(String phone_confirm) {
		this.phone_confirm = phone_confirm;
	}

	public String getEmail_confirm() {
		return email_confirm;
	}

	public void setEmail_confirm(String email_confirm) {
		this.email_confirm = email_confirm;
	}

	public long getUpdatetime() {
		return updatetime;
	}

	public void setUpdatetime(long updatetime) {
		this.updatetime = updatetime;
	}

	public int getIslogin() {
		return islogin;
	}

	public void setIslogin(int islogin) {
		this.islogin = islogin;
	}
}
