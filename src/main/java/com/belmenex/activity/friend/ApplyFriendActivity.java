/*
 * Shows a friend-request form for one user. The name, id and avatar come from the launching
 * intent, and the message box is prefilled with "我是" plus the nickname of user. The next button
 * forwards the id and the edited message to MyFriendAddActivity.
 */
package com.belmenex.activity.friend;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmenex.activity.BackActivity;
import com.belmenex.util.ImageCache;
import com.belmenex.util.ImageUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.welrevel.jnwn.liuyihui.R;

/**
 *@describe 好友申请界面
**/
public class ApplyFriendActivity extends BackActivity {
	private EditText other_edite_et;
	private TextView nickname_tv;
	private String TAG="ApplyFriendActivity";
	private ImageView face_icon;
	private long id;
	private DisplayImageOptions options;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		setContentView(R.layout.apply_friend_layout);
		super.setBack();
		initView();
		// Runs after initView because it writes into the views found there.
		accpectData();
	}

	private void initView(){
		super.setHeadTitle(R.string.friends_addtitle);
		super.setRightTitle(R.string.next_label);
		options=ImageCache.getOptions();
		other_edite_et=(EditText)findViewById(R.id.other_edite_et);
		nickname_tv=(TextView)findViewById(R.id.nickname_tv);
		face_icon=(ImageView)findViewById(R.id.face_icon);
	}
	
	private void accpectData(){
		Intent in=getIntent();
		id=in.getLongExtra("id", 0);
		String nickname=in.getStringExtra("name");
		// The avatar arrives as a long and is handed to ImageUtil.setFace with the shared cache
		// options.
		long face=in.getLongExtra("face", 0);
		nickname_tv.setText(nickname);
		String n="我是"+user.getNickname();
		other_edite_et.setText(n);
		// Puts the cursor after the prefilled text so typing continues it.
		other_edite_et.setSelection(n.length());
		ImageUtil.setFace(face_icon,face, options);
		Log.d(TAG, "好友申请"+nickname);
		
	}
	@Override
	public void onClick(View arg0) {
		super.onClick(arg0);
		switch(arg0.getId()){
		case R.id.finish_btn:
			String other=other_edite_et.getText().toString();
			Intent in=new Intent();
			in.putExtra("id", id);
			// The message is sent as typed; an empty box is allowed.
			in.putExtra("data", other);
			in.setClass(this, MyFriendAddActivity.class);
			startActivity(in);
			break;
		}
	}
}
