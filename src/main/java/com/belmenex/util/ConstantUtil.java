/*
 * Holds the app's shared constants: relative server endpoint paths, numeric codes for message
 * content types, notification actions, apply types, chat kinds and update-time categories, and the
 * key names used in payloads and extras. Paths ending in a slash, such as downUrl, take a suffix;
 * VoicePlayClickListener builds a clip address by appending the message content to downUrl.
 */
package com.belmenex.util;

/**
 * 常量定义
 */
public interface ConstantUtil {

	/**
	 * Fields of an interface are implicitly public static final, so these int and String values
	 * are compile-time constants copied into each class that reads them; a changed value takes
	 * effect only in classes recompiled after the change.
	 */
	public int MSGTIME = 0;
	public String LOGINCODE = "codec";
	//登陆地址
	public String loginUrl = "cd/lg/login";
	//获取版本号
	public String getVersionUrl = "cd/sys/getVersion";
	//下载地址
	public String downUrl = "cd/r/";
	//签到
	public String checkUrl = "cd/user/signin";
	//好友请求
	public String addFriendapplyUrl = "cd/addressbook/friend/apply";
	//发消息通知
	public String sendRequestUrl = "cd/send/dd";
	public String newFriendsCricleUrl = "cd/friendsCricle";
	//获取聊天内容
	public String getChatUrl = "cd/msg/pull";
	public String OtherUrl = "cd/msg/pullReq";
	//发送聊天内容
	public String chatUrl = "cd/msg/send";
	//回执
	public String chatReadUrl = "cd/msg/record";
	//获取关注
	public String getAttentionUrl ="cd/attention/getAttentions";
	//获取粉丝
	public String getFansUrl = "cd/attention/getFans";
	//关注
	public String addAttentionUrl = "cd/attention/add";
	//取消关注
	public String deleteAttentUrl = "cd/attention/remove";
	//检查是否签到
	public String checkIssigniUrl = "cd/user/isSignin";
	//判断是否已经关注
	public String checkAttentionUrl = "cd/attention/check";
	//获取关注用户的数据
	public String getAttentionDataUrl ="cd/attention/getAttentionsUser";
	//获取粉丝用户的数据
	public String getFansDataUrl = "cd/attention/getFansUser";
	//重置密码
	public String restPwdUrl = "cd/user/restPwd";
	//修改密码
	public String updatePwdUrl = "cd/user/updatePwd";
	//反馈
	public String feedBackUrl = "cd/user/addFeedback";
	//更新用户信息
	public String UpdateUserUrl = "cd/user/update";
	//更新用户头像
	public String UpdateUserFaceUrl = "cd/user/updateFace";
	//注册
	public String registerUrl = "cd/lg/register";
	//个人浏览他人
	public String homePageUrl = "cd/user/other";
	//获取地区
	public String getLetterUrl = "cd/show/getArea";
	//设置更新
	public String settingUpdate = "cd/seeting/";
	
	/**********************消息内容类型****************************/
	public int SPEECH = 1;// 语音
	/**
	 * Content type codes run 1 to 7 here, with TXT declared further down as 0, so each code from 0
	 * to 7 names one kind of content.
	 */
	public int PICTRUE = 2;// 图片
	public int PLACE = 3;// 位置
	public int VIDEO = 4;// 视频
	public int FILE = 5;// 文件
	public int DOC = 6;// 文档
	public int WEB = 7;//网页
	/****************************通知的action*******************************/
	public int ACTION_NOTITY = 0;
	/**
	 * Action codes are 0, 1, 2, 3, 5 and 19; a new action needs a number not already used here.
	 */
	public int ACTION_CHAT = 1;
	public int ACTION_FC = 2;
	public int ACTION_ADDRESSBOKK = 3;
	public int ACTION_GROUP = 5;
	public int ACTION_USERINFO_UPDATE = 19;
	/*******************************************************************/
	public int FRIEND_APPLY_TYPE = 9;
	/**
	 * FRIEND_APPLY_TYPE 9 and GROUP_APPLY_TYPE 11 are distinct numbers, so one int field can tell
	 * the two kinds of request apart.
	 */
	public int GROUP_APPLY_TYPE = 11;
	/*******************************************************************/
	public String GROUPID = "groupid";
	public String COUNTA = "count";
	public String THEMEID = "themeid";
	public String GROUP = "GROUP";
	public String USE_TERMS = "use_terms";
	public String ABOUT_US = "about_us";
	/**
	 * GROUP_TYPE 1 and CHAT_TYPE 0 match the values noted on the TYPE key below: 0 for one-to-one
	 * chat, 1 for group chat.
	 */
	public int GROUP_TYPE =1;
	public int CHAT_TYPE = 0;
	/*******************************************************************/
	//获取好友圈资料
	public String getFriendsCricleUrl = "cd/cof/get";
	//获取好友圈点赞
	public String cofLikeUrl = "cd/cof/getPraise";
	//点赞
	public String addLikeUrl ="cd/praise/";
	//添加详情回复
	public String addReplyUrl ="cd/cof/addReply";
	//添加朋友圈
	public String addFriendCricleUrl ="cd/cof/addTheme";
	//获取金币记录
	public String getGoldUrl = "cd/gold/";

	/*******************************************************************/
	//数值代表类型
	public int ADDRESSTIME = 1; //通讯录更新时间
	/**
	 * The time categories are declared out of order but cover 1 to 7 once each: address book 1,
	 * show 2, personal circle 3, album 4, likes 5, notices 6, activities 7.
	 */
	public int FCTIME = 3; //朋友圈个人更新时间
	public int SHOWTIME = 2;//演出秀更新时间
	public int LIKETIME = 5;//获取点赞记录时间
	public int OTHERTIME = 6;//获取通知状态时间更新时间
	public int ACTIVITYTIME = 7;//获取活动通知状态时间更新时间
	public int ALBUMTIME = 4;//获取相簿记录更新时间
	public String getFCReplyByIdUrl = "cd/cof/getReplyById";
	//获取个人详细信息
	public String getUserInfoUrl = "cd/user/get";
	//获取朋友圈个人信息
	public String getFCPageUrl = "cd/cof/getFCByUserid";
	//获取朋友圈个人用户信息
	public String getFCPUserUrl = "cd/user/getUserById";
	/*********************************************************************/
	//加为好友
	public String addFriendsUrl ="cd/addByid";
	//获取群组
	public String groupUrl = "cd/getGroupById";
	//加入群组邀请
	public String groupInviteUrl = "cd/group/agree";
	//同意加为好友
	public String addFriendUrl = "cd/addressbook/friend/agree";
	//新建好友群组
	public String addGroupUrl = "cd/addressbook/createABG";
	//删除好友群组
	public String deleteGroupUrl ="cd/addressbook/delABG";
	//更新好友群组
	public String updateGroup ="cd/addressbook/updateAB";
	//修改通讯录备注
	public String updateRemark = "cd/addressbook/updateRemark";
	//更新群组名字
	public String updateGroupUrl = "cd/addressbook/updateAGBName";
	//删除好友
	public String deleteFriendsUrl = "cd/addressbook/del";
	//删除好友圈评论
	public String deleteFCReplyUrl = "cd/cof/deleteReply";
	//删除好友圈
	public String deleteFriendsCricleUrl = "cd/cof/deleteTheme";
	//更新好友转群组
	public String updateGroupDirUrl = "cd/addressbook/updateABGDir";
	//加入黑名单
	public String blackListUrl = "cd/addressbook/defriend";
	/*********************************************************************/
	//获取新消息列表
	public String getNewMsgList = "cd/getnewMssage";
	/**
	 * TXT and DIR_FROM share the value 0, which does not clash because one is a content type and
	 * the other a direction.
	 */
	public String DATETIME = "datetime";// 时间
	public int TXT = 0;// 文字
	/**
	 * VoicePlayClickListener compares message.dir with the literal 0, the value of DIR_FROM,
	 * before hiding a read marker.
	 */
	public int DIR_FROM = 0;// 发出消息
	public int DIR_TO = 1;// 接收消息
	/*********************************************************************/
	//秀数据接口
	public String getShowUrl = "cd/album/getAll";
	//获取相簿
	public String getShowAlbumUrl = "cd/album/get"; 
	//添加秀相簿
	public String addShowAlbumUrl = "cd/album/addAlbumCGS"; 
	//获取秀评论
	public String getShowCommentByThemeid = "cd/show/getReview";
	//添加相簿照片
	public String addShowAblumUrl = "cd/album/addAlbum";
	//添加评论 
	public String addShowReplyUrl = "cd/show/review";
	//删除秀自己相簿
	public String deleteShowAlubmUrl = "cd/album/delGroup";
	//获取活动
	public String getActivityUrl = "cd/activity/list";
	//获取所有秀
	public String getActivityShowUrl = "cd/activity/listPP";
	//获取自己参加的活动
	public String getMyActivityShowUrl = "cd/activity/joinList";
	//参加活动
	public String joinActivityUrl = "cd/activity/join";
	//发布活动
	public String addActivityUrl = "cd/activity/pa";
	//用户发布秀
	public String userActivitySendUrl = "cd/activity/publishPic";
	
	/*****************************************************************/
	//普通消息透传固定数值
	public String ACTION = "t";
	/**
	 * From here to ATTACH the strings are key names, not endpoint paths.
	 */
	public String TIMESTAMP = "timestamp";//时间戳
	public String TIME = "time";//时间
	public String TYPE = "type"; // 聊天类型 0 私聊 1群聊
	public String VIDEO_TYPE = "video"; // 视频
	public String VIDEOSUFFIX = "_1"; // 视频后缀
	public String POSITION = "position"; // 位置
	
	public String PATH = "path"; // 路径
	public String TITLE = "title"; // 标题
	public String CONTENT = "content";// 文字内容
	public String DATA_2 = "data_2";
	
	public String CITY = "city"; // 城市
	public String PROVICE = "Provice"; // 省份
	public String DISTRICT = "District"; // 地区
	
	public String FACE = "face"; // 头像
	public String ID = "id"; // id标识
	public String NAME = "name"; // 姓名
	public String SIZE = "size"; // 文件数量大小
	
	public String RESULT = "result"; // 返回结果
	public String DATA = "data"; // 数据标志
	public String REASON = "reason"; // 解释理由
	
	public String HEADER = "header";// 头像名称
	public String UPLOADFILE = "file";// 上传文件
	public String PICTRUE_T = "pictrue";// 图片名称
	
	public String ATTENTION = "attention"; // 关注
	public String FANS = "fans"; // 粉丝
	public String ATTACH = "attach";// 附件
	//获取版本和下载类型
	public String VersionDownUrl = "cd/vid";
	//时间戳
	public String TimeSynchronousUrl ="cd/public/timestamp";
	//获取版本数据
	public String convertibleUrl = "cd/getVersion";
	/**
	 * recommendUrl and convertibleUrl hold the same path, cd/getVersion, which differs from
	 * getVersionUrl's cd/sys/getVersion.
	 */
	public String recommendUrl = "cd/getVersion";
	public int MAX_COUNT = 9;
	
	public String KEY_EXTRAS = "CHAT";

	/**
	 * KEY_MESSAGE and KEY_TITLE omit public, yet as interface fields they are public static final
	 * like the rest.
	 */
	String KEY_MESSAGE = "CHAT_BEAN";

	String KEY_TITLE = "TITLE";  
}
