/*
 * Keeps a per-user local SQLite cache for a chat client: the logged-in user, the
 * recent-conversation list with unread counts, chat messages, contacts and contact groups, theme
 * replies, friend requests and per-type sync timestamps. Every method goes through the single DB
 * handle, which is opened from the constructors with an id handed to InitSQLite or supplied by the
 * caller. Write methods mostly check for an existing row first and then update or insert. Errors
 * are caught and logged, and the caller gets false, null, zero or an empty list instead. A few
 * methods close the handle when they finish: the single-message insertChatMsg and insertGroups.
 * After calling either, the instance cannot be used again.
 */
package com.belmenex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.belmenex.appliction.JpushApplication;
import com.belmenex.bean.AddressGroup;
import com.belmenex.bean.Friends;
import com.belmenex.bean.MsgBen;
import com.belmenex.bean.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * SQLite 本地工具类
 */
public class SQLiteUtil {

	/**
	 * The only state in the class; every query and write goes through this handle. closeBd closes
	 * it but leaves the reference set, so isNull afterwards still reports false.
	 */
	private SQLiteDatabase DB;

	/**
	 * Wraps a handle the caller already opened. The caller keeps ownership, except that methods
	 * which call closeBd will close it.
	 */
	public SQLiteUtil(SQLiteDatabase DB) {
		this.DB = DB;
	}

	/**
	 * 读取数据
	 * 
	 * @param context
	 */
	public SQLiteUtil(Context context) {
		// Reads the current user from the application object. If no user is set, the id stays 0
		// and InitSQLite is built with 0.
		JpushApplication ja = (JpushApplication) context.getApplicationContext();
		User user = ja.getUser_2();
		long id = 0;
		if (user != null) {
			id = user.getId();
		}
		SQLiteOpenHelper soh = new InitSQLite(context, id);
		// The same handle is used for every update, insert and delete in this class, not only for
		// reads.
		this.DB = soh.getReadableDatabase();
	}

	/**
	 * 读取数据
	 * 
	 * @param context
	 * @param id
	 */
	public SQLiteUtil(Context context, long id) {
		// Opens the database for an explicit id without consulting the application's current user.
		SQLiteOpenHelper soh = new InitSQLite(context, id);
		this.DB = soh.getReadableDatabase();
	}

	/********************************************************* 是否为空 **************************************************/

	public boolean isNull() {
		// Only checks that a handle was assigned, not whether it is still open.
		if (DB == null)
			return true;
		return false;
	}

	/********************************************************* 关闭SQLite **********************************************/
	public void closeBd() {
		if (DB != null)
			DB.close();
	}

	/********************************************************* 用户登陆信息 **************************************************/

	// 登陆信息本地缓存
	public boolean loginUser(User u) {
		// Upsert into S_USER keyed on ID: a select decides between update and insert. Returns
		// false only when an exception is thrown; an update that matches nothing still returns
		// true.
		boolean flag = true;
		Cursor c = null;
		try {
			String sql = "SELECT ID FROM S_USER WHERE ID=?";
			c = DB.rawQuery(sql, new String[] { u.getId() + "" });

			ContentValues cv = new ContentValues();
			cv.put("id", u.getId());
			cv.put("loginname", u.getLoginname());
			cv.put("nickname", u.getNickname());
			cv.put("password", u.getPassword());
			cv.put("phone", u.getPhone());
			cv.put("phone_confirm", u.getPhone_confirm());
			cv.put("email", u.getEmail());
			cv.put("email_confirm", u.getEmail_confirm());
			cv.put("face", u.getFace());
			cv.put("usertype", u.getUsertype());
			cv.put("areaid", u.getAreaid());
			cv.put("updatetime", u.getUpdatetime());
			cv.put("islogin", u.getIslogin());
			cv.put("sex", u.getSex());
			cv.put("content", u.getContent());
			// The login code comes from the static User.logincode, not from the passed user. It
			// must be set before this call or a stale value is stored.
			cv.put("logincode", User.logincode);

			// Example: for a user with id 42 and an existing row 42, every column is overwritten
			// via update; otherwise a new row is inserted with the same values.
			if (c.getCount() > 0) {
				String whereClause = "ID=?";
				String[] whereArgs = { u.getId() + "" };
				DB.update("s_user", cv, whereClause, whereArgs);
			} else {
				DB.insert("s_user", null, cv);
			}
		} catch (Exception e) {
			Log.e("登陆", "用户登陆本地缓存异常", e);
			flag = false;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return flag;
	}

	/**
	 * Rewrites only profile columns for the row with the user's ID. Password, islogin, usertype
	 * and logincode are left unchanged. Nothing happens if no row has that ID.
	 */
	public void updateUser(User u) {
		ContentValues cv = new ContentValues();
		cv.put("loginname", u.getLoginname());
		cv.put("nickname", u.getNickname());
		cv.put("phone", u.getPhone());
		cv.put("phone_confirm", u.getPhone_confirm());
		cv.put("email", u.getEmail());
		cv.put("email_confirm", u.getEmail_confirm());
		cv.put("face", u.getFace());
		cv.put("areaid", u.getAreaid());
		cv.put("updatetime", u.getUpdatetime());
		cv.put("content", u.getContent());
		cv.put("sex", u.getSex());

		String whereClause = "ID=?";
		String[] whereArgs = { u.getId() + "" };
		DB.update("S_USER", cv, whereClause, whereArgs);
	}

	// 获取用户信息
	public User loginUser() {
		User u = null;
		Cursor c = null;
		try {
			// The logged-in user is whichever S_USER row has ISLOGIN=1. Returns null when no such
			// row exists.
			String sql = "SELECT ID,LOGINNAME,PASSWORD,PHONE,SEX,CONTENT,EMAIL,FACE,USERTYPE,PHONE_CONFIRM,EMAIL_CONFIRM,ISLOGIN,AREAID,NICKNAME,UPDATETIME,LOGINCODE FROM S_USER WHERE ISLOGIN=1";
			c = DB.rawQuery(sql, null);
			// Only the first matching row is used, even if several rows have ISLOGIN=1.
			if (c.moveToFirst()) {
				u = new User();
				u.setId(c.getInt(c.getColumnIndex("ID")));
				u.setLoginname(c.getString(c.getColumnIndex("LOGINNAME")));
				u.setPassword(c.getString(c.getColumnIndex("PASSWORD")));
				u.setPhone(c.getString(c.getColumnIndex("PHONE")));
				u.setEmail(c.getString(c.getColumnIndex("EMAIL")));
				u.setFace(c.getInt(c.getColumnIndex("FACE")));
				u.setSex(c.getString(c.getColumnIndex("SEX")));
				u.setContent(c.getString(c.getColumnIndex("CONTENT")));
				u.setIslogin(c.getInt(c.getColumnIndex("ISLOGIN")));
				u.setEmail_confirm(c.getString(c.getColumnIndex("EMAIL_CONFIRM")));
				u.setPhone_confirm(c.getString(c.getColumnIndex("PHONE_CONFIRM")));
				u.setNickname(c.getString(c.getColumnIndex("NICKNAME")));
				u.setAreaid(c.getString(c.getColumnIndex("AREAID")));
				u.setUsertype(c.getInt(c.getColumnIndex("USERTYPE")));
				u.setUpdatetime(c.getLong(c.getColumnIndex("UPDATETIME")));
				// Side effect: the static login code is replaced with the stored one, so later
				// calls to loginUser(User) write this value back.
				User.logincode = c.getString(c.getColumnIndex("LOGINCODE"));
			}
		} catch (Exception e) {
			Log.d("登陆", "登陆信息", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return u;
	}

	// 注销用户登录信息
	public boolean annulmentUser(long id) {
		try {
			// Marks the user as logged out rather than deleting the row, so the account still
			// appears in getUsers. execSQL reports no row count, so this returns true even when no
			// row has that id.
			String sql = "UPDATE S_USER SET ISLOGIN=0 WHERE ID=" + id;
			DB.execSQL(sql);
			return true;
		} catch (Exception e) {
			Log.e("USER_DELETE", "注销用户", e);
		}
		return false;
	}

	// 用户登陆列表缓存
	public List<User> getUsers() {
		List<User> list = new ArrayList<User>();
		User u = null;
		Cursor c = null;
		// Most recently updated accounts come first. An empty list is returned on an empty table
		// or on error.
		String sql = "SELECT ID,LOGINNAME,NICKNAME,PASSWORD,PHONE,EMAIL,FACE,ISLOGIN,LOGINCODE FROM S_USER ORDER BY UPDATETIME DESC";
		try {
			c = DB.rawQuery(sql, null);
			while (c.moveToNext()) {
				u = new User();
				u.setId(c.getInt(c.getColumnIndex("ID")));
				u.setLoginname(c.getString(c.getColumnIndex("LOGINNAME")));
				u.setNickname(c.getString(c.getColumnIndex("NICKNAME")));
				u.setPassword(c.getString(c.getColumnIndex("PASSWORD")));
				u.setPhone(c.getString(c.getColumnIndex("PHONE")));
				u.setEmail(c.getString(c.getColumnIndex("EMAIL")));
				u.setFace(c.getInt(c.getColumnIndex("FACE")));
				u.setIslogin(c.getInt(c.getColumnIndex("ISLOGIN")));
				// 只有已登录的那一行是当前用户的登录码
				if (u.getIslogin() == 1)
					User.logincode = c.getString(c.getColumnIndex("LOGINCODE"));
				// Every row is added, logged in or not; the static login code is only touched by
				// the row with ISLOGIN=1.
				list.add(u);
			}
		} catch (Exception e) {
			Log.e("USER_LOGIN", "用户登陆列表", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	/********************************************************* 最新列表 ********************************************************/

	// 最新列表本地获取
	public List<MsgBen> getMsg() {
		List<MsgBen> list = new ArrayList<MsgBen>();
		Cursor c = null;
		try {
			// One row per conversation partner, newest TIMESTAMP first. COUNT is the
			// per-conversation unread number that updateMsg accumulates.
			String sql = "SELECT P_ID,P_NAME,TIME,MTYPE,CTYPE,P_FACE,CONTENT,DATETIME,TIMESTAMP,COUNT,BELONG FROM S_MSG ORDER BY TIMESTAMP DESC";
			c = DB.rawQuery(sql, null);

			while (c.moveToNext()) {
				MsgBen u = new MsgBen();
				u.count = c.getInt(c.getColumnIndex("COUNT"));
				u.mtype = c.getInt(c.getColumnIndex("MTYPE"));
				u.ctype = c.getInt(c.getColumnIndex("CTYPE"));
				u.time = c.getString(c.getColumnIndex("TIME"));
				u.name = c.getString(c.getColumnIndex("P_NAME"));
				u.p_id = c.getInt(c.getColumnIndex("P_ID"));
				u.content = c.getString(c.getColumnIndex("CONTENT"));
				u.face = c.getInt(c.getColumnIndex("P_FACE"));
				u.datetime = c.getLong(c.getColumnIndex("DATETIME"));
				u.timestamp = c.getLong(c.getColumnIndex("TIMESTAMP"));
				// BELONG carries the group id used to key group conversations (see getChatMsg).
				u.belongid = c.getLong(c.getColumnIndex("BELONG"));
				list.add(u);
			}
		} catch (Exception e) {
			Log.e("CHAMSG", "最新列表本地获取", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	// 更新聊天类型
	public boolean updateChatType(long pid, int type) {
		// Returns false when no S_MSG row has this P_ID or when the update throws.
		boolean flag = true;
		try {
			ContentValues cv = new ContentValues();
			cv.put("MTYPE", type);
			String whereClause = "P_ID=?";
			String[] whereArgs = { pid + "" };
			int count = DB.update("S_MSG", cv, whereClause, whereArgs);
			if (count <= 0) {
				flag = false;
			}
		} catch (Exception e) {
			Log.e("updateChatType", "更改类型 ", e);
			flag = false;
		}
		return flag;
	}

	public boolean isMsgExist(long pid) {
		boolean flag = true;
		Cursor c = null;
		try {
			// True when at least one S_MSG row exists for the partner id; false on none or on
			// error.
			String sql = "SELECT P_ID,COUNT FROM S_MSG WHERE P_ID=?";
			c = DB.rawQuery(sql, new String[] { pid + "" });
			if (c.getCount() > 0) {
				flag = true;
			} else {
				flag = false;
			}
		} catch (Exception e) {
			Log.e("isMsgExist", "最新列表是否存在数据", e);
			flag = false;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return flag;
	}

	// 更新最新列表
	public boolean updateMsg(MsgBen mb) {
		// Upsert of the recent-list entry for mb.p_id. The unread count is added to the stored
		// value, not replaced. Returns false on any exception, which is not logged.
		boolean flag = true;
		Cursor c = null;
		try {
			String sql = "SELECT P_ID,COUNT FROM S_MSG WHERE P_ID=?";
			c = DB.rawQuery(sql, new String[] { mb.p_id + "" });
			ContentValues cv = new ContentValues();
			cv.put("p_id", mb.p_id);
			cv.put("time", mb.time);
			cv.put("timestamp", mb.timestamp);
			cv.put("datetime", mb.datetime);
			cv.put("mtype", mb.mtype);
			cv.put("ctype", mb.ctype);
			cv.put("content", mb.content);
			cv.put("belong", mb.belongid);
			// The message fields are written on both paths; only the name, face and count handling
			// differs between update and insert.
			if (c.getCount() > 0) {
				while (c.moveToNext()) {
					// For mtype 0 the stored name and face are refreshed from the incoming
					// message. For other message types the existing name and face are kept.
					if (mb.mtype == 0) {
						cv.put("p_name", mb.name);
						cv.put("p_face", mb.face);
					}
					long count = c.getLong(c.getColumnIndex("COUNT"));
					// Example: stored COUNT 3 and mb.count 2 give COUNT 5. Passing mb.count 0
					// refreshes the entry without changing its unread number.
					cv.put("count", count + mb.count);

					String whereClause = "p_id=?";
					String[] whereArgs = { mb.p_id + "" };
					DB.update("S_MSG", cv, whereClause, whereArgs);
				}
			} else {
				// A new entry always takes name, face and count from the message, whatever the
				// mtype.
				cv.put("p_name", mb.name);
				cv.put("p_face", mb.face);
				cv.put("count", mb.count);
				DB.insert("S_MSG", null, cv);
			}
		} catch (Exception e) {
			flag = false;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return flag;
	}

	/**
	 * 最新消息页面的总条数
	 */
	public long msgCount() {
		// Sums COUNT over every conversation to give a total unread badge. Example: rows with 2, 0
		// and 5 give 7. An empty table or an error gives 0.
		long count = 0;
		Cursor c = null;
		String sql = "SELECT COUNT FROM S_MSG";
		try {
			c = DB.rawQuery(sql, null);
			while (c.moveToNext()) {
				long num = c.getLong(c.getColumnIndex("COUNT"));
				count += num;
			}
		} catch (Exception e) {
			Log.e("count", "消息条数", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return count;
	}

	// 更新最新列表的条数
	public boolean updateReadCount(long pid, int count, long timestmap) {
		// Unlike updateMsg, this sets COUNT to the given value rather than adding, e.g. 0 once a
		// conversation is read. DATETIME is set to the supplied time. Returns true only when a row
		// was changed.
		boolean flag = false;
		try {
			ContentValues cv = new ContentValues();
			cv.put("p_id", pid);
			cv.put("count", count);
			cv.put("datetime", timestmap);
			String whereClause = "p_id=?";
			String[] whereArgs = { pid + "" };
			int c = DB.update("S_MSG", cv, whereClause, whereArgs);
			if (c > 0)
				flag = true;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("updateReadCount", "更新最新消息条数：", e);
		}
		return flag;
	}

	// 更新对话头像
	public void updateFace_N(long id, long face) {
		// Changes the avatar of the recent-list entry for this partner; other S_MSG columns are
		// untouched.
		try {
			ContentValues cv = new ContentValues();
			cv.put("P_FACE", face);
			String whereClause = " P_ID=?";
			String[] whereArgs = { id + "" };
			DB.update("S_MSG", cv, whereClause, whereArgs);
		} catch (Exception e) {
			Log.d("updateface", "更新头像", e);
		}
	}

	// 更新对话信息
	public void updateInfo_N(long id, long face, String name) {
		// Refreshes both avatar and display name of the recent-list entry for this partner id.
		try {
			ContentValues cv = new ContentValues();
			cv.put("P_FACE", face);
			cv.put("P_NAME", name);
			String whereClause = " P_ID=?";
			String[] whereArgs = { id + "" };
			DB.update("S_MSG", cv, whereClause, whereArgs);
		} catch (Exception e) {
			Log.d("updateface", "更新头像", e);
		}
	}

	/********************************************************* 对话列表 ********************************************************/

	// 更新对话头像
	public void updateFace_C(long id, long face) {
		// In S_CHATMSG, only rows with DIR=1 are matched, and by S_ID; the name-and-avatar variant
		// below matches DIR=0 rows by P_ID instead. The two filters address different rows.
		try {
			ContentValues cv = new ContentValues();
			cv.put("FACE", face);
			String whereClause = "DIR=1 AND S_ID=?";
			String[] whereArgs = { id + "" };
			DB.update("S_CHATMSG", cv, whereClause, whereArgs);
		} catch (Exception e) {
			Log.d("updateface", "更新头像", e);
		}
	}

	// 更新对话信息
	public void updateInfo_C(long id, long face, String name) {
		// Rows with DIR=0 for partner id get the new avatar and name; rows with other DIR values
		// keep theirs.
		try {
			ContentValues cv = new ContentValues();
			cv.put("FACE", face);
			cv.put("P_NAME", name);
			String whereClause = "DIR=0 AND P_ID=?";
			String[] whereArgs = { id + "" };
			DB.update("S_CHATMSG", cv, whereClause, whereArgs);
		} catch (Exception e) {
			Log.d("updateface", "更新头像", e);
		}
	}

	// 删除最新列表
	public boolean deleteMsg(long pid) {
		// Returns true only when at least one entry was actually removed; deleting an absent
		// partner gives false.
		boolean flag = true;
		try {
			String whereClause = "P_ID=?";
			String[] whereArgs = { pid + "" };
			int count = DB.delete("S_MSG", whereClause, whereArgs);
			if (count <= 0) {
				flag = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("deleteMsg", "删除最新消息列表", e);
			flag = false;
		}
		return flag;
	}

	/********************************************************* 聊天本地存储 ********************************************************/

	// 对话模式查询
	public List<MsgBen> getChatMsg(long pid, long belongid, int mtype, long datetime) {
		// Loads up to 20 messages at or after datetime for one conversation. If there are none, it
		// falls back to the 20 messages before datetime via getChatMsgByDatetime.
		List<MsgBen> list = new ArrayList<MsgBen>();
		Cursor c = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT P_ID,S_ID,P_NAME,DIR,FACE,TIME,TIMESTAMP,MTYPE,CTYPE,CONTENT,BELONG,STATUS FROM S_CHATMSG WHERE ");
			long id = 0;
			// Group chats (mtype 1) are keyed by BELONG, the group id; every other mtype is keyed
			// by the partner's P_ID. The bound id is chosen to match.
			if (mtype == 1) { // 群组对话的时候 belong 为一组 ID
				sql.append(" BELONG=?");
				id = belongid;
			} else {
				sql.append(" P_ID=?");
				id = pid;
			}
			// TIME is the first sort key and TIMESTAMP breaks ties. LIMIT 20 OFFSET 0 always
			// returns the newest page.
			sql.append(" AND MTYPE=? AND TIMESTAMP>=? ORDER BY TIME DESC, TIMESTAMP DESC LIMIT 20 OFFSET 0");
			// The argument order must match the placeholders: conversation id, then mtype, then
			// the lower time bound.
			String wherearg[] = { id + "", mtype + "", datetime + "" };// 查询最新的二十条数据

			c = DB.rawQuery(sql.toString(), wherearg);
			if (c.getCount() > 0) {
				while (c.moveToNext()) {
					MsgBen u = new MsgBen();
					u.timestamp = c.getLong(c.getColumnIndex("TIMESTAMP"));// 时间戳
					u.time = c.getString(c.getColumnIndex("TIME"));
					u.dir = c.getInt(c.getColumnIndex("DIR"));
					u.p_id = c.getInt(c.getColumnIndex("P_ID"));
					u.s_id = c.getInt(c.getColumnIndex("S_ID"));
					u.name = c.getString(c.getColumnIndex("P_NAME"));
					u.mtype = c.getInt(c.getColumnIndex("MTYPE"));
					u.face = c.getInt(c.getColumnIndex("FACE"));
					u.content = c.getString(c.getColumnIndex("CONTENT"));
					u.ctype = c.getInt(c.getColumnIndex("CTYPE"));
					u.status = c.getInt(c.getColumnIndex("STATUS"));
					u.belongid = c.getLong(c.getColumnIndex("BELONG"));
					list.add(u);
				}
				Collections.sort(list, new Comparator<MsgBen>() { // 由小到大
							public int compare(MsgBen arg0, MsgBen arg1) {
								long d0 = arg0.datetime;
								long d1 = arg1.datetime;
								return (d0 > d1 ? 1 : -1);
							}
						});
			} else {
				// Example: datetime 1000 with stored timestamps 900 and 950 only. The >= query is
				// empty, so the fallback returns those two older rows instead of an empty screen.
				list = getChatMsgByDatetime(pid, belongid, mtype, datetime);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("ChatMsg", "对话模式查询", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	/**
	 * Debug helper that writes every chat row's status, timestamp and content to the log. It
	 * returns nothing and swallows any error.
	 */
	public void getAll() {
		try {
			String sql = "SELECT TIMESTAMP,CONTENT,STATUS FROM S_CHATMSG";
			Cursor c = DB.rawQuery(sql.toString(), null);
			while (c.moveToNext()) {
				long timestamp = c.getLong(c.getColumnIndex("TIMESTAMP"));// 时间戳
				long status = c.getInt(c.getColumnIndex("STATUS"));
				String content = c.getString(c.getColumnIndex("CONTENT"));
                Log.d("xxxxxxxxxxxxxx",status + "==========================" + timestamp + "--------" + content);
			}
		} catch (Exception e) {
		}
	}

	// 下拉获取数据
	public List<MsgBen> getChatMsgByDatetime(long pid, long belongid, int mtype, long datetime) {
		// Pull-to-load-older query: the strict TIMESTAMP < datetime excludes the boundary row.
		// Example: with the oldest shown message at 5000, passing 5000 returns up to 20 rows below
		// 5000 without repeating it.
		List<MsgBen> list = new ArrayList<MsgBen>();
		Cursor c = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT P_ID,S_ID,P_NAME,DIR,FACE,TIME,TIMESTAMP,MTYPE,CTYPE,CONTENT,BELONG,STATUS FROM S_CHATMSG  WHERE");
			long id = 0;
			// Same keying rule as getChatMsg: BELONG for mtype 1, P_ID otherwise.
			if (mtype == 1) { // 群组对话的时候 belong 为一组 ID
				sql.append(" BELONG=?");
				id = belongid;
			} else {
				sql.append(" P_ID=?");
				id = pid;
			}

			sql.append(" AND MTYPE=?  AND TIMESTAMP<?  ORDER BY TIME DESC, TIMESTAMP DESC LIMIT 20 OFFSET 0");
			String where[] = { id + "", mtype + "", datetime + "" };// 查询此时间戳之前的二十条数据

			c = DB.rawQuery(sql.toString(), where);
			while (c.moveToNext()) {
				MsgBen u = new MsgBen();
				u.timestamp = c.getLong(c.getColumnIndex("TIMESTAMP"));// 时间戳
				u.time = c.getString(c.getColumnIndex("TIME"));
				u.dir = c.getInt(c.getColumnIndex("DIR"));
				u.p_id = c.getInt(c.getColumnIndex("P_ID"));
				u.s_id = c.getInt(c.getColumnIndex("S_ID"));
				u.name = c.getString(c.getColumnIndex("P_NAME"));
				u.mtype = c.getInt(c.getColumnIndex("MTYPE"));
				u.face = c.getInt(c.getColumnIndex("FACE"));
				u.content = c.getString(c.getColumnIndex("CONTENT"));
				u.ctype = c.getInt(c.getColumnIndex("CTYPE"));
				u.status = c.getInt(c.getColumnIndex("STATUS"));
				u.belongid = c.getLong(c.getColumnIndex("BELONG"));
				list.add(u);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("ChatMsg", "下拉获取历史数据 ", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		Collections.sort(list, new Comparator<MsgBen>() { // 由小到大
					public int compare(MsgBen arg0, MsgBen arg1) {
						long d0 = arg0.datetime;
						long d1 = arg1.datetime;
						return (d0 > d1 ? 1 : -1);
					}
				});
		return list;
	}

	// 本地存储，并同步到最新列表后关闭数据库
	public boolean insertChatMsg(MsgBen chat) {
		// Inserts one message, then always mirrors it into the recent list and closes the
		// database, even if the insert failed. This instance must not be used after the call.
		boolean flag = false;
		try {
			ContentValues cv = new ContentValues();
			cv.put("P_ID", chat.p_id);
			cv.put("S_ID", chat.s_id);// 对话者Id
			cv.put("P_NAME", chat.name);
			cv.put("DIR", chat.dir); // 消息方向
			cv.put("TIME", chat.time);
			cv.put("FACE", chat.face);
			cv.put("TIMESTAMP", chat.timestamp);
			cv.put("CONTENT", chat.content);
			cv.put("MTYPE", chat.mtype);
			cv.put("CTYPE", chat.ctype);
			cv.put("STATUS", chat.status);
			cv.put("BELONG", chat.belongid);

			// SQLiteDatabase.insert returns -1 when the row cannot be inserted, so a failed insert
			// yields false rather than an exception.
			long rowid = DB.insert("S_CHATMSG", null, cv);
			Log.d("对话模式-本地存储", cv.toString() + "对话模式-本地存储  " + rowid);
			if (rowid > 0) {
				flag = true;
			} else {
				flag = false;
			}
		} catch (Exception e) {
			Log.e("ChatMsg", "本地存储 ", e);
		} finally {
			// Runs before closeBd because updateMsg needs the open handle. The recent-list entry
			// is therefore updated even when the chat row was not stored.
			updateMsg(chat);
			closeBd();
		}
		return flag;
	}

	// 批量本地存储
	public boolean insertChatMsg(List<MsgBen> chats) {
		// Inserts all messages in one transaction with one compiled statement. Unlike the
		// single-message version, it neither updates S_MSG nor closes the database.
		DB.beginTransaction();
		try {
			String sql = "INSERT INTO S_CHATMSG(P_ID,P_NAME,DIR,TIME,FACE,TIMESTAMP,CONTENT,MTYPE,CTYPE,BELONG,STATUS,S_ID) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)";
			SQLiteStatement stat = DB.compileStatement(sql);
			for (MsgBen mb : chats) {
				stat.bindLong(1, mb.p_id);
				// SQLiteStatement.bindString throws on a null value, so a message with null name,
				// time or content aborts the whole batch.
				stat.bindString(2, mb.name);
				stat.bindLong(3, mb.dir);
				stat.bindString(4, mb.time);
				stat.bindLong(5, mb.face);
				stat.bindLong(6, mb.timestamp);
				stat.bindString(7, mb.content);
				stat.bindLong(8, mb.mtype);
				stat.bindLong(9, mb.ctype);
				stat.bindLong(10, mb.belongid);
				stat.bindLong(11, mb.status);
				stat.bindLong(12, mb.s_id);
				stat.executeInsert();
			}
			// Reached only when every row was inserted. If any insert throws, endTransaction rolls
			// back the rows already written and the method returns false.
			DB.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			Log.e("ChatMsg", "本地存储 ", e);
		} finally {
			// Runs on both paths: it commits when marked successful and rolls back otherwise. An
			// empty list commits nothing and returns true.
			DB.endTransaction();
		}
		return false;
	}

	// 获取对话中的所有图片
	public List<String> getImagesFromChat(long pid, long belongid, int mtype) {
		// Returns CONTENT of the conversation's rows whose CTYPE is 2, oldest TIME first. Group
		// and single chats are keyed the same way as in getChatMsg.
		List<String> im = new ArrayList<String>();
		Cursor c = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT CONTENT FROM S_CHATMSG WHERE CTYPE=? AND  MTYPE=? AND");
			long id = 0;
			if (mtype == 1) { // 群组对话的时候 belong 为一组 ID
				sql.append(" BELONG=?");
				id = belongid;
			} else {
				sql.append(" P_ID=?");
				id = pid;

			}
			sql.append("  ORDER BY TIME ");
			// The order is CTYPE, then MTYPE, then the conversation id, matching the placeholders
			// as appended; here the id placeholder comes last.
			String wherearg[] = { "2", mtype + "", id + "" };
			c = DB.rawQuery(sql.toString(), wherearg);

			while (c.moveToNext()) {
				String con = c.getString(c.getColumnIndex("CONTENT"));
				im.add(con);
			}
		} catch (Exception e) {
			Log.e("ChatMsg", "本地存储 ", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return im;
	}

	// 本地存储
	public boolean updateChatMsg(MsgBen chat) {
		// Upsert keyed only on TIMESTAMP, across all conversations. A message whose timestamp
		// already exists overwrites that row; otherwise a new row is inserted.
		boolean flag = true;
		Cursor c = null;
		try {
			String sql = "SELECT TIMESTAMP FROM S_CHATMSG WHERE TIMESTAMP=?";
			c = DB.rawQuery(sql, new String[] { chat.timestamp + "" });

			ContentValues cv = new ContentValues();
			cv.put("P_ID", chat.p_id);
			cv.put("S_ID", chat.s_id);// 对话者Id
			cv.put("P_NAME", chat.name);
			cv.put("DIR", chat.dir); // 消息方向
			cv.put("TIME", chat.time);
			cv.put("BELONG", chat.belongid);
			cv.put("FACE", chat.face);
			cv.put("TIMESTAMP", chat.timestamp);
			cv.put("CONTENT", chat.content);
			cv.put("MTYPE", chat.mtype);
			cv.put("CTYPE", chat.ctype);
			cv.put("STATUS", chat.status);
			if (c.getCount() > 0) {
				// Each pass issues the same update on every row with this timestamp, so the
				// outcome matches a single update.
				while (c.moveToNext()) {
					String whereClause = "TIMESTAMP=?";
					String[] whereArgs = { chat.timestamp + "" };
					DB.update("S_CHATMSG", cv, whereClause, whereArgs);
				}
			} else {
				DB.insert("S_CHATMSG", null, cv);
			}
		} catch (Exception e) {
			Log.e("ChatMsg", "本地存储 ", e);
			flag = false;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return flag;
	}

	// 本地存储 2
	public boolean insertChatMsg_2(MsgBen chat) {
		// Plain insert with no recent-list update and no close, for callers that keep using the
		// handle. Reports true whenever insert returns without throwing.
		boolean flag = false;
		try {
			ContentValues cv = new ContentValues();
			cv.put("P_ID", chat.p_id);
			cv.put("S_ID", chat.s_id);// 对话者Id
			cv.put("P_NAME", chat.name);
			cv.put("FACE", chat.face);
			cv.put("DIR", chat.dir); // 消息方向
			cv.put("TIME", chat.time);
			cv.put("TIMESTAMP", chat.timestamp);
			cv.put("CONTENT", chat.content);
			cv.put("MTYPE", chat.mtype);
			cv.put("CTYPE", chat.ctype);
			cv.put("STATUS", chat.status);
			cv.put("BELONG", chat.belongid);

			DB.insert("S_CHATMSG", null, cv);
			flag = true;
		} catch (Exception e) {
			Log.e("ChatMsg", "本地存储 ", e);
			flag = false;
		}
		return flag;
	}

	// 更新时间戳和状态
	public void updateChatByTimstamp(long ct, long timstamp, int status) {
		// Re-keys a message from a temporary time ct to the final timstamp and sets its status.
		// Example: ct 100 and timstamp 250 delete any row already at 250, then turn the row at 100
		// into 250.
		try {
			// 拉取可能已先存了服务器的这条 (同一时间戳): 留本地这行
			if (ct != timstamp) {
				// The delete has to come first; done after the update it would also remove the
				// re-keyed row. When both values are equal it is skipped, so the row being updated
				// is not deleted.
				DB.delete("S_CHATMSG", "TIMESTAMP=?", new String[] { "" + timstamp });
			}
			ContentValues cv = new ContentValues();
			cv.put("TIMESTAMP", timstamp);
			cv.put("STATUS", status);// 更新状态

			String whereClause = "TIMESTAMP=?";
			String[] whereArgs = { "" + ct };
			DB.update("S_CHATMSG", cv, whereClause, whereArgs);

		} catch (Exception e) {
			Log.e("update", "更新", e);
		}
	}

	// 重新发送时的时间戳及状态修改
	public void resendByTimstamp(long timstamp, long newtime, String time, int status) {
		// Moves a message to a new timestamp and display time on resend. It then sorts by its new
		// TIME in chat queries and can later be re-keyed again by updateChatByTimstamp.
		try {
			ContentValues cv = new ContentValues();
			cv.put("TIMESTAMP", newtime);// 修改时间戳
			cv.put("TIME", time);// 修改时间
			cv.put("STATUS", status);// 修改状态

			String whereClause = "TIMESTAMP=?";
			String[] whereArgs = { "" + timstamp };
			DB.update("S_CHATMSG", cv, whereClause, whereArgs);

		} catch (Exception e) {
			Log.e("delete", "删除", e);
		}
	}

	/********************************************************* 通讯录分组 ********************************************************/

	/**
	 * 通讯录分组 插入数据
	 */
	public boolean insertGroups(List<AddressGroup> agl) {
		// Replaces the whole group table inside one transaction: delete all, then insert each
		// group. A failure rolls back to the previous groups and returns false.
		DB.beginTransaction();
		try {
			DB.delete("S_GROUP", null, null);
			String sql = "INSERT INTO S_GROUP(ID,NAME,DIR) values(?,?,?)";
			SQLiteStatement stat = DB.compileStatement(sql);
			for (AddressGroup ag : agl) {
				stat.bindLong(1, ag.getGroupid());
				stat.bindString(2, ag.getGroupname());
				stat.bindLong(3, ag.getDir());
				stat.executeInsert();
			}
			DB.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			Log.e("Address", "添加分组异常", e);
		} finally {
			// The transaction must end before closeBd; this method closes the handle on success
			// and failure alike, so the instance is unusable afterwards.
			DB.endTransaction();
			closeBd();
		}
		return false;
	}

	/********************************************************* 通讯录 ********************************************************/

	/**
	 * 通讯录 插入数据
	 */
	public boolean insertAddress(List<AddressGroup> aglist) {
		// Same replace-all pattern for contacts, but the handle stays open. A null name, remark or
		// content makes bindString throw and rolls back to the old list.
		DB.beginTransaction();
		try {
			DB.delete("S_ADDRESS", null, null);
			String sql = "INSERT INTO S_ADDRESS(P_ID,P_NAME,REMARK,FACE,GROUPID,CONTENT) values(?,?,?,?,?,?)";
			SQLiteStatement stat = DB.compileStatement(sql);
			for (AddressGroup ag : aglist) {
				stat.bindLong(1, ag.getP_id());
				stat.bindString(2, ag.getP_name());
				stat.bindString(3, ag.getRemark());
				stat.bindLong(4, ag.getFace());
				stat.bindLong(5, ag.getGroupid());
				stat.bindString(6, ag.getContent());
				stat.executeInsert();
			}

			DB.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("AddressBook", "添加通讯录异常", e);
		} finally {
			DB.endTransaction();
		}
		return false;
	}

	public boolean updateAaddressBookById(long id, long groupid) {
		// Moves the contact with this user id to another group; false when no contact row matched
		// or on error.
		boolean flag = true;
		try {
			ContentValues cv = new ContentValues();
			cv.put("GROUPID", groupid);
			String whereClause = "P_ID=?";
			String[] whereArgs = { id + "" };
			int count = DB.update("S_ADDRESS", cv, whereClause, whereArgs);
			if (count <= 0) {
				flag = false;
			}
		} catch (Exception e) {
			Log.e("AddressBook", "更新通讯录分组 ", e);
			flag = false;
		}
		return flag;
	}

	public void deleteAddressBookById(long id) {
		// Removes the contact row for this user id; absence of the row or an error changes nothing
		// and reports nothing.
		try {
			String whereClause = "P_ID=?";
			String[] whereArgs = { id + "" };
			DB.delete("S_ADDRESS", whereClause, whereArgs);
		} catch (Exception e) {
			Log.e("deleteAddressBookById", "删除通讯录好友 ", e);
		}
	}

	public boolean updateABRemarkById(long id, String remark) {
		// Sets the remark shown for a contact; false when the id is not in S_ADDRESS.
		boolean flag = true;
		try {
			ContentValues cv = new ContentValues();
			cv.put("REMARK", remark);
			String whereClause = "P_ID=?";
			String[] whereArgs = { id + "" };
			int count = DB.update("S_ADDRESS", cv, whereClause, whereArgs);
			if (count <= 0) {
				flag = false;
			}
		} catch (Exception e) {
			Log.e("AddressBook", "更新通讯录备注 ", e);
			flag = false;
		}
		return flag;
	}

	// 根据用户ID判断是否是好友
	public AddressGroup isFriends(long pid) {
		// Returns the contact when this user id is in the local address book, else null. With
		// several matching rows, the last one read wins.
		Cursor c = null;
		AddressGroup ag = null;
		String sql = "SELECT P_ID,P_NAME,FACE,CONTENT,REMARK,GROUPID FROM S_ADDRESS WHERE P_ID=?";
		String[] where = { pid + "" };
		try {
			c = DB.rawQuery(sql, where);
			while (c.moveToNext()) {
				ag = new AddressGroup();
				ag.setP_id(c.getLong(c.getColumnIndex("P_ID")));
				ag.setFace(c.getLong(c.getColumnIndex("FACE")));
				ag.setGroupid(c.getLong(c.getColumnIndex("GROUPID")));
				ag.setP_name(c.getString(c.getColumnIndex("P_NAME")));
				ag.setContent(c.getString(c.getColumnIndex("CONTENT")));
				ag.setRemark(c.getString(c.getColumnIndex("REMARK")));
			}
		} catch (Exception e) {
			Log.e("Address", "根据用户ID判断是否是好友", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return ag;
	}

	// 查询分组
	public List<AddressGroup> getGroups() {
		// Groups come back ordered by DIR ascending. Null signals an error, while an empty list
		// means the table has no groups.
		List<AddressGroup> list = new ArrayList<AddressGroup>();
		Cursor c = null;
		String sql = "SELECT ID,NAME,DIR FROM S_GROUP ORDER BY DIR ASC";
		try {
			c = DB.rawQuery(sql, null);
			while (c.moveToNext()) {
				AddressGroup ag = new AddressGroup();
				ag.setGroupid(c.getLong(c.getColumnIndex("ID")));
				ag.setGroupname(c.getString(c.getColumnIndex("NAME")));
				ag.setDir(c.getInt(c.getColumnIndex("DIR")));
				list.add(ag);
			}
		} catch (Exception e) {
			Log.e("Address", "通讯录分组", e);
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	// 查询数据
	public List<AddressGroup> getAddress() {
		// All contacts in storage order; null on error, empty list when the table is empty.
		List<AddressGroup> list = new ArrayList<AddressGroup>();
		Cursor c = null;
		String sql = "SELECT P_ID,P_NAME,FACE,CONTENT,REMARK,GROUPID FROM S_ADDRESS";
		try {
			c = DB.rawQuery(sql, null);
			while (c.moveToNext()) {
				AddressGroup ag = new AddressGroup();
				ag.setP_id(c.getLong(c.getColumnIndex("P_ID")));
				ag.setFace(c.getLong(c.getColumnIndex("FACE")));
				ag.setGroupid(c.getLong(c.getColumnIndex("GROUPID")));
				ag.setP_name(c.getString(c.getColumnIndex("P_NAME")));
				ag.setContent(c.getString(c.getColumnIndex("CONTENT")));
				ag.setRemark(c.getString(c.getColumnIndex("REMARK")));
				list.add(ag);
			}
		} catch (Exception e) {
			Log.e("Address", "获取通讯录异常", e);
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	// 更新通讯录昵称与内容
	public void updateInfo_AB(long id, String name, String content) {
		// Updates name and content but leaves the avatar and group unchanged.
		try {
			ContentValues cv = new ContentValues();
			cv.put("P_NAME", name);
			cv.put("CONTENT", content);
			String whereClause = "P_ID=?";
			String[] whereArgs = { id + "" };
			DB.update("S_ADDRESS", cv, whereClause, whereArgs);
		} catch (Exception e) {
			Log.d("updateFace_FC", "更新通讯录用户信息", e);
		}
	}

	// 更新通讯录头像
	public void updateFace_AB(long id, long face) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("FACE", face);
			String whereClause = "P_ID=?";
			String[] whereArgs = { id + "" };
			DB.update("S_ADDRESS", cv, whereClause, whereArgs);
		} catch (Exception e) {
			Log.d("updateFace_FC", "更新头像", e);
		}
	}

	// 更新通讯录信息
	public void updateInfo_AB(long id, long face, String name, String content) {
		// The content is written only when non-empty, so an empty string keeps the stored text. A
		// null content throws before the update, and the error is only logged.
		try {
			ContentValues cv = new ContentValues();
			cv.put("FACE", face);
			cv.put("P_NAME", name);
			if (content.length() > 0)
				cv.put("CONTENT", content);
			String whereClause = "P_ID=?";
			String[] whereArgs = { id + "" };
			DB.update("S_ADDRESS", cv, whereClause, whereArgs);
		} catch (Exception e) {
			Log.d("updateInfo_AB", "更新头像", e);
		}
	}

	/********************************************************* 主题列表 ********************************************************/

	// 更新主题头像
	public void updateFace_FC(long id, long face) {
		// Sets the avatar on every theme row posted by this user id.
		try {
			ContentValues cv = new ContentValues();
			cv.put("FACE", face);
			String whereClause = "P_ID=?";
			String[] whereArgs = { id + "" };
			DB.update("S_FCTHEME", cv, whereClause, whereArgs);
		} catch (Exception e) {
			Log.d("updateFace_FC", "更新头像", e);
		}
	}

	// 更新主题信息
	public void updateInfo_FC(long id, long face, String name) {
		// Updates avatar and name on every theme row by this user id.
		try {
			ContentValues cv = new ContentValues();
			cv.put("FACE", face);
			cv.put("P_NAME", name);
			String whereClause = "P_ID=?";
			String[] whereArgs = { id + "" };
			DB.update("S_FCTHEME", cv, whereClause, whereArgs);
		} catch (Exception e) {
			Log.d("updateInfo_FC", "更新头像", e);
		}
	}

	/********************************************************* 跟贴主题 ********************************************************/

	// 更新回复信息
	public void updateInfo_FCR(long id, long face, String name) {
		// A user can appear in a reply under either the P_ columns or the S_ columns, so both are
		// rewritten, matched by P_ID and S_ID respectively. The two updates are not in one
		// transaction.
		try {
			ContentValues cv = new ContentValues();

			cv.put("P_FACE", face);
			cv.put("P_NAME", name);
			String whereClause = "P_ID=?";
			String[] whereArgs = { id + "" };
			DB.update("S_FCREPLY", cv, whereClause, whereArgs);

			ContentValues cv2 = new ContentValues();
			cv2.put("S_FACE", face);
			cv2.put("S_NAME", name);
			String whereClause2 = "S_ID=?";
			String[] whereArgs2 = { id + "" };
			DB.update("S_FCREPLY", cv2, whereClause2, whereArgs2);
		} catch (Exception e) {
			Log.d("updateInfo_FCR", "更新昵称", e);
		}
	}

	// 更新回复头像
	public void updateFace_R(long id, long face) {
		// Same two-role update as updateInfo_FCR, but for the avatar only.
		try {
			ContentValues cv = new ContentValues();

			cv.put("P_FACE", face);
			String whereClause = "P_ID=?";
			String[] whereArgs = { id + "" };
			DB.update("S_FCREPLY", cv, whereClause, whereArgs);

			ContentValues cv2 = new ContentValues();
			cv2.put("S_FACE", face);
			String whereClause2 = "S_ID=?";
			String[] whereArgs2 = { id + "" };
			DB.update("S_FCREPLY", cv2, whereClause2, whereArgs2);
		} catch (Exception e) {
			Log.d("updateFace_FC", "更新头像", e);
		}
	}

	/********************************************************* 通讯录申请 ********************************************************/

	// 好友以及申请本地存储
	public boolean insertFriends(Friends fr) {
		// Upsert keyed on ID and TYPE together, so the same ID under two types is stored as two
		// rows. On update the ID itself is not rewritten.
		boolean flag = true;
		Cursor c = null;
		try {
			String sql = "SELECT ID FROM S_FRIENDS WHERE ID=? AND TYPE=?";
			c = DB.rawQuery(sql, new String[] { fr.getId() + "", fr.getType() + "" });

			if (c.getCount() > 0) {
				ContentValues cv = new ContentValues();
				cv.put("P_ID", fr.getP_id());
				cv.put("P_NAME", fr.getP_name());
				cv.put("FACE", fr.getFace());
				cv.put("CONTENT", fr.getContent());
				cv.put("TYPE", fr.getType());
				cv.put("ISAGREED", fr.getIsagrees());
				String whereClause = "ID=? AND TYPE=? ";
				String[] whereArgs = { fr.getId() + "", fr.getType() + "" };
				DB.update("S_FRIENDS", cv, whereClause, whereArgs);
			} else {
				ContentValues cv = new ContentValues();
				cv.put("ID", fr.getId());
				cv.put("P_ID", fr.getP_id());
				cv.put("P_NAME", fr.getP_name());
				cv.put("FACE", fr.getFace());
				cv.put("CONTENT", fr.getContent());
				cv.put("TYPE", fr.getType());
				cv.put("ISAGREED", fr.getIsagrees());
				DB.insert("S_FRIENDS", null, cv);
			}
		} catch (Exception e) {
			Log.e("Friends", "好友申请异常", e);
			flag = false;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return flag;
	}

	// 更新好友申请中的头像与昵称
	public void updateInfo_AF(long id, long face, String name) {
		// Only rows with TYPE 9 for this P_ID are refreshed; rows of other types keep their name
		// and avatar.
		try {
			ContentValues cv = new ContentValues();
			cv.put("FACE", face);
			cv.put("P_NAME", name);
			String whereClause = "TYPE=9 AND P_ID=?";
			String[] whereArgs = { id + "" };
			DB.update("S_FRIENDS", cv, whereClause, whereArgs);
		} catch (Exception e) {
			Log.d("updateInfo_AF", "更新头像", e);
		}
	}

	/********************************************************* 群组成员 ********************************************************/

	// 更新群组头像
	public void updateFace_G(long id, long face) {
		// Matches by USERID alone, so the avatar changes in every group this user belongs to.
		try {
			ContentValues cv = new ContentValues();
			cv.put("FACE", face);
			String whereClause = "USERID=?";
			String[] whereArgs = { id + "" };
			DB.update("S_GROUPSUSER", cv, whereClause, whereArgs);
		} catch (Exception e) {
			Log.d("updateInfo_G", "更新头像", e);
		}
	}

	// 更新群组信息
	public void updateInfo_G(long id, long face, String name) {
		// Updates avatar and NICKNAME for this user in all of their group memberships.
		try {
			ContentValues cv = new ContentValues();
			cv.put("FACE", face);
			cv.put("NICKNAME", name);
			String whereClause = "USERID=?";
			String[] whereArgs = { id + "" };
			DB.update("S_GROUPSUSER", cv, whereClause, whereArgs);
		} catch (Exception e) {
			Log.d("updateInfo_G", "更新头像", e);
		}
	}

	/**
	 * 更改状态 同意：1
	 * 
	 * @param pid
	 * @param type
	 * @return
	 */
	public boolean updateIsaggree(long pid, int type) {
		// Always writes ISAGREED 1, whatever the previous value; false when no row has this ID and
		// TYPE.
		boolean flag = true;
		try {
			ContentValues cv = new ContentValues();
			cv.put("ISAGREED", 1);
			String whereClause = "ID=? AND TYPE=?";
			String[] whereArgs = { pid + "", type + "" };
			int count = DB.update("S_FRIENDS", cv, whereClause, whereArgs);
			if (count <= 0) {
				flag = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
		}
		return flag;
	}

	/**
	 * 删除申请，pid 为 0 时删除该类型的全部数据
	 * 
	 * @param pid
	 * @param type
	 * @return
	 */
	public boolean deleteFriends(long pid, int type) {
		// Example: deleteFriends(0, 3) clears every row of type 3, while deleteFriends(17, 3)
		// removes only ID 17 of that type. Returns true only when something was deleted.
		boolean flag = false;
		try {
			int count = 0;
			if (pid == 0) {
				String whereClause = "TYPE=?";
				String[] whereArgs = { type + "" };
				count = DB.delete("S_FRIENDS", whereClause, whereArgs);
			} else {
				String whereClause = "ID=? AND TYPE=?";
				String[] whereArgs = { pid + "", type + "" };
				count = DB.delete("S_FRIENDS", whereClause, whereArgs);
			}

			if (count > 0) {
				flag = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * 查询好友或者群组
	 * 
	 * @return
	 */
	public List<Friends> getFriends(int type) {
		// All rows of the given type; null on error, an empty list when none exist.
		List<Friends> list = new ArrayList<Friends>();
		Cursor c = null;
		try {
			String sql = "SELECT ID,P_ID,P_NAME,FACE,CONTENT,ISAGREED,TYPE FROM S_FRIENDS WHERE TYPE=?";
			String wherearg[] = { type + "" };
			c = DB.rawQuery(sql, wherearg);
			while (c.moveToNext()) {
				Friends ag = new Friends();
				// ID 是请求的时间戳(毫秒), 要按 long 读
				ag.setId(c.getLong(c.getColumnIndex("ID")));
				ag.setP_id(c.getInt(c.getColumnIndex("P_ID")));
				ag.setP_name(c.getString(c.getColumnIndex("P_NAME")));
				ag.setFace(c.getInt(c.getColumnIndex("FACE")));
				ag.setContent(c.getString(c.getColumnIndex("CONTENT")));
				ag.setIsagrees(c.getInt(c.getColumnIndex("ISAGREED")));
				ag.setType(c.getInt(c.getColumnIndex("TYPE")));
				list.add(ag);
			}
		} catch (Exception e) {
			Log.e("Address", "获取好友申请", e);
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	/********************************************************* 同步时间戳 ********************************************************/

	/**
	 * 修改时间
	 * 
	 * @param type
	 * @param datetime
	 */
	public void UpadteTime(int type, long datetime) {
		// Stores the last sync time per TYPE, one row per type: update when present, insert
		// otherwise. Errors are logged and otherwise ignored.
		Cursor c = null;
		try {
			String sql = "SELECT TYPE FROM S_TIMESTAMP WHERE TYPE=?";
			c = DB.rawQuery(sql, new String[] { type + "" });
			if (c.getCount() > 0) {
				ContentValues cv = new ContentValues();
				cv.put("TIMESTAMP", datetime);
				String whereClause = "TYPE=?";
				String[] whereArgs = { type + "" };
				DB.update("S_TIMESTAMP", cv, whereClause, whereArgs);
			} else {
				ContentValues cv = new ContentValues();
				cv.put("TYPE", type);
				cv.put("TIMESTAMP", datetime);
				DB.insert("S_TIMESTAMP", null, cv);
			}
		} catch (Exception e) {
			Log.e("SQLite", "时间戳", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * 获取指定表的上次读取时间
	 * 
	 * @param type
	 * @return
	 */
	public Long getTime(int type) {
		// Returns 0 when no time is stored for the type or on error, so callers get a zero start
		// time rather than null. With several rows, the last one read wins.
		long datetime = 0;
		Cursor c = null;
		try {
			String sql = "SELECT TIMESTAMP FROM S_TIMESTAMP WHERE TYPE=?";
			String[] where_arg = { type + "" };
			c = DB.rawQuery(sql, where_arg);
			while (c.moveToNext()) {
				datetime = c.getLong(c.getColumnIndex("TIMESTAMP"));
			}
		} catch (Exception e) {
			Log.e("SQLite-TIMESTAMP", "获取时间戳", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return datetime;
	}

	/********************************************************* 删除主题或者回复 ********************************************************/

	public void deleteThemeById(long themeid) {
		// Removes a theme and all of its replies in one transaction, so both deletions commit
		// together.
		try {
			DB.beginTransaction();
			String sql = "DELETE FROM S_FCTHEME WHERE ID=" + themeid;
			String sql2 = "DELETE FROM S_FCREPLY WHERE THEMEID=" + themeid;
			DB.execSQL(sql);
			DB.execSQL(sql2);
			DB.setTransactionSuccessful();
			DB.endTransaction();
		} catch (Exception e) {
			Log.e("deleteThemeById", "删除主题", e);
		}
	}

	/**
	 * 根据ID删除回复数据
	 * 
	 * @param replyid
	 */
	public boolean deleteReplyById(long replyid) {
		// Deletes a single reply inside a transaction; true once the delete has run, even if no
		// row had that id.
		boolean flag = false;
		try {
			DB.beginTransaction();
			String sql = "DELETE FROM S_FCREPLY WHERE ID=" + replyid;
			DB.execSQL(sql);
			DB.setTransactionSuccessful();
			DB.endTransaction();
			flag = true;
		} catch (Exception e) {
			Log.e("deleteReply", "删除回复数据", e);
		}
		return flag;
	}

	/**
	 * 根据ids执行删除操作
	 * 
	 * @param tis
	 */
	public boolean deleteThemeById(List<Long> tis) {
		// For each id, removes the theme and then its replies. Both compiled statements are reused
		// with new bindings, and everything commits at once. An empty list commits nothing and
		// returns true.
		try {
			DB.beginTransaction();
			String sql = "DELETE FROM S_FCTHEME WHERE ID=?";
			String sql2 = "DELETE FROM S_FCREPLY WHERE THEMEID=?";
			SQLiteStatement st = DB.compileStatement(sql);
			SQLiteStatement st2 = DB.compileStatement(sql2);
			for (long id : tis) {
				st.bindLong(1, id);
				st.executeInsert();
				st2.bindLong(1, id);
				st2.executeInsert();
			}
			DB.setTransactionSuccessful();
			DB.endTransaction();
			return true;
		} catch (Exception e) {
			Log.e("deleteThemeById", "删除主题", e);
		}
		return false;
	}

	/**
	 * 根据ids执行回复删除操作
	 */
	public boolean deleteReplyById(List<Long> rps) {
		// Deletes each listed reply id with one reused compiled statement in a single transaction;
		// true once all have run.
		try {
			DB.beginTransaction();
			String sql = "DELETE FROM S_FCREPLY WHERE ID=?";
			SQLiteStatement st = DB.compileStatement(sql);
			for (Long replyId : rps) {
				st.bindLong(1, replyId);
				st.executeInsert();
			}
			DB.setTransactionSuccessful();
			DB.endTransaction();
			return true;
		} catch (Exception e) {
			Log.e("deleteThemeById", "删除回复数据", e);
		}
		return false;
	}

	/********************************************************* 用户表 ********************************************************/

	// 更新会员状态
	public void updateUsertype(long id,int usertype) {
		// Changes only USERTYPE for the user row with this id; other cached profile fields are
		// left as they are.
		try {
			ContentValues cv = new ContentValues();
			cv.put("USERTYPE", usertype);
			String whereClause = "ID=?";
			String[] whereArgs = { id + "" };
			DB.update("S_USER", cv, whereClause, whereArgs);
		} catch (Exception e) {
			Log.e("updateUsertype", "更新用户类型", e);
		}
	}
}
