/*
 * Holds one post of the show grid: ids, like count and like flag, poster name and face,
 * comma-separated file ids, text, time, type and a paging timestamp. ShowImageAdapter uses the
 * first file id for the thumbnail, type 4 for the video badge and player, and the datetime of a
 * row's last post for paging.
 */
package com.belmenex.bean;

/**
 * A show post or an album group.
 */
public class ShowBean{
	private long id;
	private long themeid;
	private long count;	//点赞数
	private long face;
	/**
	 * ShowImageAdapter shows the plain like icon for 0 and the pressed one for any other value.
	 */
	private int isLike;
	private String name;
	private String path;	//文件id,逗号分隔
	private String content;
	private String time;
	private int type;	//2图片,4视频
	private int st;
	private long datetime;	//用于分页的时间戳

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getThemeid() {
		return themeid;
	}

	public void setThemeid(long themeid) {
		this.themeid = themeid;
	}

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getSt() {
		return st;
	}

	public void setSt(int st) {
		this.st = st;
	}

	public long getDatetime() {
		return datetime;
	}

	public void setDatetime(long datetime) {
		this.datetime = datetime;
	}
}
