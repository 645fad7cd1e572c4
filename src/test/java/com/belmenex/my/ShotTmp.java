package com.belmenex.my;

import java.io.File;
import java.io.FileOutputStream;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import com.belmenex.activity.HomepageAcivity;
import com.belmenex.activity.MainActivity;
import com.belmenex.activity.setting.AttentionFansActivity;
import com.belmenex.activity.setting.EditeActivity;
import com.belmenex.activity.setting.GoldActivity;
import com.belmenex.activity.setting.MyshowAblumActivity;
import com.welrevel.jnwn.liuyihui.R;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShotTmp extends MyTabBase {
	void shot(Activity a, String name) throws Exception {
		host.run(1500);
		View root = a.getWindow().getDecorView();
		Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bm));
		try (FileOutputStream o = new FileOutputStream(new File("/tmp/shot_" + name + ".png"))) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}

	@Test
	public void shots() throws Exception {
		String me = register("小明", "pw"), a = register("阿强", "pw");
		String ca = codecOf(a, "pw");
		postAlbum(ca, "外滩", "p", devicePicture("a1.png", 40, 30));
		follow(codecOf(me, "pw"), a);
		postAlbum(codecOf(me, "pw"), "我的第一组", "p", devicePicture("b1.png", 40, 30), devicePicture("b2.png", 40, 30));
		MainActivity m = loginToMyTab(me, "pw");
		shot(m, "my");
		tap(m, R.id.my_photo_layout);
		shot(waitForScreen(EditeActivity.class, 2000), "edit");
		back(host.top());
		tap(m, R.id.my_linearlayout_5);
		shot(waitForScreen(GoldActivity.class, 2000), "gold");
		back(host.top());
		tap(m, R.id.my_linearlayout);
		shot(waitForScreen(MyshowAblumActivity.class, 2000), "album");
		back(host.top());
		tap(m, R.id.my_attention_layout);
		AttentionFansActivity af = waitForScreen(AttentionFansActivity.class, 2000);
		shot(af, "follows");
		ListView l = view(af, R.id.show_content_view);
		tapItem(l, 0);
		shot(waitForScreen(HomepageAcivity.class, 2000), "home");
	}
}
