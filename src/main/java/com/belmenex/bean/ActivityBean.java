/*
 * Serializable data holder for one activity post: its publisher, start and end times, images, like
 * count and the current user's like, join and send flags. Besides plain accessors, getPaths splits
 * the comma-joined path field into an array and getTime joins the two times into one display
 * string.
 */
package com.belmenex.bean;

import java.io.Serializable;

public class ActivityBean implements Serializable{
	/**
	 * The fixed version id lets streams written before fields were added still deserialize, with
	 * new fields at their default values.
	 */
	private static final long serialVersionUID = 1L;
	private long id;
	private long timestmp; //时间戳
	private String starttime; //开始时间
	private String endtime; //截止时间
	private String path;  //图片
	private String content; //内容
	private long counts; //点赞量
	private long pid;    //发布者Id
	private String pname;  //发布者名称
	private int status;  //活动状态
	private int type;  //活动类型
	private long pface;   //发布者头像
	private long most;    //点赞最多的人
	/**
	 * Holds a single nested ActivityBean rather than a collection; how deep the nesting goes is up
	 * to whoever calls the setter.
	 */
	private ActivityBean  childList;   //活动子列表
	private String title; //题目
	private String rules; //规则
	private String remake;//备注
	private String reward; //奖励
	private String theme;  //老师主题活动
	private int isLike;
	private int isJoin;
	private int isSend;
	/**
	 * With "a.jpg,b.jpg" this returns two elements; a null path gives an empty array, never null.
	 * An empty path gives one empty element, and trailing commas are dropped by split.
	 */
	public String[] getPaths(){
		String[] ps;
		if (this.path != null)
			ps = this.path.split("\\,");
		else
			ps = new String[] {};
		return ps;
	}
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getTimestmp() {
		return timestmp;
	}

	public void setTimestmp(long timestmp) {
		this.timestmp = timestmp;
	}

	public String getStarttime() {
		return starttime;
	}

	public void setStarttime(String starttime) {
		this.starttime = starttime;
	}

	public String getEndtime() {
		return endtime;
	}
	/**
	 * Returns "" only when both times are null or empty. With "08:00" and "10:00" it returns
	 * "08:00至10:00"; a missing time is left blank.
	 */
	public String getTime(){
		String str="";
		// The check uses length, so a time of "" counts as missing: a start of "" with an end of
		// "10:00" gives "至10:00".
		if((starttime!=null&&starttime.length()>0)||(endtime!=null&&endtime.length()>0)){
			str=(starttime==null?"":starttime)+"至"+(endtime==null?"":endtime);
		}
		return str;
	}
	public void setEndtime(String endtime) {
		this.endtime = endtime;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getCounts() {
		return counts;
	}

	public void setCounts(long counts) {
		this.counts = counts;
	}

	public long getPid() {
		return pid;
	}

	public void setPid(long pid) {
		this.pid = pid;
	}

	public String getPname() {
		return pname;
	}

	public void setPname(String pname) {
		this.pname = pname;
	}

	public long getPface() {
		return pface;
	}

	public void setPface(long pface) {
		this.pface = pface;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public ActivityBean getChildList() {
		return childList;
	}

	public void setChildList(ActivityBean childList) {
		this.childList = childList;
	}

	public long getMost() {
		return most;
	}

	public void setMost(long most) {
		this.most = most;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getRules() {
		return rules;
	}

	public void setRules(String rules) {
		this.rules = rules;
	}

	public String getRemake() {
		return remake;
	}

	public void setRemake(String remake) {
		this.remake = remake;
	}

	public String getReward() {
		return reward;
	}

	public void setReward(String reward) {
		this.reward = reward;
	}

	public String getTheme() {
		return theme;
	}

	public void setTheme(String theme) {
		this.theme = theme;
	}

	public int getIsLike() {
		return isLike;
	}

	public void setIsLike(int isLike) {
		this.isLike = isLike;
	}
	public int getIsJoin() {
		return isJoin;
	}

	public void setIsJoin(int isJoin) {
		this.isJoin = isJoin;
	}
	public int getIsSend() {
		return isSend;
	}

	public void setIsSend(int isSend) {
		this.isSend = isSend;
	}
	
}
