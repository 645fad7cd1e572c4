package com.belmenex;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.belmenex.bean.User;
import com.belmenex.db.InitSQLite;
import com.belmenex.db.SQLiteUtil;

/** The common database that StartupActivity makes keeps the remembered login until logout. */
@RunWith(RobolectricTestRunner.class)
public class CommonDatabaseTest {
	@Test
	public void rememberedLoginIsRestoredUntilAnnulled() {
		Context c = RuntimeEnvironment.getApplication();
		InitSQLite is = new InitSQLite(c, 0);
		is.getDB();
		is.createCommon();
		User u = new User();
		u.setId(42);
		u.setLoginname("13800000001");
		u.setNickname("小明");
		u.setIslogin(1);
		User.logincode = "code-42";
		SQLiteUtil su = new SQLiteUtil(c, 0L);
		assertTrue(su.loginUser(u));
		User back = new SQLiteUtil(c, 0L).loginUser();
		assertEquals(42, back.getId());
		assertEquals("小明", back.getNickname());
		new SQLiteUtil(c, 0L).annulmentUser(42);
		assertNull(new SQLiteUtil(c, 0L).loginUser());
	}
}
