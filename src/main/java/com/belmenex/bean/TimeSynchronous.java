/*
 * Estimates the current server time from a server timestamp and the local clock reading taken at
 * the same moment. Both are kept in static fields shared by the whole process. Both setters must
 * be called before getTime or changeTime give meaningful values.
 */
package com.belmenex.bean;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeSynchronous implements Serializable{
	private static final long serialVersionUID = 1L;
	private static long timestamp;
	private static long local_timestamp;
	public static long getTimestamp() {
		return timestamp;
	}
	public static void setTimestamp(long timestamp) {
		TimeSynchronous.timestamp = timestamp;
	}
	public static long getLocal_timestamp() {
		return local_timestamp;
	}
	public static void setLocal_timestamp(long local_timestamp) {
		TimeSynchronous.local_timestamp = local_timestamp;
	}
	
	public static String changeTime(){
		SimpleDateFormat sd= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA);
		long local_time=getLocal_timestamp();
		long	time=getTimestamp();
		long local = new Date().getTime();
		// With a server time of 1000, a saved local time of 400 and a current local time of 700,
		// the estimate is 1300.
		Date serverTime=new Date(time+local-local_time); 
		return sd.format(serverTime);
	}
	
	public static long getTime(){
		long local_time=getLocal_timestamp();
		long time=getTimestamp();
		long local = new Date().getTime();
		return time+local-local_time;
	}
}
