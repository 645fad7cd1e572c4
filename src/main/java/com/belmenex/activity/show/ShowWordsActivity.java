/*
 * Shows one posted text item passed in as the map extra "attach", and lets the user toggle a like,
 * open the comment and detail screens, share it, or delete it. A like click flips the icon at
 * once, shows a progress dialog and posts the request on a new thread. The request's outcome comes
 * back through my_Handler, which either writes the new like flag and count into the shared params
 * map or flips the icon back. A delete asks for confirmation and posts on a new thread. On success
 * it removes the local database row and finishes with the list position as the result.
 */
package com.belmenex.activity.show;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belmenex.activity.BackActivity;
import com.belmenex.activity.find.CommentActivity;
import com.belmenex.db.SQLiteUtil;
import com.belmenex.http.HttpUtil;
import com.belmenex.util.SystemUtil;
import com.belmenex.view.DialogView;
import com.belmenex.view.SharePopupWindow;
import com.welrevel.jnwn.liuyihui.R;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Implements IUiListener because the share popup is given this activity as its listener, so share
 * outcomes arrive in onComplete, onCancel and onError.
 */
public class ShowWordsActivity extends  BackActivity implements IUiListener{
	private String TAG = "ShowWordsActivity";
	private TextView album_title_content;
	private LinearLayout ablum_bottom;
	private ImageView  like_iv;
	/**
	 * List position supplied by the caller; it is only handed back in the result intent after a
	 * successful delete.
	 */
	private int position;
	private long themeid;
	/**
	 * The intent's "attach" map holds "type", "themeid", "content", "pictrue", "count" and the
	 * like flag, which also sits under the key "attach". The handler writes the like flag and
	 * count back here, and the detail click adds "data".
	 */
	private Map<String, Object> params;
	private my_Handler handler;
	/**
	 * 0 selects the ALBUMGROUP like type and share kind 1, and also calls setVisabale. Any other
	 * value adds a delete icon on the right.
	 */
	private int Type;
	/**
	 * Progress dialog shown only while a like request runs; handler cases 1 and 2 and onDestroy
	 * hide it.
	 */
	private ProgressDialog Dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(  
                android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		setContentView(R.layout.words_show_layout);
		super.setBack();
		// initView must run first, because accpectData writes into album_title_content and
		// like_iv, which it looks up.
		initView();
		accpectData();
	}

	private void initView() {
		super.setBg(null);
		handler = new my_Handler(this);
		Dialog = DialogView.init(this, "正在操作...");
		ablum_bottom = (LinearLayout) this.findViewById(R.id.alubm_bottom);
		album_title_content = (TextView) this.findViewById(R.id.album_title_content);
		LinearLayout showablum_edite = (LinearLayout) this.findViewById(R.id.showablum_edite);
		like_iv = (ImageView) this.findViewById(R.id.like_imageview);
		LinearLayout comment_imageview = (LinearLayout) this.findViewById(R.id.comment_imageview);
		LinearLayout detailed_imageview = (LinearLayout) this.findViewById(R.id.detailed_imageview);
		LinearLayout share_imageview = (LinearLayout) this.findViewById(R.id.share_imageview);

		showablum_edite.setOnClickListener(this);
		comment_imageview.setOnClickListener(this);
		detailed_imageview.setOnClickListener(this);
		share_imageview.setOnClickListener(this);
	}

	/**
	 * The casts need "type" and the like flag stored as Integer and "themeid" as Long. A missing
	 * key makes the unboxing throw a NullPointerException, and another boxed type throws a
	 * ClassCastException.
	 */
	private void accpectData() {
		Intent in = this.getIntent();
		params = (Map<String, Object>) in.getSerializableExtra("attach");
		position = in.getIntExtra("position", 0);
		Type = (int) params.get("type");
		themeid = (long) params.get("themeid");
		String content = (String) params.get("content");
		if (Type== 0) {
			 super.setVisabale();
		}else {
			Drawable d  = getResources().getDrawable(R.drawable.del_icon_normal);
			 super.setRightImage(d);
		}
		// The like flag is read from the key "attach" inside the map that itself came from the
		// extra "attach".
		int islike =  (int) params.get("attach");
		album_title_content.setText(content);
		likes(islike);
	}

	/**
	 * 0 shows the empty heart and any other value the pressed one. The value is also stored as the
	 * view's tag, which onClick and the handler read back as the current state.
	 */
	private void likes(int tag) {
		Drawable d = null;
		if (tag == 0) {// 无赞
			d = this.getResources().getDrawable(R.drawable.icon_like);
		} else {
			d = this.getResources().getDrawable(R.drawable.icon_like_pressed);
		}
		like_iv.setImageDrawable(d);
		like_iv.setTag(tag);
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		// Deletion is not started directly; onDeleteTheme first asks for confirmation.
		case R.id.finish_btn:
			onDeleteTheme(themeid);
			break;
		case R.id.share_imageview:
			shareUtil();
			break;
		case R.id.comment_imageview:
			Intent cin = new Intent();
			cin.putExtra("themeid", themeid);
			cin.putExtra("type", Type);
			cin.setClass(this, CommentActivity.class);
			this.startActivity(cin);
			break;
		case R.id.detailed_imageview:
			Intent in = new Intent();
			// This writes into the field map itself, so "data" stays set for later clicks and for
			// sharing.
			params.put("data", 2);
			in.putExtra("attach", (Serializable) params);
			in.setClass(this, ShowCommentActivity.class);
			this.startActivity(in);
			break;
		case R.id.showablum_edite:
			// The icon is flipped before the request finishes. Handler case 2 flips it back on
			// failure, and case 1 only updates the map, because the icon already shows the new
			// state.
			Dialog.show();
			int tag = (int) like_iv.getTag();
			if (tag == 0) {
				likes(1);
			} else {
				likes(0);
			}
			new Thread(ablum_like).start();
			break;
		default:
			break;
		}
	}

	/**
	 * Splits "pictrue" on commas. The first entry becomes the share thumbnail URL, and every entry
	 * is mapped through SystemUtil.getImageUrl into the popup's image list.
	 */
	private void shareUtil(){
		String[] paths = ((String) params.get("pictrue")).split(",");
		int size= paths.length;
		String imageurl = "";
		if(size>0){
			String url = paths[0];
			imageurl = SystemUtil.getImageUrl(url);
		}
		ArrayList<String> l = new ArrayList<String>();
		for (int i = 0; i < size; i++) {
			String  u =  SystemUtil.getImageUrl(paths[i]);
			l.add(u);
		}
		String content =  (String) params.get("content");
		SharePopupWindow share =  new SharePopupWindow(this);
		// This local map hides the params field. The reads of "pictrue" and "content" above still
		// use the field.
		Map<String,String> params = new HashMap<String, String>();
		params.put("title", content);
		params.put("description", content);
		// Maps Type to the link kind. With Type 1 and themeid 42, for example, the call is
		// getUrl("2", "42"); any Type other than 0 or 1 gives "0".
		int t = 0;
		if (Type == 0) {
			t = 1;
		}else if (Type == 1) {
			t = 2;
		}
		String url = SystemUtil.getUrl(t+"", themeid+"");
		params.put("weburl", url);
		params.put("imageurl", imageurl);
		share.setImageArray(l);
		share.setListener(this);
		share.setParam(params);
		share.showShareWindow();
		share.showAtLocation(this.findViewById(R.id.main),
				Gravity.BOTTOM|Gravity.CENTER, 0, 0);
	}

	/**
	 * Only the positive button starts deleteTheme; the negative button just closes the dialog.
	 */
	public void onDeleteTheme(final long themeid) {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage("确定要删除此记录?")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								deleteTheme(themeid);
							}
						})
				.setNegativeButton("取消",// 设置取消按钮
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).create();
		dialog.show();
	}

	private void deleteTheme(final long themeid) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpUtil httpclient = new HttpUtil();
					List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("themeid", themeid + ""));
					// 获取从服务器返回的json格式的数据
					String result = httpclient.createPost(
							"cd/cof/deleteTheme", params);
					Message msg = new Message();
					Log.d(TAG, " 删除发布的朋友圈题:" + result);
					// By default the message is case 4 with a network-error text. A header
					// "result" of true turns it into case 3, and false replaces the text with the
					// server's "reason". A null response or unparsable JSON keeps the default.
					msg.what = 4;
					msg.obj = "网络异常";
					if (result != null) {
						try {
							JSONObject json2 = new JSONObject(result)
									.getJSONObject("header");
							boolean reg = json2.getBoolean("result");
							if (reg) {
								msg.what = 3;
							} else {
								String reson = json2.getString("reason");
								msg.obj = reson;
							}
						} catch (Exception e) {
							Log.e(TAG, "删除朋友圈主题", e);
						}
					}
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}).start();
	}
	
	/**
	 * Runs only after the server confirmed the delete, on its own thread, opening and closing a
	 * SQLiteUtil for this single removal.
	 */
	private void deleteSqlTheme(final long themeid) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				SQLiteUtil sql = new SQLiteUtil(ShowWordsActivity.this);
				sql.deleteThemeById(themeid);
				sql.closeBd();
			}
		}).start();
	}
	

	/**
	 * Sends the like request with the id and a type of ALBUMGROUP for Type 0 or COF otherwise. The
	 * message is case 2 unless the header "result" is true, so a null response or bad JSON counts
	 * as failure.
	 */
	private Runnable ablum_like = new Runnable() {
		@Override
		public void run() {
			HttpUtil httpclient = new HttpUtil();
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("id", themeid + ""));
			params.add(new BasicNameValuePair("type",(Type == 0) ? "ALBUMGROUP": "COF"));
			String result = httpclient.createPost("cd/praise/", params);
			Message msg = new Message();
			msg.what = 2;
			if (result != null) {
				try {
					JSONObject json2 = new JSONObject(result)
							.getJSONObject("header");
					boolean reg = json2.getBoolean("result");
					Log.d(TAG, "xxxx" + result);
					if (reg) {
						msg.what = 1;
					}
				} catch (Exception e) {
					Log.e(TAG, "解析json格式错误", e);
				}
			}
			handler.sendMessage(msg);
		}
	};
	

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (Dialog != null) {
			Dialog.hide();
		}
	}

	
	/**
	 * Holds the activity only weakly, so a response arriving after the activity was collected is
	 * dropped. Being created in onCreate, it runs handleMessage on the main thread, where the
	 * views may be touched.
	 */
	private static class my_Handler extends Handler {
        WeakReference<Activity> mActivityReference;

        my_Handler(Activity activity) {
            mActivityReference=new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final ShowWordsActivity activity=(ShowWordsActivity) mActivityReference.get();
            if(activity!=null){
                switch(msg.what) {
                // Flips the stored flag and moves the count with it. For example, a flag of 0 with
                // count 5 becomes flag 1 with count 6. "count" must be stored as a Long for the
                // cast.
                case 1: //成功
                	activity.Dialog.hide();
                	int islike =   (int) activity.params.get("attach");
                	long count =   (long) activity.params.get("count");
                	if (islike == 0) {
                		islike = 1;
                		count++;
					}else {
						islike  = 0;
						count--;
					}
                	activity.params.put("attach", islike);
                	activity.params.put("count", count);
                	break;
                case 2: //失败
    				// Undoes the flip made in onClick, using the tag as the current state.
    				int tag = (int) activity.like_iv.getTag();
    				if (tag == 0) {
    					activity.likes(1);
    				} else {
    					activity.likes(0);
    				}
    				activity.Dialog.hide();
    				Toast.makeText(activity, "点赞失败", Toast.LENGTH_SHORT).show();
                    break;
                case 3: //删除成功
                	// Removes the local copy, then returns the position to the caller and
                	// finishes.
                	activity.deleteSqlTheme(activity.themeid);
                	activity.resultIntent(activity.position);
                	break;
                case 4: //删除失败
                	// The object is either the default network-error text or the server's reason,
                	// and it is shown as a toast.
                	if (msg.obj instanceof String) {
    					String reson = (String) msg.obj;
    					Toast.makeText(activity, reson,Toast.LENGTH_SHORT).show();
    					
    				}
                	break;
                }
            }
        }
    }

	
	
	@Override
	public void onCancel() {
		Log.d(TAG, "分享取消");
		Toast.makeText(this, "分享取消", Toast.LENGTH_SHORT).show();
		this.onResume();
	}

	@Override
	public void onComplete(Object response) {
		Log.d(TAG, "分享完成");
		Toast.makeText(this, "分享成功", Toast.LENGTH_SHORT).show();
		
	}

	@Override
	public void onError(UiError error) {
		Toast.makeText(this, "分享失败", Toast.LENGTH_SHORT).show();
		Log.d(TAG, "分享失败");
		this.onResume();
	}
	
	
	/**
	 * Returns the deleted item's list position with RESULT_OK so the starting screen can act on
	 * it, then closes this screen.
	 */
	private void resultIntent(int position) {
		Intent in = new Intent();
		in.putExtra("position", position);
		this.setResult(Activity.RESULT_OK, in);
		this.finish();
	}
	
	}
