/*
 * Serializable plain holder for a group's id, face number, name, content and type.
 */
package com.belmenex.bean;

import java.io.Serializable;

public class Group implements Serializable{
	private static final long serialVersionUID = 1L;
	public long id;
	public long  face;
	public String name;
	public String content;
	public String type;
}
