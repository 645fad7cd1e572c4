/*
 * Reads and writes contacts, contact groups, group chats and their members in the per-user
 * database that InitSQLite names after the logged-in user's id. The constructor opens one
 * connection and every method reuses it until close. The two bulk methods replace whole tables
 * inside one transaction, so a failure during the inserts leaves the previous rows in place. The
 * single-row add methods write immediately, outside any transaction. Queries map each cursor row
 * to a bean by column position and close the cursor before returning.
 */
package com.belmenex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.belmenex.addressbook.entity.AddressBook;
import com.belmenex.addressbook.entity.AddressBookGroup;
import com.belmenex.addressbook.entity.Groups;
import com.belmenex.addressbook.entity.GroupsUser;
import com.belmenex.appliction.JpushApplication;
import com.belmenex.bean.User;

import java.util.ArrayList;
import java.util.List;

public class Sqlite2
{
	private Context context;
	private SQLiteDatabase db;
	/**
	 * Decides in init between getWritableDatabase and getReadableDatabase; the update and add
	 * methods need a writable connection.
	 */
	private boolean isWritable;

	public Sqlite2(Context context, boolean isWritable)
	{
		this.context = context;
		this.isWritable = isWritable;
		init();
	}

	private void init()
	{
		// The application object must be a JpushApplication or this cast throws
		// ClassCastException; with no logged-in user the id stays 0.
		JpushApplication ja = (JpushApplication) context.getApplicationContext();
		User user_2 = ja.getUser_2();
		long id = 0;
		if (user_2 != null)
			id = user_2.getId();
		// No tables are created here; they must already exist through InitSQLite.createTable,
		// otherwise the queries fail with a no-such-table error.
		SQLiteOpenHelper soh = new InitSQLite(context, id);
		if (isWritable)
		{
			db = soh.getWritableDatabase();
		}
		else
		{
			db = soh.getReadableDatabase();
		}
	}

	public void close()
	{
		// Checks isOpen, so a second call does nothing.
		if (db != null && db.isOpen())
		{
			db.close();
		}
	}

	/******************************************* S_Group ****************************************************/
	/**
	 * 取得分组
	 */
	public List<AddressBookGroup> getAddressBookGroup()
	{
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT ID,NAME");
		sql.append(" FROM S_GROUP");
		// Groups come back in DIR order, which updateAddressBookGroup stores from getDir.
		sql.append(" ORDER BY DIR ASC");
		Cursor cursor = db.rawQuery(sql.toString(), null);

		List<AddressBookGroup> abgs = new ArrayList<AddressBookGroup>();
		while (cursor.moveToNext())
		{
			AddressBookGroup abg = new AddressBookGroup();
			abg.setId(cursor.getLong(0));
			abg.setName(cursor.getString(1));
			abgs.add(abg);
		}
		cursor.close();
		return abgs;
	}

	/**
	 * 编辑分组名称
	 */
	public void updateGroupName(long groupid, String groupname)
	{
		try
		{
			ContentValues cv = new ContentValues();
			cv.put("NAME", groupname);
			String whereClause = "ID=?";
			String[] whereArgs =
			{ new StringBuilder().append(groupid).toString() };
			db.update("S_GROUP", cv, whereClause, whereArgs);
		}
		catch (Exception e)
		{
			Log.e("addressbook", "编辑分组名称异常", e);
		}

	}

	// 更新联系人分组
	public boolean updateAddressBookGroup(List<AddressBookGroup> abgs)
	{
		// Replaces every group and every contact atomically: if any insert throws,
		// setTransactionSuccessful is skipped and endTransaction rolls back both deletes as well,
		// and the exception reaches the caller.
		db.beginTransaction();
		try
		{
			String deleteGroupSql = "DELETE FROM S_GROUP";
			db.execSQL(deleteGroupSql);
			String deleteAddressSql = "DELETE FROM S_ADDRESS";
			db.execSQL(deleteAddressSql);

			String sql = "INSERT INTO S_GROUP(ID,NAME,DIR)VALUES(?,?,?)";
			// Each statement is compiled once and re-bound for every row; a new bind overwrites
			// the previous row's value at that index.
			SQLiteStatement st = db.compileStatement(sql);

			String sql2 = "INSERT INTO S_ADDRESS(P_ID,P_NAME,FACE,GROUPID,REMARK,CONTENT)VALUES(?,?,?,?,?,?)";
			SQLiteStatement st2 = db.compileStatement(sql2);
			for (AddressBookGroup abg : abgs)
			{

				st.bindLong(1, abg.getId());
				// bindString throws IllegalArgumentException on null, so every group name and each
				// contact's nickname, remark and content must be non-null.
				st.bindString(2, abg.getName());
				st.bindLong(3, abg.getDir());
				st.executeInsert();
				if (abg.getAddressBooks() != null)
				{
					for (AddressBook ab : abg.getAddressBooks())
					{
						// 添加联系人
						st2.bindLong(1, ab.getId());
						st2.bindString(2, ab.getNickName());
						st2.bindLong(3, ab.getFace());
						// The contact's group id comes from its own getGroupid, not from the id of
						// the group being iterated.
						st2.bindLong(4, ab.getGroupid());
						st2.bindString(5, ab.getRemark());
						st2.bindString(6, ab.getContent());
						st2.executeInsert();
					}
				}
			}
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
		// Reached only after a commit; any failure surfaces as an exception rather than a false
		// result.
		return true;
	}

	// 取得联系人
	public List<AddressBook> getAddressBook()
	{
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT P_ID,P_NAME,FACE,GROUPID,REMARK,CONTENT");
		sql.append(" FROM S_ADDRESS");
		// Sorted by group and then name, so the contacts of one group come back contiguous.
		sql.append(" ORDER BY GROUPID ASC,P_NAME ASC");

		Cursor c = db.rawQuery(sql.toString(), null);

		List<AddressBook> abs = new ArrayList<AddressBook>();
		while (c.moveToNext())
		{
			AddressBook ab = new AddressBook();
			ab.setId(c.getLong(0));
			ab.setNickName(c.getString(1));
			ab.setFace(c.getLong(2));
			ab.setGroupid(c.getLong(3));
			ab.setRemark(c.getString(4));
			ab.setContent(c.getString(5));
			abs.add(ab);
		}

		c.close();
		return abs;
	}

	/******************************************* S_GROUPS ****************************************************/

	/**
	 * 取得所有的群组
	 */
	public List<Groups> getGroups()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ");
		sb.append("ID,GID,NAME,FACE,PROFILE,CREATETIME,CREATEUSER,OWNER ");
		sb.append("FROM S_GROUPS ");
		sb.append("ORDER BY NAME ASC");

		List<Groups> gs = new ArrayList<Groups>();
		Cursor c = db.rawQuery(sb.toString(), null);
		while (c.moveToNext())
		{
			Groups g = new Groups();
			g.setId(c.getLong(0));
			g.setGid(c.getString(1));
			g.setName(c.getString(2));
			g.setFace(c.getLong(3));
			g.setPro(c.getString(4));
			g.setCreateuser(c.getInt(6));
			g.setOwner(c.getInt(7));
			gs.add(g);
		}

		c.close();
		return gs;
	}

	/**
	 * 取得指定的群组
	 */
	public Groups getGroups(long id)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ");
		sb.append("ID,GID,NAME,FACE,PROFILE,CREATETIME,CREATEUSER,OWNER ");
		sb.append("FROM S_GROUPS ");
		sb.append("WHERE ID=?");

		// Stays null when no row has this ID; only the first matching row is read.
		Groups g = null;
		Cursor c = db.rawQuery(sb.toString(), new String[]
		{ Long.toString(id) });
		if (c.moveToNext())
		{
			g = new Groups();
			g.setId(c.getLong(0));
			g.setGid(c.getString(1));
			g.setName(c.getString(2));
			g.setFace(c.getLong(3));
			g.setPro(c.getString(4));
			g.setCreatetime(c.getString(5));
			g.setCreateuser(c.getInt(6));
			g.setOwner(c.getInt(7));
		}

		c.close();
		return g;
	}

	/**
	 * 取得指定群组的所有成员
	 */
	public List<GroupsUser> getGroupsUser(long id)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ");
		sb.append("USERID,NICKNAME,FACE,REMARK,ISMANAGER ");
		sb.append("FROM S_GROUPSUSER ");
		sb.append("WHERE GROUPSID=?");

		Cursor c = db.rawQuery(sb.toString(), new String[]
		{ Long.toString(id) });

		List<GroupsUser> gus = new ArrayList<GroupsUser>();
		while (c.moveToNext())
		{
			GroupsUser gu = new GroupsUser();
			// GROUPSID is not selected, so the requested id is copied into each member.
			gu.setGroupsid(id);
			gu.setUserid(c.getLong(0));
			gu.setNickname(c.getString(1));
			gu.setFace(c.getLong(2));
			gu.setRemark(c.getString(3));
			gu.setIsManager(c.getString(4));
			gus.add(gu);
		}

		c.close();
		return gus;
	}

	/**
	 * 取得指定数量群组用户(不分页)
	 * 
	 * @param g
	 *            指定群组对象
	 * @param isManager
	 *            true取得管理员，false取得成员
	 */
	public List<GroupsUser> getGroupsUser_mgr(Groups g, boolean isManager)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ");
		sb.append("USERID,NICKNAME,FACE,REMARK,ISMANAGER ");
		sb.append("FROM S_GROUPSUSER ");
		sb.append("WHERE ");
		// With owner 5 and isManager true, the filter becomes (USERID=5 OR ISMANAGER='Y') AND
		// GROUPSID=id, which returns the owner plus the flagged managers. With false it becomes
		// USERID!=5 AND ISMANAGER='N' AND GROUPSID=id, which returns plain members and excludes
		// the owner. The parentheses keep the OR from bypassing the group condition.
		sb.append(isManager ? "(USERID=? OR ISMANAGER=?)" : "USERID!=? AND ISMANAGER=?");// 是否只取管理员
		sb.append(" AND GROUPSID=? ");
		// At most ten rows are returned; with no ORDER BY, the query does not define which ten.
		sb.append("LIMIT 10");

		Cursor c = db.rawQuery(sb.toString(), new String[]
		{ Long.toString(g.getOwner()), isManager ? "Y" : "N", Long.toString(g.getId()) });

		List<GroupsUser> gus = new ArrayList<GroupsUser>();
		while (c.moveToNext())
		{
			GroupsUser gu = new GroupsUser();
			gu.setGroupsid(g.getId());
			gu.setUserid(c.getLong(0));
			gu.setNickname(c.getString(1));
			gu.setFace(c.getLong(2));
			gu.setRemark(c.getString(3));
			gu.setIsManager(c.getString(4));
			gus.add(gu);
		}

		c.close();
		return gus;
	}

	/**
	 * 指定群组成员或管理员数量
	 * 
	 * @param g
	 *            指定群组对象
	 * @param isManager
	 *            true取得管理员数量，false取得成员数量
	 */
	public int getGroupsUser_count(Groups g, boolean isManager)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ");
		sb.append("COUNT(1) ");
		sb.append("FROM S_GROUPSUSER ");
		sb.append("WHERE ");
		// Same filter as getGroupsUser_mgr without the limit, so this count can exceed the ten
		// rows that method returns.
		sb.append(isManager ? "(USERID=? OR ISMANAGER=?)" : "USERID!=? AND ISMANAGER=?");// 是否只取管理员
		sb.append(" AND GROUPSID=?");

		Cursor c = db.rawQuery(sb.toString(), new String[]
		{ Long.toString(g.getOwner()), isManager ? "Y" : "N", Long.toString(g.getId()) });

		int i = 0;
		if (c.moveToNext())
		{
			i = c.getInt(0);
		}

		c.close();
		return i;
	}

	/**
	 * 覆盖群组和群组用户
	 */
	public void updateGroups(List<Groups> gs, List<GroupsUser> gus)
	{
		// gs must be non-null because it is iterated; a null gus still clears S_GROUPSUSER and
		// inserts no members. Rollback and null-bind behaviour match updateAddressBookGroup.
		db.beginTransaction();
		try
		{
			String sql = "INSERT INTO S_GROUPS(ID,GID,NAME,FACE,PROFILE,CREATETIME,CREATEUSER,OWNER) VALUES(?,?,?,?,?,?,?,?)";
			String sql2 = "INSERT INTO S_GROUPSUSER(GROUPSID,USERID,NICKNAME,FACE,REMARK,ISMANAGER) VALUES(?,?,?,?,?,?)";

			db.execSQL("DELETE FROM S_GROUPS");
			db.execSQL("DELETE FROM S_GROUPSUSER");
			SQLiteStatement st = db.compileStatement(sql);
			SQLiteStatement st2 = db.compileStatement(sql2);
			for (Groups g : gs)
			{
				st.bindLong(1, g.getId());
				st.bindString(2, g.getGid());
				st.bindString(3, g.getName());
				st.bindLong(4, g.getFace());
				st.bindString(5, g.getPro());
				st.bindString(6, g.getCreatetime());
				st.bindLong(7, g.getCreateuser());
				st.bindLong(8, g.getOwner());
				st.executeInsert();
			}
			if (gus != null)
			{
				for (GroupsUser gu : gus)
				{
					st2.bindLong(1, gu.getGroupsid());
					st2.bindLong(2, gu.getUserid());
					st2.bindString(3, gu.getNickname());
					st2.bindLong(4, gu.getFace());
					st2.bindString(5, gu.getRemark());
					st2.bindString(6, gu.getIsManager());
					st2.executeInsert();
				}
			}

			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}

	/**
	 * 添加群组
	 */
	public void addGroups(Groups g)
	{
		String sql = "INSERT INTO S_GROUPS(ID,GID,NAME,FACE,PROFILE,CREATETIME,CREATEUSER,OWNER) VALUES(?,?,?,?,?,?,?,?)";
		// The argument array binds a null as SQL NULL instead of throwing, and nothing checks for
		// an existing ID, so repeating the call adds a duplicate row.
		db.execSQL(sql, new Object[]
		{ g.getId(), g.getGid(), g.getName(), g.getFace(), g.getPro(), g.getCreatetime(), g.getCreateuser(),
				g.getOwner() });
	}

	/**
	 * 添加群组用户
	 */
	public void addGroupsUser(GroupsUser gu)
	{
		String sql2 = "INSERT INTO S_GROUPSUSER(GROUPSID,USERID,NICKNAME,FACE,REMARK,ISMANAGER) VALUES(?,?,?,?,?,?)";
		// Runs outside any transaction, so each call commits on its own.
		db.execSQL(sql2, new Object[]
		{ gu.getGroupsid(), gu.getUserid(), gu.getNickname(), gu.getFace(), gu.getRemark(), gu.getIsManager() });
	}

}
