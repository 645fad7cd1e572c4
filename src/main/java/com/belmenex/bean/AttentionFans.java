/*
 * One person in the follow or fans lists: id, name, face as a long, and a content string; it has
 * no behaviour.
 */
package com.belmenex.bean;

/**
 * A row of the follow / fans lists.
 */
public class AttentionFans{
	private long id;
	private String name;
	private long face;
	private String content;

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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
