/*
 * Holds one reply under a friends-circle theme: its id and theme, the replier and the person
 * replied to (each with id, name and face), the text, the time both as display text and as a
 * timestamp, and its position in the list.
 */
package com.belmenex.bean;

/**
 * A reply to a friends-circle theme (S_FCREPLY row): s_ is the replier, p_ the one replied to.
 */
public class Reply{
	private long id;	//回复id
	/**
	 * The theme this reply belongs to.
	 */
	private long themeId;
	private long s_id;	//回复人
	private String s_name;
	private long s_face;
	private long p_id;	//被回复人
	private String p_name;
	private long p_face;
	private String content;
	/**
	 * time is text for display and timestamp a number; they are set separately and nothing here
	 * keeps them in step.
	 */
	private String time;
	private long timestamp;
	private int position;	//列表中的位置

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getThemeId() {
		return themeId;
	}

	public void setThemeId(long themeId) {
		this.themeId = themeId;
	}

	public long getS_id() {
		return s_id;
	}

	public void setS_id(long s_id) {
		this.s_id = s_id;
	}

	public String getS_name() {
		return s_name;
	}

	public void setS_name(String s_name) {
		this.s_name = s_name;
	}

	public long getS_face() {
		return s_face;
	}

	public void setS_face(long s_face) {
		this.s_face = s_face;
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

	public long getP_face() {
		return p_face;
	}

	public void setP_face(long p_face) {
		this.p_face = p_face;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
