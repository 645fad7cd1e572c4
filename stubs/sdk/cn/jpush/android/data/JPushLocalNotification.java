package cn.jpush.android.data;

/**
 * Stand-in for the JPush SDK's JPushLocalNotification, which can't be had here (no push service).
 * A plain holder of what JPushInterface.addLocalNotification posts.
 */
public class JPushLocalNotification {

	private long builderId;
	private String content;
	private String title;
	private long notificationId;
	private long broadcastTime;

	public void setBuilderId(long builderId) {
		this.builderId = builderId;
	}

	public long getBuilderId() {
		return builderId;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setNotificationId(long notificationId) {
		this.notificationId = notificationId;
	}

	public long getNotificationId() {
		return notificationId;
	}

	public void setBroadcastTime(long broadcastTime) {
		this.broadcastTime = broadcastTime;
	}

	public long getBroadcastTime() {
		return broadcastTime;
	}
}
