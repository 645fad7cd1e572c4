/*
 * Creates the per-user SQLite schema: messages, chat history, contact groups and contacts, friend
 * requests, group chats and their members, posts and replies, timestamps, an album, unread counts,
 * and a user table. The helper's onCreate and onUpgrade do nothing, so tables appear only when a
 * caller invokes createTable or createCommon. Each create method first asks tabIsExist and runs
 * CREATE TABLE only when the table is absent, so repeated calls add nothing. Every check and
 * create goes through the db field, which only getDB fills, so getDB must be called first. A
 * failure is logged and swallowed, so one failed table does not stop the rest.
 */
package com.belmenex.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.belmenex.util.SystemUtil;

public class InitSQLite extends SQLiteOpenHelper
{
	private Context myContext;
	/**
	 * Set only by getDB; every table check and CREATE TABLE statement in this class runs on it.
	 */
	private SQLiteDatabase db;

	public InitSQLite(Context context, String dname, SQLiteDatabase.CursorFactory factory)
	{
		// The schema version comes from SystemUtil.DB_VSESION; because onUpgrade is empty, raising
		// it changes no tables.
		super(context, dname, factory, SystemUtil.DB_VSESION);
		this.myContext = context;
	}

	public InitSQLite(Context context, long id)
	{
		// One database file per account: id 42 opens DB_data_42.db, and Sqlite2 passes 0 when no
		// user is logged in, giving DB_data_0.db.
		super(context, "DB_data_" + id + ".db", null, SystemUtil.DB_VSESION);
		this.myContext = context;
	}

	// 创建建表
	public void createTable()
	{
		// No CREATE statement declares keys or references between tables, so this order does not
		// matter; S_USER is not created here but by createCommon.
		createMsg();
		createChatMsg();
		createGroup();
		createAddress();
		createFriends();
		createGroups();
		createGroupsUser();

		createFCTheme();
		createFCReply();

		createTime();

		createShow();
		createFcUnread();
	}

	public void createCommon()
	{
		// createUser repeats the same check, so this outer one only skips the call.
		if (!this.tabIsExist("S_USER"))
		{
			createUser();
		}
	}

	// 删除数据库
	public boolean deleteDatabase(Context context)
	{
		// Deletes the file named by this helper through the Context, for example DB_data_42.db;
		// the result is false when no such database was removed.
		return context.deleteDatabase(getDatabaseName());
	}

	public SQLiteDatabase getDB()
	{
		// Must run before createTable or createCommon, since they read the field assigned here; on
		// Android getReadableDatabase normally returns a connection that can also write, which the
		// CREATE statements need.
		this.db = getReadableDatabase();
		return this.db;
	}

	/**
	 * Left empty: a newly created file stays without tables until createTable or createCommon is
	 * called.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
	}

	/**
	 * Left empty, so a version change keeps existing tables and columns as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2)
	{
	}

	// 创建用户表
	private void createUser()
	{
		try
		{
			if (!tabIsExist("S_USER"))
			{
				StringBuffer sql = new StringBuffer();
				// No column is declared a key, so the table itself does not reject a second row
				// with the same ID.
				sql.append("CREATE TABLE S_USER (ID INTEGER,LOGINNAME TEXT,PASSWORD TEXT");
				sql.append(",NICKNAME TEXT,PHONE TEXT,EMAIL TEXT,CONTENT TEXT,SEX TEXT,FACE INTEGER,USERTYPE INTEGER,AREAID TEXT,PHONE_CONFIRM TEXT,EMAIL_CONFIRM TEXT");
				sql.append(",UPDATETIME INTEGER,ISLOGIN INTEGER,LOGINCODE TEXT)");
				db.execSQL(sql.toString());
			}
		}
		catch (Exception e)
		{
			// Any failure, including a null db when getDB was not called first, is only logged;
			// the caller gets no signal.
			Log.e("SQlite", "用户表结构创建失败", e);
		}
	}

	// 创建消息列表
	private void createMsg()
	{
		try
		{
			if (!tabIsExist("S_MSG"))
			{
				StringBuffer sql = new StringBuffer();
				sql.append("CREATE TABLE S_MSG");
				sql.append("(");
				sql.append("P_ID INTEGER,");
				sql.append("BELONG INTEGER,");
				sql.append("P_NAME TEXT,");
				sql.append("TIME TEXT,");// 消息时间
				sql.append("MTYPE INTEGER,");// 消息类型
				sql.append("CTYPE INTEGER,");// 消息内容类型
				sql.append("P_FACE INTEGER,");// 对方头像ID
				sql.append("CONTENT TEXT,");// 消息内容
				sql.append("TIMESTAMP INTEGER,");
				sql.append("DATETIME INTEGER,");// 添加消息时间
				sql.append("COUNT INTEGER");// 当前对话未读消息条数
				sql.append(")");
				db.execSQL(sql.toString());
			}
		}
		catch (Exception e)
		{
			Log.e("SQlite", "消息列表失败", e);
		}
	}

	// 创建消息记录(对话模式下)
	private void createChatMsg()
	{
		try
		{
			if (!tabIsExist("S_CHATMSG"))
			{
				StringBuffer sql = new StringBuffer();
				sql.append("CREATE TABLE S_CHATMSG");
				sql.append("(");
				sql.append("S_ID INTEGER,");// 发送方ID
				sql.append("P_ID INTEGER,");// 对对方ID
				sql.append("P_NAME TEXT,");// 对方名称
				sql.append("BELONG INTEGER,");// 所属用户
				sql.append("FACE INTEGER,");// 对对方头像ID
				sql.append("DIR INTEGER,"); // 消息方向
				sql.append("TIME TEXT,");// 消息发送时间
				sql.append("TIMESTAMP INTEGER,");// 消息发送时间

				sql.append("MTYPE INTEGER,");// 消息类型
				sql.append("CTYPE INTEGER,");// 消息内容类型
				sql.append("STATUS INTEGER,");// 消息状态

				sql.append("CONTENT TEXT");// 消息内容
				sql.append(")");
				db.execSQL(sql.toString());
			}
		}
		catch (Exception e)
		{
			Log.e("SQlite", "对话模式失败", e);
		}
	}

	// 通讯录
	private void createAddress()
	{
		try
		{
			if (!tabIsExist("S_ADDRESS"))
			{
				StringBuffer sql = new StringBuffer();
				sql.append("CREATE TABLE S_ADDRESS");
				sql.append("(");
				sql.append("P_ID INTEGER,");// 对对方ID
				sql.append("P_NAME TEXT,");// 对方名称
				sql.append("FACE INTEGER,");// 头像
				sql.append("GROUPID INTEGER,");// 分组ID
				sql.append("REMARK TEXT,");// 备注
				sql.append("CONTENT TEXT");// 心情
				sql.append(")");
				db.execSQL(sql.toString());
			}
		}
		catch (Exception e)
		{
			Log.e("SQlite", "通讯录失败", e);
		}
	}

	// 通讯录分组
	private void createGroup()
	{
		try
		{
			if (!tabIsExist("S_GROUP"))
			{
				StringBuffer sql = new StringBuffer();
				sql.append("CREATE TABLE S_GROUP");
				sql.append("(");
				sql.append("ID INTEGER,");// 分组ID
				sql.append("NAME TEXT,");// 分组名称
				sql.append("DIR INTEGER");// 排列顺序
				sql.append(")");
				db.execSQL(sql.toString());
			}
		}
		catch (Exception e)
		{
			Log.e("SQlite", "通讯录分组失败", e);
		}
	}

	// 群组表
	private void createGroups()
	{
		String tableName = "S_GROUPS";
		try
		{
			if (!tabIsExist(tableName))
			{
				StringBuffer sql = new StringBuffer();
				sql.append("CREATE TABLE ");
				sql.append(tableName);
				sql.append("(");
				sql.append("ID INTEGER,");// ID
				sql.append("GID TEXT,");// 群ID
				sql.append("NAME TEXT,");// 群名称
				sql.append("FACE INTEGER,");// 群头像
				sql.append("PROFILE TEXT,");// 简介
				// A declared type of TIMESTAMP gives SQLite NUMERIC affinity, yet Sqlite2 binds
				// and reads this column as a string; text that does not look like a number is
				// stored as text.
				sql.append("CREATETIME TIMESTAMP,");// 创建时间
				sql.append("CREATEUSER INTEGER,");// 创建用户
				sql.append("OWNER INTEGER");// 拥有者
				sql.append(")");
				db.execSQL(sql.toString());
			}
		}
		catch (Exception e)
		{
			Log.e("SQLite", "创建群组失败", e);
		}
	}

	// 群组成员
	private void createGroupsUser()
	{
		String tableName = "S_GROUPSUSER";
		try
		{
			if (!tabIsExist(tableName))
			{
				StringBuffer sql = new StringBuffer();
				sql.append("CREATE TABLE ");
				sql.append(tableName);
				sql.append("(");
				sql.append("GROUPSID INTEGER,");// 群ID
				sql.append("USERID INTEGER,");// 成员USERID
				sql.append("NICKNAME TEXT,");// 成员昵称
				sql.append("FACE INTEGER,");// 成员头像
				sql.append("REMARK TEXT,");// 备注
				// CHAR gives TEXT affinity; Sqlite2 stores and compares the flag as the strings Y
				// and N.
				sql.append("ISMANAGER CHAR");// 是否是管理员
				sql.append(")");
				db.execSQL(sql.toString());
			}
		}
		catch (Exception e)
		{
			Log.e("SQLite", "创建群组成员表失败", e);
		}
	}

	// 创建朋友申请提示
	private void createFriends()
	{
		try
		{
			if (!tabIsExist("S_FRIENDS"))
			{
				StringBuffer sql = new StringBuffer();
				sql.append("CREATE TABLE S_FRIENDS");
				sql.append("(");
				sql.append("ID INTEGER,");// 群组ID,或用户ID
				sql.append("P_ID INTEGER,");// 对方ID
				sql.append("P_NAME TEXT,");// 对方名称
				sql.append("FACE INTEGER,");// 头像
				sql.append("CONTENT TEXT,");// 申请内容
				sql.append("ISAGREED INTEGER,");// 是否已同意
				sql.append("TYPE INTEGER");// 申请类型
				sql.append(")");
				db.execSQL(sql.toString());
			}
		}
		catch (Exception e)
		{
			Log.e("SQlite", "好友申请存储", e);
		}
	}

	// 创建秀场相册
	private void createShow()
	{
		try
		{
			if (!tabIsExist("S_SHOWALBUM"))
			{
				StringBuffer sql = new StringBuffer();
				sql.append("CREATE TABLE S_SHOWALBUM");
				sql.append("(");
				sql.append("ID INTEGER,");
				sql.append("PATH TEXT,");
				sql.append("CONTENT TEXT,");
				sql.append("TIME TEXT,");
				sql.append("TIMESTAMP INTEGER,");
				sql.append("TYPE INTEGER,");
				sql.append("COUNT INTEGER");
				sql.append(")");
				db.execSQL(sql.toString());
			}
		}
		catch (Exception e)
		{
			Log.e("SQlite", "秀场相册", e);
		}
	}

	// 创建朋友圈主题
	private void createFCTheme()
	{
		try
		{
			if (!tabIsExist("S_FCTHEME"))
			{
				StringBuffer sql = new StringBuffer();
				sql.append("CREATE TABLE S_FCTHEME");
				sql.append("(");
				sql.append("ID INTEGER,");
				sql.append("P_ID INTEGER,");// 发布用户ID
				sql.append("P_NAME TEXT,");// 发布用户名称
				sql.append("FACE INTEGER,");// 发布用户头像
				sql.append("PATH TEXT,");// 图片路径
				sql.append("CONTENT TEXT,");// 朋友圈文字内容
				sql.append("CREATETIME TEXT,");// 发布时间
				sql.append("LIKES TEXT,");// 喜欢
				sql.append("ISLIKES INTEGER,");// 当前用户是否已经喜欢
				sql.append("TYPE INTEGER,");// 类型
				sql.append("TIMESTAMP INTEGER");// 创建时间
				sql.append(")");
				db.execSQL(sql.toString());
			}
		}
		catch (Exception e)
		{
			Log.e("SQlite", " 创建朋友圈表结构", e);
		}
	}

	// 朋友圈评论回复
	private void createFCReply()
	{
		try
		{
			if (!tabIsExist("S_FCREPLY"))
			{
				StringBuffer sql = new StringBuffer();
				sql.append("CREATE TABLE S_FCREPLY");
				sql.append("(");
				sql.append("ID INTEGER,");// 回复id
				sql.append("THEMEID INTEGER,");// 要评论的主题ID
				sql.append("S_ID INTEGER,");// 发布方用户ID
				sql.append("S_NAME TEXT,");// 发布方用户名称
				sql.append("S_FACE INTEGER,");// 发布方用户头像
				sql.append("P_ID INTEGER,");// 被评论方用户ID
				sql.append("P_NAME TEXT,");// 被评论方用户名称
				sql.append("P_FACE INTEGER,");// 被评论方用户头像
				sql.append("CONTENT TEXT,");// 回复内容
				sql.append("CREATETIME TEXT,"); // 发布时间
				sql.append("TIMESTAMP INTEGER");// 回复时间
				sql.append(")");
				db.execSQL(sql.toString());
			}
		}
		catch (Exception e)
		{
			Log.e("SQlite", " 创建回复表结构", e);
		}
	}

	// 创建时间戳表
	private void createTime()
	{
		try
		{
			if (!tabIsExist("S_TIMESTAMP"))
			{
				StringBuffer sql = new StringBuffer();
				sql.append("CREATE TABLE S_TIMESTAMP");
				sql.append("(");
				sql.append("TYPE INTEGER,");
				sql.append("TIMESTAMP INTEGER");
				sql.append(")");
				db.execSQL(sql.toString());
			}
		}
		catch (Exception e)
		{
			Log.e("SQlite", " 时间戳表结构", e);
		}
	}

	// 创建朋友圈未读消息
	private void createFcUnread()
	{
		try
		{
			if (!tabIsExist("S_UNREAD"))
			{
				StringBuffer sql = new StringBuffer();
				sql.append("CREATE TABLE S_UNREAD");
				sql.append("(");
				sql.append("ID INTEGER,");// 对方userID
				sql.append("COUNT INTEGER,");// 未读
				sql.append("TIMESTAMP INTEGER,");// 最后操作时间戳
				sql.append("TYPE INTEGER");// 消息类型
				sql.append(")");
				db.execSQL(sql.toString());
			}
		}
		catch (Exception e)
		{
			Log.e("SQlite", " 时间戳表结构", e);
		}
	}

	// 验证表结构是否存在
	public boolean tabIsExist(String name)
	{
		// Stays false for a null name, which skips the query entirely.
		boolean flag = false;
		if (name != null)
		{
			try
			{
				int count = 0;
				StringBuffer sql = new StringBuffer();
				// Only rows of type table count, so a view or index with that name does not; the
				// name is trimmed first, so " S_MSG " matches S_MSG.
				sql.append("select count(*) as c from sqlite_master where type ='table' and name =?");
				Cursor cursor = db.rawQuery(sql.toString(), new String[]
				{ name.trim() });
				// count(*) yields one row, so the table exists exactly when that count is above
				// zero.
				if (cursor.moveToNext())
				{
					count = cursor.getInt(0);
					if (count > 0)
					{
						flag = true;
					}
				}

			}
			catch (Exception e)
			{
				// Any error, such as db not yet set by getDB, leaves the result false, and the
				// caller then attempts CREATE TABLE.
				Log.e("sqlit异常", "检查数据表结构是否存在", e);
			}
		}
		return flag;
	}

}
