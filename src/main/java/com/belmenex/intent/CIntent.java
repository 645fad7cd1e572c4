/*
 * Holds the action strings that the app's components use to ask for work and to report results
 * through intents and broadcasts. Most come in groups: a request action, a matching _COMPLETE
 * action that carries the result back, and for some a _FAILURE action. JpushReceiver, for example,
 * starts ReceiverService with ACTION_NEWMESSAGE, ACTION_FRIENDSCRICLE or ACTION_GROUPS_UPDATE. It
 * also listens for ACTION_MESSAGE_PULL_COMPLETE and rebroadcasts to screens with MESSAGE_ACTION or
 * CHAT_MESSAGE_ACTION. Every value begins with com.belmenex.intent. and is matched by exact string
 * equality.
 */
package com.belmenex.intent;

/**
 * Receivers tell these actions apart only by exact, case-sensitive equals, so a new constant needs
 * a value no other constant uses, and a value must not be edited unless every sender and receiver
 * is changed with it. Names and values do not always agree: ACTION_DOWNLOAD_COMPLELE holds a value
 * ending in DOWNLOAD_COMPLETE, and ACTION_My_ACTIVITY_SHOW keeps its mixed case in the value as
 * well. Search by the exact value when tracing who sends or receives an action.
 */
public class CIntent {
	/**
	 * 发送消息
	 */
	public static final String ACTION_NEWMESSAGE = "com.belmenex.intent.ACTION_NEWMESSAGE";
	/**
	 * 获取离线后的消息
	 */
	public static final String ACTION_NEWMESSAGE_COMPLETE = "com.belmenex.intent.ACTION_NEWMESSAGE_COMPLETE";
	/**
	 * 发送当前时间消息
	 */
	public static final String ACTION_MESSAGE_PULL_COMPLETE = "com.belmenex.intent.ACTION_MESSAGE_PULL_COMPLETE";
	/**
	 * 显示最新秀
	 */
	public static final String  ACTION_ACTIVITY_SHOW_PULL ="com.belmenex.intent.ACTION_ACTIVITY_SHOW_PULL";
	/**
	 * 接收秀的数据
	 */
	public static final String  ACTION_ACTIVITY_SHOW_PULL_COMPLETE ="com.belmenex.intent.ACTION_ACTIVITY_SHOW_PULL_COMPLETE";
	/**
	 * 显示全部的秀
	 */
	public static final String  ACTION_SHOWALBUM_PULL ="com.belmenex.intent.ACTION_SHOWALBUM_PULL";
	/**
	 * 接收所有的秀
	 */
	public static final String  ACTION_SHOWALBUM_PULL_COMPLETE ="com.belmenex.intent.ACTION_SHOWALBUM_PULL_COMPLETE";
	/**
	 * 显示私人订制的活动live
	 */
	public static final String ACTION_ACTIVITY_PULL = "com.belmenex.intent.ACTION_ACTIVITY_PULL";
	/**
	 * 接收私人订制的活动live
	 */
	public static final String ACTION_ACTIVITY_PULL_COMPLETE = "com.belmenex.intent.ACTION_ACTIVITY_PULL_COMPLETE";
	/**
	 * 显示个人发布活动
	 */
	public static final String ACTION_My_ACTIVITY_SHOW = "com.belmenex.intent.ACTION_My_ACTIVITY_SHOW";
	/**
	 * 接收个人发布的数据
	 */
	public static final String ACTION_MY_ACTIVITY_SHOW_COMPLETE = "com.belmenex.intent.ACTION_MY_ACTIVITY_SHOW_COMPLETE";
	/**
	 * 好友圈通知
	 */
	public static final String ACTION_FRIENDSCRICLE = "com.belmenex.intent.ACTION_FRIENDSCRICLE";
	/**
	 * 好友圈接收离线消息
	 */
	public static final String ACTION_FRIENDSCRICLE_COMPLETE = "com.belmenex.intent.ACTION_FRIENDSCRICLE_COMPLETE";
	/**
	 * 好友圈推送通知   这个是好友圈的时候广播
	 */
	public static final String ACTION_FRIENDSCRICLE_PUSH = "com.belmenex.intent.ACTION_FRIENDSCRICLE_PUSH";
	/**
	 * 好友圈推送通知 在未读列表 广播（未读消息发过来的统一ID，只是左上角图标的不同，点击全部跳的页面也是一样的）
	 */
	public static final String ACTION_FRIENDSCRICLE_PUSH_UNREAD = "com.belmenex.intent.ACTION_FRIENDSCRICLE_PUSH_UNREAD";
	/**
	 * 好友圈的推送
	 */
	public static final String ACTION_FRIENDSCRICLE_PUSH_COMPLETE = "com.belmenex.intent.ACTION_FRIENDSCRICLE_PUSH_COMPLETE";
	/**
	 * 在好友圈的详情界面发送广播
	 */
	public static final String ACTION_FRIENDSCRICLE_PUSH_COMMON = "com.belmenex.intent.ACTION_FRIENDSCRICLE_PUSH_COMMON";
	/**
	 * 好友圈评论的通知
	 */
	public static final String ACTION_FC_COMMENT = "com.belmenex.intent.ACTION_FC_COMMENT";
	/**
	 * 好友圈评论的通知推送
	 */
	public static final String ACTION_FC_COMMENT_COMPLETE = "com.belmenex.intent.ACTION_FC_COMMENT_COMPLETE";
	/**
	 * 取好友圈的数据通知
	 */
	public static final String ACTION_FCPAGE = "com.belmenex.intent.ACTION_FCPAGE";
	/**
	 * 发送好友圈的数据
	 */
	public static final String ACTION_FCPAGE_COMPLETE = "com.belmenex.intent.ACTION_FCPAGE_COMPLETE";
	/**
	 * 获取秀上的评论
	 */
	public static final String ACTION_SHOW_COMMENT = "com.belmenex.intent.ACTION_SHOW_COMMENT";
	/**
	 * 更新秀上评论
	 */
	public static final String ACTION_SHOW_COMMENT_COMPLETE = "com.belmenex.intent.ACTION_SHOW_COMMENT_COMPLETE";
	//获取最新秀的数据
	public static final String ACTION_SHOW_PULL = "com.belmenex.intent.ACTION_SHOW_PULL";
	//获取最新秀数据成功
	public static final String ACTION_SHOW_PULL_COMPLETE = "com.belmenex.intent.ACTION_SHOW_PULL_COMPLETE";
	/**
	 * 更新秀的点赞
	 */
	public static final String ACTION_LIKE_UPDATE = "com.belmenex.intent.ACTION_LIKE_UPDATE";
	
	/**
	 * 消息界面接受的广播
	 */
	public static final String MESSAGE_ACTION = "com.belmenex.intent.MESSAGE_ACTION";
	/**
	 * 聊天消息界面接受的消息
	 */
	public static final String CHAT_MESSAGE_ACTION = "com.belmenex.intent.CHAT_MESSAGE_ACTION";
	
	/**
	 * 获取其他界面的广播(新的朋友和群组)
	 */
	public static final String ACTION_OTHER_PULL = "com.belmenex.intent.ACTION_OTHER_PULL";
	/**
	 * 发送其他界面的广播=好友申请和群邀请
	 */
	public static final String ACTION_OTHER_PULL_COMPLETE = "com.belmenex.intent.ACTION_OTHER_PULL_COMPLETE";
	
	/**
	 * 发送其他界面的广播（群申请操作和添加好友操作）用于在列表更新
	 */
	public static final String ACTION_OTHER_JPULL_COMPLETE = "com.belmenex.intent.ACTION_OTHER_JPULL_COMPLETE";
	
	/**
	 * 获取地理位置的广播
	 */
	public static final String ACTION_LOCATION_COMPLETE = "com.belmenex.intent.ACTION_LOCATION_COMPLETE";
	
	/**
	 * 下载安装
	 */
	public static final String ACTION_DOWNLOAD = "com.belmenex.intent.ACTION_DOWNLOAD";
	/**
	 * 下载完成
	 */
	public static final String ACTION_DOWNLOAD_COMPLELE = "com.belmenex.intent.ACTION_DOWNLOAD_COMPLETE";
	
	/**
	 * 通讯录定时更新接收
	 */
	public static final String ACTION_ADDRESSBOOK_UPDATE = "com.belmenex.intent.ACTION_ADDRESSBOOK_UPDATE";
	/**
	 * 通讯录定时更新接收返回的广播
	 */
	public static final String ACTION_ADDRESSBOOK_UPDATE_COMPLETE = "com.belmenex.intent.ACTION_ADDRESSBOOK_UPDATE_COMPLETE";
	/**
	 * 通讯录定时更新接收返回的广播更新失败
	 */
	public static final String ACTION_ADDRESSBOOK_UPDATE_FAILURE = "com.belmenex.intent.ACTION_ADDRESSBOOK_UPDATE_FAILURE";
	
	/**
	 * 接收创建群组接口
	 */
	public static final String ACTION_GROUPS_ADD = "com.belmenex.intent.ACTION_GROUPS_ADD";
	/**
	 * 添加群组后返回成功的广播
	 */
	public static final String ACTION_GROUPS_ADD_COMPLETE = "com.belmenex.intent.ACTION_GROUPS_ADD_COMPLETE";
	/**
	 * 添加群组返回失败的广播
	 */
	public static final String ACTION_GROUPS_ADD_FAILURE = "com.belmenex.intent.ACTION_GROUPS_ADD_FAILURE";
	/**
	 * 单独查询群组返回的数据
	 */
	public static final String ACTION_GROUPS_LOADSINGLE_COMPLETE = "com.belmenex.intent.ACTION_GROUPS_LOADSINGLE_COMPLETE";
	/**
	 * 单独查询群组返回失败的广播
	 */
	public static final String ACTION_GROUPS_LOADSINGLE_FAILURE = "com.belmenex.intent.ACTION_GROUPS_LOADSINGLE_FAILURE";
	/**
	 * 单独查询群组
	 */
	public static final String ACTION_GROUPS_LOADSINGLE = "com.belmenex.intent.ACTION_GROUPS_LOADSINGLE";
	/**
	 * 群组更新接收
	 */
	public static final String ACTION_GROUPS_UPDATE = "com.belmenex.intent.ACTION_GROUPS_UPDATE";
	/**
	 * 群组更新返回的广播
	 */
	public static final String ACTION_GROUPS_UPDATE_COMPLETE = "com.belmenex.intent.ACTION_GROUPS_UPDATE_COMPLETE";
	/**
	 * 群组更新返回的广播更新失败
	 */
	public static final String ACTION_GROUPS_UPDATE_FAILURE = "com.belmenex.intent.ACTION_GROUPS_UPDATE_FAILURE";
	/**
	 * 接收更新会员资料
	 */
	public static final String ACTION_USERINFO_UPDATE = "com.belmenex.intent.ACTION_USERINFO_UPDATE";
	/**
	 * 接收按电话号码或者用户名查询会员接口
	 */
	public static final String ACTION_USER_UPDATE = "com.belmenex.intent.ACTION_USER_UPDATE";
	/**
	 * 发送查询会员信息
	 */
	public static final String ACTION_USER_UPDATE_COMPLETE = "com.belmenex.intent.ACTION_USER_UPDATE_COMPLETE";
	/**
	 * 直接广搜查询无网络连接
	 */
	public static final String ACTION_ADB_SEARCH_FAILURE ="com.belmenex.intent.ACTION_ADB_SEARCH_FAILURE";
	/**
	 * 直接广搜
	 */
	public static final String ACTION_ADB_SEARCH = "com.belmenex.intent.ACTION_ADB_SEARCH";
	/**
	 * 直接广搜返回广播
	 */
	public static final String ACTION_ADB_SEARCH_COMPLETE = "com.belmenex.intent.ACTION_ADB_SEARCH_COMPLETE";
}
