/*
 * Reads and writes the current user's local copies of sync timestamps, friends-circle themes and
 * replies, unread counts, and show-album items. The database is opened once in the constructor,
 * used by every method and closed by closeDB. Theme, reply and timestamp writes go through upsert,
 * which looks for a matching row and then updates it or inserts a new one. The themes and
 * show-album pages return at most LEN rows, newest TIMESTAMP first. To get the next page, the
 * caller passes back the TIMESTAMP of the last row it received.
 */
package com.belmenex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.belmenex.appliction.JpushApplication;
import com.belmenex.bean.FriendsCricle;
import com.belmenex.bean.Reply;
import com.belmenex.bean.ShowBean;
import com.belmenex.bean.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 朋友圈、未读、时间戳、秀场相册 本地存储
 * Opens the current user's database (DB_data_<id>.db, 0 when no user is set) when constructed.
 * The caller must call closeDB() when finished. Tables must already have been created by
 * InitSQLite.createTable. Errors are logged, not thrown; lists are never null.
 */
public class Sqlite3
{
	private static final String TAG = "Sqlite3";
	// 每页条数, the same page length FCPageTask and ShowAblumTask ask the server for
	private static final int LEN = 10;

	/**
	 * Opened writable in the constructor because most methods here change rows.
	 */
	private SQLiteDatabase db;

	public Sqlite3(Context context)
	{
		JpushApplication ja = (JpushApplication) context.getApplicationContext();
		User user_2 = ja.getUser_2();
		// With no current user, id stays 0 and the database named with 0 is opened.
		long id = 0;
		if (user_2 != null)
			id = user_2.getId();
		SQLiteOpenHelper soh = new InitSQLite(context, id);
		db = soh.getWritableDatabase();
	}

	public void closeDB()
	{
		// The isOpen check makes a second closeDB call do nothing.
		if (db != null && db.isOpen())
		{
			db.close();
		}
	}

	/******************************************* S_TIMESTAMP ****************************************************/

	/**
	 * 取得同步时间戳, 0 when the slot has none. Slots: 0 msg, 1 address, 2 show, 3 circle, 4 album,
	 * 5 likes, 6 other, 7 activity
	 */
	public long getTime(int type)
	{
		// Stays 0 both when the slot has no row and when the query fails, so a caller cannot tell
		// those cases apart.
		long datetime = 0;
		Cursor c = null;
		try
		{
			String sql = "SELECT TIMESTAMP FROM S_TIMESTAMP WHERE TYPE=?";
			c = db.rawQuery(sql, new String[]
			{ Integer.toString(type) });
			// Only the first row is read. Writes through UpadteTime keep one row per TYPE.
			if (c.moveToNext())
			{
				datetime = c.getLong(0);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "获取时间戳", e);
		}
		finally
		{
			if (c != null)
				c.close();
		}
		return datetime;
	}

	/**
	 * 修改同步时间戳 (update the slot, or add it)
	 */
	public void UpadteTime(int type, long datetime)
	{
		try
		{
			ContentValues cv = new ContentValues();
			cv.put("TYPE", type);
			cv.put("TIMESTAMP", datetime);
			// TYPE is both written and matched, so an update sets it to the value it already has.
			upsert("S_TIMESTAMP", cv, "TYPE=?", Integer.toString(type));
		}
		catch (Exception e)
		{
			Log.e(TAG, "修改时间戳", e);
		}
	}

	/**
	 * 有 where 所指的行则更新, 没有则插入
	 */
	private void upsert(String table, ContentValues cv, String where, String... args)
	{
		// Table and where are concatenated into the SQL and come only from the constants in this
		// class. Only the key values are bound as arguments.
		Cursor c = db.rawQuery("SELECT 1 FROM " + table + " WHERE " + where, args);
		try
		{
			// The check and the write are separate statements. The update changes every row
			// matching where.
			if (c.getCount() > 0)
			{
				db.update(table, cv, where, args);
			}
			else
			{
				db.insert(table, null, cv);
			}
		}
		finally
		{
			c.close();
		}
	}

	/******************************************* S_FCTHEME ****************************************************/

	/**
	 * 添加朋友圈主题; a theme already stored with the same ID is overwritten
	 */
	public void addFCTheme(FriendsCricle fc)
	{
		try
		{
			ContentValues cv = new ContentValues();
			// The theme's own id is the ID key, while fc.getId() fills P_ID, the id of the user
			// who posted it.
			cv.put("ID", fc.getThemeId());
			cv.put("P_ID", fc.getId());
			cv.put("P_NAME", fc.getName());
			cv.put("FACE", fc.getFace());
			cv.put("PATH", fc.getPath());
			cv.put("CONTENT", fc.getContent());
			cv.put("CREATETIME", fc.getTime());
			cv.put("LIKES", fc.getLikes());
			cv.put("ISLIKES", fc.getIsLike());
			cv.put("TYPE", fc.getType());
			cv.put("TIMESTAMP", fc.getTimestamp());
			upsert("S_FCTHEME", cv, "ID=?", Long.toString(fc.getThemeId()));
		}
		catch (Exception e)
		{
			Log.e(TAG, "添加朋友圈主题", e);
		}
	}

	/**
	 * 当前用户是否已点赞
	 */
	public void updateIslike(long themeid, int islike)
	{
		try
		{
			ContentValues cv = new ContentValues();
			cv.put("ISLIKES", islike);
			// If no row has this ID, nothing changes and no row is added.
			db.update("S_FCTHEME", cv, "ID=?", new String[]
			{ Long.toString(themeid) });
		}
		catch (Exception e)
		{
			Log.e(TAG, "更新点赞状态", e);
		}
	}

	/**
	 * 更新点赞数 (theme id to like count)
	 */
	public void updateLike(Map<Long, String> likes)
	{
		try
		{
			// All counts are written in one transaction. If any update throws, endTransaction runs
			// without setTransactionSuccessful, so none of the changes are kept, and the error is
			// logged below.
			db.beginTransaction();
			try
			{
				// An empty map commits a transaction that changes nothing.
				for (Map.Entry<Long, String> en : likes.entrySet())
				{
					ContentValues cv = new ContentValues();
					cv.put("LIKES", en.getValue());
					db.update("S_FCTHEME", cv, "ID=?", new String[]
					{ Long.toString(en.getKey()) });
				}
				db.setTransactionSuccessful();
			}
			finally
			{
				db.endTransaction();
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "更新点赞数", e);
		}
	}

	/**
	 * 朋友圈分页: the newest page when datetime is 0, else the page older than datetime (the
	 * timestamp of the last theme shown)
	 */
	public List<FriendsCricle> getThemes(long datetime)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ID,P_ID,P_NAME,FACE,PATH,CONTENT,CREATETIME,LIKES,ISLIKES,TYPE,TIMESTAMP");
		sb.append(" FROM S_FCTHEME");
		String[] args = null;
		// Example: if the last theme shown has TIMESTAMP 1500, this adds WHERE TIMESTAMP<1500 and
		// returns the next 10 older rows. Rows with exactly 1500 are not returned again by that
		// call.
		if (datetime != 0)
		{
			sb.append(" WHERE TIMESTAMP<?");
			args = new String[]
			{ Long.toString(datetime) };
		}
		// LEN is concatenated into the SQL text, not bound, since it is a constant.
		sb.append(" ORDER BY TIMESTAMP DESC LIMIT " + LEN);
		return queryThemes(sb.toString(), args);
	}

	/**
	 * 某用户的朋友圈分页, paged as getThemes
	 */
	public List<FriendsCricle> getThemesBelongOrTime(long userid, long datetime)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ID,P_ID,P_NAME,FACE,PATH,CONTENT,CREATETIME,LIKES,ISLIKES,TYPE,TIMESTAMP");
		sb.append(" FROM S_FCTHEME WHERE P_ID=?");
		String[] args;
		if (datetime != 0)
		{
			sb.append(" AND TIMESTAMP<?");
			args = new String[]
			{ Long.toString(userid), Long.toString(datetime) };
		}
		else
		{
			args = new String[]
			{ Long.toString(userid) };
		}
		sb.append(" ORDER BY TIMESTAMP DESC LIMIT " + LEN);
		return queryThemes(sb.toString(), args);
	}

	/**
	 * 取得指定主题
	 */
	public List<FriendsCricle> getThemesBelong(long themeid)
	{
		String sql = "SELECT ID,P_ID,P_NAME,FACE,PATH,CONTENT,CREATETIME,LIKES,ISLIKES,TYPE,TIMESTAMP"
				+ " FROM S_FCTHEME WHERE ID=?";
		// Returns a list with zero or one entry when rows are written only through addFCTheme,
		// because upsert keeps one row per ID.
		return queryThemes(sql, new String[]
		{ Long.toString(themeid) });
	}

	// 主题查询, the columns in the order the getThemes* selects name them
	private List<FriendsCricle> queryThemes(String sql, String[] args)
	{
		List<FriendsCricle> fcs = new ArrayList<FriendsCricle>();
		Cursor c = null;
		try
		{
			c = db.rawQuery(sql, args);
			while (c.moveToNext())
			{
				FriendsCricle fc = new FriendsCricle();
				// The column indexes follow the SELECT list of the callers. Adding or reordering a
				// column there means changing these reads too.
				fc.setThemeId(c.getLong(0));
				fc.setId(c.getLong(1));
				fc.setName(c.getString(2));
				fc.setFace(c.getLong(3));
				fc.setPath(c.getString(4));
				fc.setContent(c.getString(5));
				fc.setTime(c.getString(6));
				fc.setLikes(c.getString(7));
				fc.setIsLike(c.getInt(8));
				fc.setType(c.getInt(9));
				fc.setTimestamp(c.getLong(10));
				fcs.add(fc);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "查询朋友圈主题", e);
		}
		finally
		{
			if (c != null)
				c.close();
		}
		return fcs;
	}

	/******************************************* S_FCREPLY ****************************************************/

	/**
	 * 添加回复; a reply already stored with the same ID is overwritten
	 */
	public void addFCReply(Reply r)
	{
		try
		{
			ContentValues cv = new ContentValues();
			cv.put("ID", r.getId());
			cv.put("THEMEID", r.getThemeId());
			cv.put("S_ID", r.getS_id());
			cv.put("S_NAME", r.getS_name());
			cv.put("S_FACE", r.getS_face());
			cv.put("P_ID", r.getP_id());
			cv.put("P_NAME", r.getP_name());
			cv.put("P_FACE", r.getP_face());
			cv.put("CONTENT", r.getContent());
			cv.put("CREATETIME", r.getTime());
			cv.put("TIMESTAMP", r.getTimestamp());
			// Keyed on the reply's own ID. Two replies to the same theme with different IDs are
			// both kept.
			upsert("S_FCREPLY", cv, "ID=?", Long.toString(r.getId()));
		}
		catch (Exception e)
		{
			Log.e(TAG, "添加回复", e);
		}
	}

	/**
	 * 取得主题的回复, oldest first (a new reply is shown at the end)
	 */
	public List<Reply> getReply(long themeid)
	{
		List<Reply> rs = new ArrayList<Reply>();
		Cursor c = null;
		try
		{
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT ID,THEMEID,S_ID,S_NAME,S_FACE,P_ID,P_NAME,P_FACE,CONTENT,CREATETIME,TIMESTAMP");
			sb.append(" FROM S_FCREPLY WHERE THEMEID=?");
			sb.append(" ORDER BY TIMESTAMP ASC");
			c = db.rawQuery(sb.toString(), new String[]
			{ Long.toString(themeid) });
			while (c.moveToNext())
			{
				Reply r = new Reply();
				r.setId(c.getLong(0));
				r.setThemeId(c.getLong(1));
				r.setS_id(c.getLong(2));
				r.setS_name(c.getString(3));
				r.setS_face(c.getLong(4));
				r.setP_id(c.getLong(5));
				r.setP_name(c.getString(6));
				r.setP_face(c.getLong(7));
				r.setContent(c.getString(8));
				r.setTime(c.getString(9));
				r.setTimestamp(c.getLong(10));
				rs.add(r);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "查询回复", e);
		}
		finally
		{
			if (c != null)
				c.close();
		}
		return rs;
	}

	/******************************************* S_UNREAD ****************************************************/

	/**
	 * 添加未读: adds count to the row of this theme and type (and moves its time stamp), or adds
	 * the row
	 */
	public void addUnread(long themeid, long timestamp, long count, int type)
	{
		Cursor c = null;
		try
		{
			String[] args =
			{ Long.toString(themeid), Integer.toString(type) };
			// A row is identified by the pair of theme id and TYPE, so one theme can have a
			// separate unread row for each type.
			c = db.rawQuery("SELECT COUNT FROM S_UNREAD WHERE ID=? AND TYPE=?", args);
			if (c.moveToNext())
			{
				// Example: a stored COUNT of 2 with count 3 becomes 5. TIMESTAMP is replaced by
				// the new value, not compared with the old one.
				db.execSQL("UPDATE S_UNREAD SET COUNT=COUNT+?,TIMESTAMP=? WHERE ID=? AND TYPE=?", new Object[]
				{ count, timestamp, themeid, type });
			}
			else
			{
				ContentValues cv = new ContentValues();
				cv.put("ID", themeid);
				cv.put("COUNT", count);
				cv.put("TIMESTAMP", timestamp);
				cv.put("TYPE", type);
				db.insert("S_UNREAD", null, cv);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "添加未读", e);
		}
		finally
		{
			if (c != null)
				c.close();
		}
	}

	/**
	 * 未读总数
	 */
	public long unRead()
	{
		long count = 0;
		Cursor c = null;
		try
		{
			// SUM over an empty table gives NULL, which getLong reads as 0, so no rows means 0
			// unread.
			c = db.rawQuery("SELECT SUM(COUNT) FROM S_UNREAD", null);
			if (c.moveToNext())
			{
				count = c.getLong(0);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "未读总数", e);
		}
		finally
		{
			if (c != null)
				c.close();
		}
		return count;
	}

	/**
	 * 删除主题的未读记录
	 */
	public void deleteUnread(long themeid)
	{
		try
		{
			// Matches on ID only, so the unread rows of every TYPE for this theme are removed.
			db.delete("S_UNREAD", "ID=?", new String[]
			{ Long.toString(themeid) });
		}
		catch (Exception e)
		{
			Log.e(TAG, "删除未读", e);
		}
	}

	/******************************************* S_SHOWALBUM ****************************************************/

	/**
	 * 秀场相册分页: the newest page when datetime is 0, else the page older than datetime (the
	 * datetime of the last item shown)
	 */
	public List<ShowBean> getShowByTime(long datetime)
	{
		List<ShowBean> sbs = new ArrayList<ShowBean>();
		Cursor c = null;
		try
		{
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT ID,PATH,CONTENT,TIME,TIMESTAMP,TYPE,COUNT FROM S_SHOWALBUM");
			String[] args = null;
			if (datetime != 0)
			{
				sb.append(" WHERE TIMESTAMP<?");
				args = new String[]
				{ Long.toString(datetime) };
			}
			// Paging works the same way as in getThemes.
			sb.append(" ORDER BY TIMESTAMP DESC LIMIT " + LEN);
			c = db.rawQuery(sb.toString(), args);
			while (c.moveToNext())
			{
				ShowBean s = new ShowBean();
				s.setId(c.getLong(0));
				s.setPath(c.getString(1));
				s.setContent(c.getString(2));
				s.setTime(c.getString(3));
				// The TIMESTAMP column goes into datetime. That is the value to pass back as
				// datetime for the next page.
				s.setDatetime(c.getLong(4));
				s.setType(c.getInt(5));
				s.setCount(c.getLong(6));
				sbs.add(s);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "查询秀场相册", e);
		}
		finally
		{
			if (c != null)
				c.close();
		}
		return sbs;
	}
}
