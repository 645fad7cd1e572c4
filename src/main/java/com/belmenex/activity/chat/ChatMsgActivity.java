/*
 * Runs a chat screen for one peer or one group, with text, hold-to-talk voice, picked pictures and
 * emoji input. Intent extras fill a conversation template in the msg field that keys every query
 * and every outgoing message. Background threads read and write SQLite and upload through a thread
 * pool. All screen updates go back through a weak-reference Handler under small integer codes.
 * Each outgoing row gets a local timestamp that is larger than any server timestamp seen so far,
 * and after each upload the row is updated by that timestamp. The send button's tag holds the
 * input mode: 0 sends text, 1 opens voice, 2 returns to the keyboard.
 */
package com.belmenex.activity.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belmenex.activity.BackActivity;
import com.belmenex.activity.HomepageAcivity;
import com.belmenex.adapter.ChatMsgViewAdapter;
import com.belmenex.addressbook.GroupDetailActivity;
import com.belmenex.bean.MsgBen;
import com.belmenex.bean.TimeSynchronous;
import com.belmenex.bean.User;
import com.belmenex.common.FaceCommmon;
import com.belmenex.db.SQLiteUtil;
import com.belmenex.http.HttpUtil;
import com.belmenex.service.ReceiverService;
import com.belmenex.speech.SpeechRecorder;
import com.belmenex.util.ImageUtil;
import com.belmenex.util.JsonUtil;
import com.belmenex.util.TimeUtil;
import com.belmenex.view.DropdownListView;
import com.belmenex.view.MyEditText;
import com.welrevel.jnwn.liuyihui.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Handles the emoji icon click from the input box and the pull-down header refresh, which loads
 * older history.
 */
public class ChatMsgActivity extends BackActivity implements	MyEditText.OnFaceClickListener,
		DropdownListView.OnRefreshListenerHeader{

	private String TAG="ChatMsgActivity";


	private Button menu_right;
	private DropdownListView mListView;
	private ChatMsgViewAdapter mLvAdapter;
	
	/**
	 * The action buttons, the hold-to-talk panel and the emoji grid share the space under the
	 * input bar, and each show path hides the other two before revealing its own.
	 */
	private LinearLayout ll_btn_container, speech_container,chat_face_container;
	//文字输入
	private MyEditText input;
	private TextView speech_tv,speech_tv_label;
	//发送消息类型切换
	private Button send;

	
	/**
	 * Records to a file whose path is read before stopRecorder so the file can still be sent or
	 * deleted afterwards.
	 */
	private SpeechRecorder speechUtil;
	private Timer timer;
	/**
	 * Seconds counted by handler code 2 while the timer runs; reset to 0 on release.
	 */
	private int speech_time=0;
	/**
	 * A recording is sent only when speech_time ends above this value.
	 */
	private int SPEECH_TIME_SMALL=2;
	private int SPEECH_TIME_BIG=60;

	/**
	 * Y position at touch-down; on release, a vertical drag of 250 px or more discards the
	 * recording.
	 */
	private float y;
	private myHandler_chat myhandler;
	/**
	 * Conversation template from the intent: p_id is the peer, belongid the group, and mtype 1
	 * marks a group; local variables named msg elsewhere shadow it.
	 */
	private MsgBen msg;
	private JsonUtil jutil;
	/**
	 * Static and recreated on every initViews call; runs the sendChat uploads.
	 */
	private static ExecutorService threadPool;
	private TimeUtil timeUtil;
	private HttpUtil httpclient;
	/**
	 * Image paths of this conversation, written by the loader thread and handed to the adapter
	 * under code 3.
	 */
	private List<String> ims;
	/**
	 * True from initViews or onResume until onPause; public and static so other components can
	 * read it.
	 */
	public static boolean isForeground=false;
	/**
	 * Registered once in onStart; the null check stops repeated onStart calls from registering it
	 * twice.
	 */
	private MessageBroadcastReceiver receiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//页面进入、退出时动画
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		// The layout must be set before initViews looks up views. loadData then fills msg before
		// onResume first reads it in loadBySqlite.
		setContentView(R.layout.chat_main);
		super.setBack();
		initViews();
		loadData();
	}


	/**
	 * 加载页面
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void initViews() {
		threadPool = Executors.newCachedThreadPool();
		jutil=new JsonUtil();
		myhandler=new myHandler_chat(this);
		timeUtil=new TimeUtil();
		isForeground=true;
		speechUtil=new SpeechRecorder(this);
	
		//消息listview
		mListView = (DropdownListView)findViewById(R.id.message_chat_listview);
		ll_btn_container=(LinearLayout) findViewById(R.id.ll_btn_container);
		input=(MyEditText) findViewById(R.id.input_sms);
		//语音输入按钮label
		speech_tv=(TextView) findViewById(R.id.speech_Input_label);
		speech_tv_label=(TextView) findViewById(R.id.speech_TextView);
		send = (Button)findViewById(R.id.send_sms);
		
		Button btn_more = (Button)findViewById(R.id.btn_more);
	
		speech_container = (LinearLayout)this.findViewById(R.id.speech_container);
		
		ImageView pic_btn = (ImageView)this.findViewById(R.id.btn_picture);
		ImageView speech_btn = (ImageView)this.findViewById(R.id.btn_speech_iv);
		ImageView face_btn = (ImageView)this.findViewById(R.id.btn_face_iv);
		ImageView location_btn = (ImageView)this.findViewById(R.id.btn_location);
		//消息适配器
		mLvAdapter = new ChatMsgViewAdapter(this);
		// Gives the adapter the same handler, so row actions can post the codes handled below.
		mLvAdapter.setHandler(myhandler);
		mListView.setAdapter(mLvAdapter);
		
		
		mListView.setOnRefreshListenerHead(this);
		// Touching the list collapses the keyboard and all panels and resets the button to voice
		// mode (tag 1). It returns false so the list still scrolls and refreshes.
		mListView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN) {
					//输入法隐藏
					hideSoftInputView();
					//默认消息（传文件）隐藏
					ll_btn_container.setVisibility(View.GONE);
					speech_container.setVisibility(View.GONE);
					// chat_face_container is assigned further down in initViews, before any touch
					// can reach this listener.
					if(chat_face_container.getVisibility()==View.VISIBLE) {
						chat_face_container.setVisibility(View.GONE);
					}
					Drawable d=getResources().getDrawable(R.drawable.chatting_setmode_voice_btn);
					send.setBackgroundDrawable(d);
					send.setText("");
					send.setTag(1);
					noClickExpression();
				}
				return false;
			}
		});

		//emoji表情
		FaceCommmon fcommon=new FaceCommmon(this,input);
		// The emoji panel is built bound to the input box, so picked emoji go straight into the
		// text.
		chat_face_container=fcommon.getFaceLayout();
		
		input.setOnClickListener(this);
		input.setListener(this);
		// Starts in voice mode because the input is empty.
		send.setTag(1);
		send.setOnClickListener(this);
		btn_more.setOnClickListener(this);
		
		pic_btn.setOnClickListener(this);
		speech_btn.setOnClickListener(this);
		face_btn.setOnClickListener(this);
		location_btn.setOnClickListener(this);
		
		//焦点改变监听
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				// Gaining focus means typing, so every panel is closed.
				if(hasFocus) {
					speech_container.setVisibility(View.GONE);
					chat_face_container.setVisibility(View.GONE);
					ll_btn_container.setVisibility(View.GONE);
					noClickExpression();
				}
			}
		});
		//输入框文字监听
		input.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Tag 2 means the voice panel is open; the text is cleared there, and that change
				// must not turn the button back into a send button.
				int tag=(Integer) send.getTag();
				Log.d(TAG, "看看inputinputinputtag值:" + tag);
				if(tag!=2) {
					ChatMsgActivity.this.isInputEmpty(s);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		speechTouch();
	}
	
	/**
	 * 语音触屏监听
	 */
	private void speechTouch() {
		// Hold-to-talk: down starts recording and a one-second timer, up stops and sends or
		// discards, and cancel discards.
		ImageView s_iv=(ImageView) findViewById(R.id.speech_imageview_btn);
		s_iv.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View view, MotionEvent event) {

				if(view.getId()==R.id.speech_imageview_btn) {
					if(event.getAction()==MotionEvent.ACTION_UP) {	
						// Example: down at y=900 and up at y=600 gives dy=-300; its absolute value
						// is not below 250, so the file is deleted as a failed recording.
						float dy= event.getY()-y;
						File saveFile=speechUtil.getPath();
						speechUtil.stopRecorder();
						if(saveFile!=null&&Math.abs(dy)<250.0F) {
							//语音时间过短不转发为语音消息
							if(speech_time>SPEECH_TIME_SMALL) {
								MsgBen m=getSpeech(saveFile.getAbsolutePath());
								// Voice messages go through handler code 6, the same path as text.
								Message msg=new Message();
								msg.what=6;
								msg.obj=m;
								myhandler.sendMessage(msg);
							}else {
								speechUtil.deleteFile(saveFile);
								Toast.makeText(ChatMsgActivity.this, "语音时间太短", Toast.LENGTH_SHORT).show();
							}
						}else {
							//语音录入失败，删除文件不转发语音消息
							speechUtil.deleteFile(saveFile);
							Toast.makeText(ChatMsgActivity.this, "语音录入失败", Toast.LENGTH_SHORT).show();

						}
						speech_tv.setVisibility(View.GONE);
						speech_tv.setText(R.string.speecj_start);
						speech_tv_label.setText("00:00");
						input.setVisibility(View.VISIBLE);
						// Nulling the timer also makes any tick already queued skip counting,
						// since code 2 checks for a timer.
						speech_time=0;
						if(timer!=null) {
							timer.cancel();
							timer=null;
						}

					}else if(event.getAction()==MotionEvent.ACTION_DOWN) {
						y=event.getY();
						//避免有片段语音没关闭
						speechUtil.stopRecorder();
						//开启语音录入
						speechUtil.startRecorder();
						speech_tv.setVisibility(View.VISIBLE);
						speech_tv.setText(R.string.speecj_end);
						input.setVisibility(View.GONE);

						// Cancels a leftover timer so only one ticks at a time.
						if(timer!=null) {
							timer.cancel();
						}
						timer=new Timer();
						timer.schedule(new timetask(), 0, 1000);
						
					}else if(event.getAction()==MotionEvent.ACTION_CANCEL) {
						//取消语音录入，删除录音文件
						File saveFile=speechUtil.getPath();
						speechUtil.stopRecorder();
						speechUtil.deleteFile(saveFile);
						speech_tv.setText(R.string.speecj_start);
						speech_tv_label.setText("00:00");
						if(timer!=null) {
							timer.cancel();
							timer=null;
						}
						
					}
					
				}
				return true;
			}
		});

	}
	/**
	 * 加载传入数据
	 * 
	 */
	private void loadData() {
		
		// Missing extras default to 0 or null; type 1 marks a group conversation.
		Intent intent=getIntent();
		//接收intent基本信息
		msg=new MsgBen();
		msg.p_id=intent.getLongExtra("id",0);
		msg.face=intent.getLongExtra("face",0);
		msg.name=intent.getStringExtra("name");
		msg.mtype=intent.getIntExtra("type", 0);
		msg.belongid=intent.getLongExtra("groupid", 0);
		msg.datetime=intent.getLongExtra("timestamp", 0);
		//设置标题
		super.setHeadTitle(msg.name);

		//设置右侧按钮
		Drawable d = null;
		// The header's right icon opens group members for groups and the peer's profile otherwise
		// (see finish_btn in onClick).
		if(msg.mtype==1) {
			d=getResources().getDrawable(R.drawable.icon_group_members);
			super.setRightImage(d);
		}else {
			d=getResources().getDrawable(R.drawable.icon_username);
			super.setRightImage(d);
		}
		
	}
	/**
	 * 新线程加载
	 */
	private void loadBySqlite(){
		// Runs on a new thread each call. It reads messages bounded by msg.datetime and the image
		// list, resets the unread count, then posts code 3.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				//读取聊天记录
				SQLiteUtil su=new SQLiteUtil(ChatMsgActivity.this);
				List<MsgBen> m=su.getChatMsg(msg.p_id, msg.belongid, msg.mtype, msg.datetime);
				ims=su.getImagesFromChat(msg.p_id, msg.belongid, msg.mtype);
				// Unread counts are keyed by group id for groups and by peer id otherwise.
				su.updateReadCount(msg.mtype == 1 ? msg.belongid : msg.p_id, 0, new Date().getTime());
				su.closeBd();
				// This local shadows the field; the field has already been read above.
				Message msg=new Message();
				msg.what=3;
				msg.obj=m;
				myhandler.sendMessage(msg);
			}
		}).start();
	}
	/**
	 * 输入框文字监听，为空和不为空处理
	 * @param str
	 */
	private void isInputEmpty(CharSequence str) {
		// Example: typing "a" gives tag 0 and the send label; deleting it gives tag 1 and the
		// voice icon.
		Log.d(TAG,"看看tag值:"+str);
		if(TextUtils.isEmpty(str)){
			Drawable d=getResources().getDrawable(R.drawable.chatting_setmode_voice_btn);
			send.setBackgroundDrawable(d);
			send.setText("");
			send.setTag(1);
		}else {
			Drawable d=getResources().getDrawable(R.drawable.button_shape);
			send.setBackgroundDrawable(d);
			send.setText(R.string.sendLabel);
			send.setTag(0);
		}
	}

	@Override
	public void onClick(View view) {
		// The base class handles its own views first, then this switch handles the chat views.
		super.onClick(view);

		switch (view.getId()) {
			// The header's right button opens group details (id = group, type 1) or the peer's
			// homepage (id = peer).
			case R.id.finish_btn:
				Intent intent=new Intent();
				intent.putExtra("name", msg.name);
				intent.putExtra("face", msg.face);
				if(msg.mtype==1) {
					intent.putExtra("id", msg.belongid);
					intent.putExtra("type", 1);
					intent.setClass(this, GroupDetailActivity.class);
				}else {
					intent.putExtra("id", msg.p_id);
					intent.setClass(this, HomepageAcivity.class);
				}
				startActivity(intent);
				break;
	
			case R.id.btn_more:
				hideSoftInputView();
				speech_container.setVisibility(View.GONE);
				chat_face_container.setVisibility(View.GONE);
				// The panel appears 300 ms after the keyboard hide request; showSpeech, showFace
				// and OnFaceClick use the same delay.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						ll_btn_container.setVisibility(View.VISIBLE);
					}
				}, 300);
				break;
				
			case R.id.input_sms:
				speech_container.setVisibility(View.GONE);
				ll_btn_container.setVisibility(View.GONE);
				if(chat_face_container.getVisibility()==View.VISIBLE) {
					noClickExpression();
							
					chat_face_container.setVisibility(View.GONE);
					
				}
				// Re-evaluates the button mode from the current text.
				CharSequence str=input.getText();
				isInputEmpty(str);
				break;
	
			case R.id.send_sms:
				//发送
				int tag=(Integer) send.getTag();
				Log.d(TAG, "看看tag值:" + tag);
				// Tag 0 sends text, 1 switches to voice, 2 switches back to the keyboard.
				switch (tag) {
				case 0:
					String reply=input.getText().toString();
					if(!TextUtils.isEmpty(reply)) {
						MsgBen m=getTxt(reply);
						Message m_chat=new Message();
						m_chat.what=6;
						m_chat.obj=m;
						myhandler.sendMessage(m_chat);
						// Clearing the text fires the watcher, which puts the button back to tag
						// 1.
						input.setText("");
					}else {
						Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
					}
					break;
				case 1:
						showSpeech();
						send.setTag(2);
					break;
				case 2:
					hideSpeech();
					send.setTag(1);
					break;					
				default:
					break;
				}
				break;
				
			case R.id.btn_picture:
				
				// Request code 1 is matched in onActivityResult.
				Intent in =new ImageUtil(this).createImage();
				//选择图片回调
				startActivityForResult(in,1);
				break;
			// The voice icon does the same as tag 1 on the send button.
			case R.id.btn_speech_iv:
				showSpeech();
				send.setTag(2);
				break;
			case R.id.btn_face_iv:
				showFace();
				break;
			default:
				break;
		}
	}

	/**
	 * 隐藏语音输入界面
	 */
	private void hideSpeech() {
		// Callers set the tag; here only the panels and the button look change.
		input.setFocusable(true);
		showSoftInputView();
		ll_btn_container.setVisibility(View.GONE);
		chat_face_container.setVisibility(View.GONE);
		speech_container.setVisibility(View.GONE);
		
		send.setText("");
		Drawable d=getResources().getDrawable(R.drawable.chatting_setmode_voice_btn);
		send.setBackgroundDrawable(d);
	}

	/**
	 * 显示语音输入界面
	 */
	private void showSpeech() {
		// The input is cleared inside the delayed runnable. By then the caller has already set tag
		// 2, so the watcher leaves the keyboard icon in place.
		hideSoftInputView();
		ll_btn_container.setVisibility(View.GONE);
		chat_face_container.setVisibility(View.GONE);
		send.setText("");
				
		new Handler().postDelayed(new Runnable() {
			public void run() {
				speech_container.setVisibility(View.VISIBLE);
				input.setText("");
			}
		}, 300);
		Drawable d=getResources().getDrawable(R.drawable.jianpan);
		send.setBackgroundDrawable(d);
	}
	/**
	 * 显示表情
	 */
	private void showFace() {

		hideSoftInputView();
		ll_btn_container.setVisibility(View.GONE);
		speech_container.setVisibility(View.GONE);
		new Handler().postDelayed(new Runnable() {
			public void run() {
				chat_face_container.setVisibility(View.VISIBLE);
			}
		}, 300);
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful pick for request 1 is handled; other results fall through.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {

			// Each picked path becomes its own picture message, stored and uploaded here, so the
			// batch is shown with code 7 rather than code 6, which would save each message again.
			List<String> path = data.getStringArrayListExtra("select_result");
			
			List<MsgBen> l=new LinkedList<MsgBen>();
			Message msg=new Message();
			Log.d(TAG, "图片列表"+path);
			int size=path.size();
			for(int i=0;i<size;i++) {
				String p=path.get(i);
				MsgBen mb=getPictrue(p);
				l.add(mb);
				saveSqlite(mb);
			}
			msg.what=7;
			msg.obj=l;
			myhandler.sendMessage(msg);
			return;
		}

	}

	/**
	 * Last timestamp handed out or seen from the server, shared by all instances and guarded by
	 * the class lock.
	 */
	private static long lastTimestamp;

	/**
	 * 本地时间戳: S_CHATMSG 以 TIMESTAMP 为键, 每条发出的消息 (一次选的多张图片也是) 各取一个,
	 * 且大于已收到的服务器时间戳, 以免与已发出的行相同
	 */
	private static synchronized long newTimestamp() {
		// Example: for two pictures picked in the same millisecond, with the clock at 1000, the
		// first gets 1000 and the second 1001. After the server has returned 1500, a clock of 1000
		// yields 1501.
		long t = TimeSynchronous.getTime();
		lastTimestamp = t > lastTimestamp ? t : lastTimestamp + 1;
		return lastTimestamp;
	}

	/**
	 * Raises the floor so later local timestamps stay above server timestamps.
	 */
	private static synchronized void seenTimestamp(long t) {
		lastTimestamp = Math.max(lastTimestamp, t);
	}

	/**
	 * 获取图片发送消息对象
	 * 
	 * @param path
	 * @return
	 */
	private MsgBen getPictrue(String path) {
		MsgBen m = new MsgBen();
		// Content is a small JSON with a "p" array and type "local". ctype 2 is picture, and
		// sendChat maps it to "p". Status 2 is also what resetSave writes, and sendChat later
		// stores 0 on success or 1 on failure.
		m.content = "{\"p\":[\"" + path + "\"],\"type\":\"local\"}";
		m.face = user.getFace();
		m.name = user.getNickname();
		m.p_id = msg.p_id;
		m.s_id = user.getId();
		m.dir = 1;
		m.ctype = 2;
		m.mtype = msg.mtype;
		m.time = TimeSynchronous.changeTime();
		m.status = 2;
		m.timestamp = newTimestamp();
		m.belongid = msg.belongid;
		return m;

	}

	/**
	 * 获取文字发送消息对象
	 * 
	 * @return
	 */
	private MsgBen getTxt(String reply) {
		MsgBen m = new MsgBen();
		// 文字需转义，避免引号等字符破坏JSON结构
		m.content = "{\"t\":[" + JSONObject.quote(reply) + "],\"type\":\"local\"}";
		m.face = user.getFace();
		m.name = user.getNickname();
		m.p_id = msg.p_id;
		m.s_id = user.getId();
		m.dir = 1;
		m.ctype = 0;
		m.mtype = msg.mtype;
		m.time = TimeSynchronous.changeTime();
		m.status = 2;
		m.timestamp = newTimestamp();
		m.belongid = msg.belongid;
		return m;
	}
	/**
	 * 获取语音发送消息对象
	 * @param path
	 * @return
	 */
	private MsgBen getSpeech(String path) {
		MsgBen m = new MsgBen();
		m.face = user.getFace();
		m.name = user.getNickname();
		m.p_id = msg.p_id;
		m.s_id = user.getId();
		// ctype 1 is voice, and sendChat maps it to "s" with the recorded file attached.
		m.content = "{\"s\":[\"" + path + "\"],\"type\":\"local\"}";
		m.dir = 1;
		m.ctype = 1;
		m.mtype = msg.mtype;
		m.time = TimeSynchronous.changeTime();
		m.status = 2;
		m.timestamp = newTimestamp();
		m.belongid = msg.belongid;
		return m;
	
	}

	
	/**
	 * 取消表情输入框绑定
	 */
	private void noClickExpression() {

		// setBounds is required because setCompoundDrawables draws with the drawable's own bounds.
		Drawable d = getResources().getDrawable(R.drawable.chat_emo_normal);
		d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
		input.setCompoundDrawables(null, null, d, null);
		// The tag records which icon is showing.
		input.setTag(R.drawable.chat_emo_normal);
	}


	@Override
	public void onRefresh() {
		// Loads history older than the first row shown, or older than now if the list is empty,
		// then posts code 4 after 300 ms.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				//聊天记录
				SQLiteUtil su = new SQLiteUtil(ChatMsgActivity.this);
				List<MsgBen> lm;
				lm = su.getChatMsgByDatetime(msg.p_id, msg.belongid, msg.mtype,
						mLvAdapter.getCount() > 0 ? mLvAdapter.getItem(0).timestamp : new Date().getTime());
				su.closeBd();
				Message msg = new Message();
				msg.what = 4;
				// arg1 carries the row count from before the load.
				msg.arg1 = mLvAdapter.getCount();
				msg.obj = lm;
				myhandler.sendMessageDelayed(msg, 300);
			}
		}).start();
	}

	public void hideSoftInputView() {

		InputMethodManager manager = ((InputMethodManager) this
				.getSystemService(Activity.INPUT_METHOD_SERVICE));

		// Hides the keyboard only when the window is not in the hidden state and some view has
		// focus.
		if (this.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (this.getCurrentFocus() != null)
				manager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public void showSoftInputView() {
		
		InputMethodManager manager = ((InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE));
		// toggleSoftInput flips the keyboard, so it shows only if the keyboard is currently
		// hidden.
		manager.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);

	}
	/**
	 * 消息广播接收器
	 */
	private class MessageBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// A pushed chat message reloads the whole list from SQLite.
			if ("com.belmenex.intent.CHAT_MESSAGE_ACTION".equals(intent.getAction())) {
				Log.d(TAG, "消息推送:" + intent.getAction());
				loadBySqlite();

			}
			if ("com.belmenex.intent.ACTION_NEWMESSAGE_COMPLETE".equals(intent.getAction())) {
				long t = intent.getLongExtra("time", 0);

				Log.d(TAG, "数据库数据戳数据:" + t);
				// Stores the new-message timestamp in User before reloading.
				User.MsgTimestamp = t;
				loadBySqlite();


			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (receiver == null) {
			receiver = new MessageBroadcastReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.belmenex.intent.CHAT_MESSAGE_ACTION");
			intentFilter.addAction("com.belmenex.intent.ACTION_NEWMESSAGE_COMPLETE");
			registerReceiver(receiver, intentFilter);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops voice playback in the adapter when the screen goes away.
		mLvAdapter.onSpeechStop();
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	@Override
	protected void onResume() {
		isForeground=true;
		super.onResume();
		// Reloads on every return to the screen, so messages stored while it was paused appear.
		loadBySqlite();
	}

	@Override
	protected void onPause() {
		isForeground=false;
		super.onPause();
	}

	@Override
	public void OnFaceClick() {

		// Toggles the emoji panel after closing the keyboard and the other panels.
		hideSoftInputView();
		speech_container.setVisibility(View.GONE);
		ll_btn_container.setVisibility(View.GONE);
		new Handler().postDelayed(new Runnable() {

			public void run() {
				if(chat_face_container.getVisibility()==View.GONE) {
					chat_face_container.setVisibility(View.VISIBLE);
				}else {
					chat_face_container.setVisibility(View.GONE);
				}
			}
		}, 300);
		
	}
	
	/**
	 * 不是好友时提示先添加好友
	 */
	private void isFriends() {
		
		// Offers to open the peer's homepage so they can be added as a friend first.
		Dialog dialog = new AlertDialog.Builder(this)
		.setMessage("不是好友，请先添加好友")
		.setPositiveButton("确定",new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						Intent in = new Intent();
						in.putExtra("id", msg.p_id);
						in.putExtra("face", msg.face);
						in.putExtra("name", msg.name);
						in.setClass(ChatMsgActivity.this, HomepageAcivity.class);
						startActivity(in);
					}
				})
		.setNegativeButton("取消",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int whichButton) {

					}
				}).create();// 创建
		dialog.show();

	}
	/**
	 * 存储到SQLite
	 * 
	 * @param chat
	 */
	private void saveSqlite(final MsgBen chat) {
		// Writes the row, then queues the upload. parseString turns the stored JSON into what
		// sendChat expects: a file path for picture and voice, or the text itself.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				SQLiteUtil su = new SQLiteUtil(ChatMsgActivity.this);
				su.updateChatMsg(chat);
				su.closeBd();
				String content = jutil.parseString(chat.ctype, chat.content);
				threadPool.execute(new sendChat(content, chat.timestamp, chat.ctype));

			}
		}).start();

	}
	/**
	 * 重新发送数据功能
	 * 
	 * @param chat
	 */
	private void resetSave(final MsgBen chat) {
		// Resend gives the row a fresh timestamp, time and status 2, looked up by its old
		// timestamp, then uploads under the new timestamp.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String time = TimeSynchronous.changeTime();
				// A new timestamp keeps the resent row's key above all earlier keys.
				long timestamp = newTimestamp();
				SQLiteUtil su = new SQLiteUtil(ChatMsgActivity.this);
				su.resendByTimstamp(chat.timestamp, timestamp, time, 2);
				su.closeBd();
				String content = jutil.parseString(chat.ctype, chat.content);
				threadPool.execute(new sendChat(content, timestamp, chat.ctype));

			}
		}).start();

	}
	/**
	 * Uploads one message; the server reply or failure is written back to the row keyed by tm.
	 */
	private class sendChat implements Runnable {
		private File[] files = null;
		private long tm;
		private String content,type;

		public sendChat(String content, long tm, int type) {
			this.tm = tm;
			this.content = content;
			// Picture and voice attach the file at the content path; empty or null content sends
			// no file.
			if (type == 2 || type == 1) {
				if (content != null && content.length() > 0) {
					files = new File[] { new File(content) };
				}
				this.type = (type == 2 ? "p" : "s");
			} else {

				this.type = "t";

			}
		}

		@Override
		public void run() {
			try {
				httpclient = new HttpUtil();
				Map<String, String> params = new HashMap<String, String>();
				params.put("text", content);

				// mtype 0 posts to "chats" with the peer id and anything else to "group" with the
				// group id; ct is the local timestamp the server echoes back.
				params.put("type", (msg.mtype == 0 ? "chats" : "group"));
				params.put("ctype", type);
				params.put("p", msg.mtype == 0 ? msg.p_id + "" : msg.belongid + "");
				params.put("ct", tm + "");
				String result = httpclient.createPost("cd/msg/send",params, files);
				Log.d(TAG, tm + "xxxxx对话模式：" + result);
				SQLiteUtil su = new SQLiteUtil(ChatMsgActivity.this);
				Message msg = new Message();

				if (result != null) {
					try {
						JSONObject json = new JSONObject(result);
						JSONObject header = json.getJSONObject("header");
						boolean isTrue = header.getBoolean("result");
						if (isTrue) {
							// On success, the row found by the echoed ct takes the server
							// timestamp and status 0. seenTimestamp keeps later local keys above
							// it.
							JSONObject data = json.getJSONObject("result");
							long ct = data.getLong("ct");
							long timestamp = data.getLong("timestamp");
							su.updateChatByTimstamp(ct, timestamp, 0);
							seenTimestamp(timestamp);
							msg.what = 1;
						} else {
							// A rejected reply, a bad body or no reply all mark the row with
							// status 1 and post code 5.
							msg.what = 5;
							su.updateChatByTimstamp(tm, tm, 1);

						}
					} catch (Exception e) {
						Log.e(TAG, "对话模式异常", e);
						msg.what = 5;
						su.updateChatByTimstamp(tm, tm, 1);
					}

				} else {
					msg.what = 5;
					su.updateChatByTimstamp(tm, tm, 1);
				}
				su.closeBd();
				myhandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	/**
	 * Holds the activity weakly so queued messages do not keep a destroyed screen alive; a cleared
	 * reference drops the message.
	 */
	private static class myHandler_chat extends Handler {
		WeakReference<Activity> mActivityReference;

		myHandler_chat(Activity activity) {
			mActivityReference = new WeakReference<Activity>(activity);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			final ChatMsgActivity activity = (ChatMsgActivity) mActivityReference.get();
			
			if (activity != null) {

				switch (msg.what) {
					// Code 1 follows a successful upload and asks ReceiverService to fetch new
					// messages.
					case 1 :
						try {

							Intent in = new Intent(activity,ReceiverService.class);
							in.setAction("com.belmenex.intent.ACTION_NEWMESSAGE");
							activity.startService(in);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					// Code 2 is a recording tick; it counts only while a timer exists.
					case 2:
						try {
							if(activity.timer!=null) {
								activity.speech_time+=1;
								activity.speech_tv_label.setText(activity.timeUtil.getVoiceRecorderTime(activity.speech_time));
							}
							
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					// Code 3 replaces the list with a full reload; an empty result keeps the
					// current rows, and the images are always set.
					case 3 :
						if (msg.obj instanceof List<?>) {
							List<MsgBen> mlist = (List<MsgBen>) msg.obj;

							if (mlist.size() > 0) {
								activity.mLvAdapter.setData(mlist);
								activity.mLvAdapter.refresh();
								activity.mListView.setSelection(activity.mLvAdapter.getCount()-1);	
								
							}
						}
						activity.mLvAdapter.setImages(activity.ims);
						break;
					// Code 4 adds older history; the header refresh is always finished, even on an
					// empty result.
					case 4 :
						if (msg.obj instanceof List<?>) {
							List<MsgBen> hist = (List<MsgBen>) msg.obj;

							if (hist.size() > 0) {
								activity.mLvAdapter.hist(hist);
								activity.mLvAdapter.prepert();
							}
						}
						activity.mListView.onRefreshCompleteHeader();
						
						break;
					case 5 :
						// 重新读取, 失败的行显示重发图标
						activity.loadBySqlite();
						Toast.makeText(activity, "发送失败", Toast.LENGTH_SHORT).show();
						break;

					// Code 6 shows and stores a new outgoing message, unless its mtype is 7, which
					// opens the friend prompt instead.
					case 6 :
						MsgBen m=(MsgBen)msg.obj;
						if(m.mtype==7) {
							activity.isFriends();
							return;
						}
						activity.mLvAdapter.setItem(m);
						activity.mListView.setSelection(activity.mLvAdapter.getCount()-1);
						activity.saveSqlite(m);
						break;
					// Code 7 appends picture messages that onActivityResult has already stored.
					case 7:
						
						if(msg.obj instanceof List<?>) {
							List<MsgBen> l=(List<MsgBen>) msg.obj;
							if (l.size() > 0) {
								activity.mLvAdapter.appendList(l);
								activity.mListView.setSelection(activity.mLvAdapter.getCount()-1);
							}
						}
						break;
					// Code 8 shows a row again and resends it through resetSave.
					case 8:
						MsgBen mb=(MsgBen) msg.obj;
						//修改显示
						activity.mLvAdapter.setItem(mb);
						activity.mListView.setSelection(activity.mLvAdapter.getCount()-1);
						//重传并修改数据库
						activity.resetSave(mb);
						break;
					default :
						break;
				}

			}
		}
	}
	/**
	 * 录音计时
	 */
	public class timetask extends TimerTask{

		@Override
		public void run() {
			// Runs on the Timer thread, so it only posts code 2 for the handler to apply on the
			// main thread.
			Message msg = new Message();
			msg.what = 2;
			myhandler.sendMessage(msg);

		}

	}

}
