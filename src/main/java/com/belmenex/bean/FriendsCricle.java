/*
 * Holds one friends-circle post and its replies: poster, like state and count, text, attached file
 * ids, media type, time both as text and as a timestamp, and its position in the list. getPaths
 * turns the comma-separated path into single file ids.
 */
package com.belmenex.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A friends-circle theme (S_FCTHEME row) with its replies.
 */
public class FriendsCricle{
	private long themeId;	//主题id
	private long id;	//发布者id
	private String name;
	private long face;
	private int isLike;	//1为已点赞
	/**
	 * likes is a String defaulting to "0", apart from the long count field; nothing here keeps the
	 * two in step.
	 */
	private String likes = "0";	//点赞数
	private String content;
	private String path;	//文件id,逗号分隔
	private int type;	//2图片,4视频,7网页
	private long count;
	private String time;
	private long timestamp;
	private int position;	//列表中的位置
	/**
	 * Starts empty so replies can be added without a null check; setReply replaces the list.
	 */
	private List<Reply> reply = new ArrayList<Reply>();	//回复列表

	public long getThemeId() {
		return themeId;
	}

	public void setThemeId(long themeId) {
		this.themeId = themeId;
	}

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

	public int getIsLike() {
		return isLike;
	}

	public void setIsLike(int isLike) {
		this.isLike = isLike;
	}

	public String getLikes() {
		return likes;
	}

	public void setLikes(String likes) {
		this.likes = likes;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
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

	public List<Reply> getReply() {
		return reply;
	}

	public void setReply(List<Reply> reply) {
		this.reply = reply;
	}

	/**
	 * path split on commas; null gives an empty array.
	 */
	public String[] getPaths() {
		if (path == null)
			return new String[] {};
		// The escaped comma matches a plain comma: "12,34" gives ["12", "34"], "12,34," gives the
		// same because split drops trailing empty parts, and an empty path gives [""] rather than
		// an empty array.
		return path.split("\\,");
	}
}
