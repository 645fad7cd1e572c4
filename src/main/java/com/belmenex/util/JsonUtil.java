/*
 * Encodes and decodes chat message bodies, which are JSON objects with the content in an array
 * under a one-letter key. parse and parse2 map the object's "type" string to an int code: 0 to 5
 * and 7 for content kinds, -1 for "local", -2 when parsing fails and -3 for anything else.
 * parseString uses that code to pull the content out, while parseJson_2 and parseJson_3 turn it
 * into a preview label. markJson goes the other way, wrapping one string in an array under the key
 * for its code.
 */
package com.belmenex.util;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtil {
	
	/**
	 * type = {t:,s:,p:,l:,v:,f:,u}
	 * int 
	 * text=0;
	 * voice=1;
	 * image=2;
	 * location=3;
	 * video=4;
	 * file=5;
	 * url=7;
	 */
	private String textKey = "t";
	private String voiceKey = "s";
	private String imageKey = "p";
	private String locationKey = "l";
	private String videoKey = "v";
	private String fileKey = "f";
	private String webKey = "u";
	private String LOCAL = "local";
	
	/**
	 * 解析json中的消息类型
	 * @param content
	 * @return
	 */
	public int parse(String content){
		// Matching is exact and case-sensitive: {"type":"p"} gives 2, and no value maps to 6.
		// Input that is not JSON or lacks "type" lands in the catch and gives -2.
		int type ;
		try {
			JSONObject json = new JSONObject(content);
			final String typeName = json.getString("type");
			if(typeName.equals(textKey)){
				type = 0;
			}else if(typeName.equals(voiceKey)){
				type = 1;
			}else if(typeName.equals(imageKey)){
				type = 2;
			}else if(typeName.equals(locationKey)){
				type = 3;
			}else if(typeName.equals(videoKey)){
				type = 4;
			}else if(typeName.equals(fileKey)){
				type = 5;
			}else if(typeName.equals(webKey)){
				type = 7;
			}else if(typeName.equals(LOCAL)){
				type = -1;
			}else{
				type = -3;
			}
		} catch (Exception e) {
			type = -2;
			e.printStackTrace();
		}
		
		return type;
	}
	
	/**
	 * 此json下有一个显示数据
	 * @param content
	 * @return
	 */
	public String parseString(int type,String content){
		
		String s = "";
		
		// Each case reads the array under that code's key, so a body {"type":"t","t":["hi"]} with
		// code 0 gives "hi". Any failure, and any code outside the cases, leaves the empty string.
		switch (type) {
		case 0: //text
			 try {
					JSONObject json = new JSONObject(content);
					final JSONArray t_c = json.getJSONArray(textKey);
					if( t_c != null)
						s = t_c.getString(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		case 1: //voice
			 try {
			 		JSONObject json = new JSONObject(content);
					final JSONArray s_c = json.getJSONArray(voiceKey);
					if( s_c != null)
						s = s_c.getString(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		// Images keep every element: ["a.jpg","b.jpg"] builds "a.jpg,b.jpg," and the substring
		// drops the last comma, giving "a.jpg,b.jpg".
		case 2: //image
			 try {
					JSONObject json = new JSONObject(content);
					final JSONArray p_c = json.getJSONArray(imageKey);
					int j = p_c.length();
					if(p_c!=null){
						for(int i =0;i<j;i++){
							s=s+p_c.getString(i)+",";
						}
					}
					s=s.substring(0, s.length()-1);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		case 3: //location
			 try {
					JSONObject json = new JSONObject(content);
					final JSONArray l_c = json.getJSONArray(locationKey);
					if(l_c!=null){
						s = l_c.getString(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		case 4: //video
			 try {
					JSONObject json = new JSONObject(content);
					final JSONArray v_c = json.getJSONArray(videoKey);
					if(v_c!=null){
						s= v_c.getString(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		case 5: //file
			 try {
					JSONObject json = new JSONObject(content);
					final JSONArray f_c = json.getJSONArray(fileKey);
					if(f_c!=null){
						s = f_c.getString(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		case 7: //web
			 try {
					JSONObject json = new JSONObject(content);
					final JSONArray w_c = json.getJSONArray(webKey);
					if(w_c!=null){
						s = w_c.getString(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		
		default:
			break;
		}
		
		return s;
	}
	
	
	/**
	 * 使用 显示 解析json文字
	 * @param content
	 * @return
	 */
	public String parseJson_2(int type,String content){
		String s = "";
		
		// Only text shows its content; the other known codes give a bracketed label. An unknown
		// code returns content unchanged, so a raw string passed with -3 still shows.
		switch (type) {
		case 0: //text
			 try {
					JSONObject json = new JSONObject(content);
					s = json.getJSONArray(textKey).getString(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		case 1: //voice
			try {
					s= "[语音]";
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		case 2: //image
			try {
					s= "[图片]";
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		case 3: //location
			try {
					s = "[位置]";
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		case 4: //video
			try {
					s="[视频]";
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		case 5: //file
			try {
					s = "[文件]";
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		case 7: //web
			try {
					s = "[网页]";
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		default:
			s = content;
			break;
		}
		return s;
	}
	
	/**
	 * 根据类型返回显示文字
	 * @param type
	 * @param content
	 * @return
	 */
	public String parseJson_3(int type,String content){
		String s = "";
		// Unlike parseJson_2, text returns content as passed, so the caller must pass text already
		// pulled out of the JSON. An unknown code gives the empty string.
		switch (type) {
		case 0: //text
			s = content;
			break;
		case 1: //voice
			try {
					s = "[语音]";
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		case 2: //image
			try {
					s = "[图片]";
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		case 3: //location
			try {
					s="[位置]";
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		case 4: //video
			try {
					s="[视频]";
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		case 5: //file
			try {
					s="[文件]";
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		case 7: //web
			try {
					s = "[网页]";
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		
		default:
			break;
		}
		return s;
	}
	
	public String markJson(int type,String str){
		String result = "";
		// The object holds only the content array: code 2 with "x.jpg" gives {"p":["x.jpg"]}. It
		// has no "type" member, and an unknown code gives {}.
		JSONObject json = new JSONObject();
		switch (type) {
		case 0:
			 try {
					JSONArray j = new JSONArray();
					j.put(str);
					json.put(textKey, j);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		case 1:
			try {
					JSONArray j = new JSONArray();
					j.put(str);
					json.put(voiceKey, j);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		case 2:
			try {
					JSONArray j = new JSONArray();
					j.put(str);
					json.put(imageKey, j);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		case 3:
			try {
					JSONArray j = new JSONArray();
					j.put(str);
					json.put(locationKey, j);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		case 4:
			try {
					JSONArray j = new JSONArray();
					j.put(str);
					json.put(videoKey, j);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		case 5:
			try {
					JSONArray j = new JSONArray();
					j.put(str);
					json.put(fileKey, j);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		case 7:
			try {
					JSONArray j = new JSONArray();
					j.put(str);
					json.put(webKey, j);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		default:
			break;
		}
		result = json.toString();
		return result;
	}
	
	
	/**
	 * 解析json中的消息类型
	 * @param content
	 * @return
	 */
	public int parse2(String content){
		int type ;
		try {
			JSONObject json = new JSONObject(content);
			final String typeName = json.getString("type");
			// Substring checks run in this order, so any type containing "p" is an image even if
			// it also holds "v" or "u": "pv" gives 2. "local" contains none of the three letters,
			// so it reaches the exact check and gives -1. Codes 0, 1, 3 and 5 are never returned.
			if(typeName.indexOf(imageKey)>=0){
				type = 2;
			}else if(typeName.indexOf(videoKey)>=0){
				type = 4;
			}else if(typeName.indexOf(webKey)>=0){
				type = 7;
			}else if(typeName.equals(LOCAL)){
				type = -1;
			}else{
				type = -3;
			}
		} catch (Exception e) {
			type = -2;
			e.printStackTrace();
		}
		
		return type;
	}

}
