package com.belmenex.bean;

import java.io.Serializable;

/**
 * Serializable holder with public fields written directly. The send time appears both as datetime
 * (long) and time (String).
 */
public class MsgBen implements Serializable{
	private static final long serialVersionUID = 1L;
	public long chatid;         //消息编号
	public long  s_id;         //发送人id
	public String name;      //发送人名称
	public long p_id;        //接收人id
	public String p_name;    //接收人名称
	public String content;   //内容
	public String path;      //内容路径
	public long datetime;   //发送时间
	public int mtype ;        //消息类型
	public int istop;        //是否是头消息
	public long belongid;    //头消息归属人
	public long face;
	public int status;       //状态
	public String time;     //发送时间
	public int  ctype;
	public long count;      //未读条数
	public long timestamp;	//用于排序的字段
	public int dir;
	public int old_position;
}
