/*
 * Shows the comments for one post in two modes, picked by the `type` value in the launching
 * intent: 0 for a show post and any other value for a friends-circle theme. On each resume,
 * initData loads comments. Show mode asks ReceiverService to fetch them, and the result comes back
 * through a broadcast. Circle mode reads local Sqlite3 tables on a worker thread. Sending, liking
 * and deleting each run an HTTP post on a background thread, which reports back to My_Handler with
 * a numeric code; the handler then updates the adapter, the input bar and the local database on
 * the main thread. Between callbacks, `replyb` holds the current reply target, and
 * `like_im`/`like_count_tv` hold the row views from the last like tap.
 */
package com.belmenex.activity.show;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belmenex.activity.BackActivity;
import com.belmenex.activity.HomepageAcivity;
import com.belmenex.adapter.FriendsCircleAdapter;
import com.belmenex.bean.FriendsCricle;
import com.belmenex.bean.Reply;
import com.belmenex.common.FaceCommmon;
import com.belmenex.db.SQLiteUtil;
import com.belmenex.db.Sqlite3;
import com.belmenex.http.HttpUtil;
import com.belmenex.service.ReceiverService;
import com.belmenex.service.task.ShowCommentTask;
import com.belmenex.view.MyEditText;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.welrevel.jnwn.liuyihui.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Serves as its own listener for the face icon in MyEditText and for the adapter's row callbacks
 * (comment, like, reply, long press, delete). Every callback that touches the network or database
 * hands its result to `handler` instead of touching views off the main thread.
 */
public class ShowCommentActivity extends BackActivity implements MyEditText.OnFaceClickListener,
        FriendsCircleAdapter.onFriendsCircle {

    private String TAG = "ShowCommentActivity";
    /**
     * Created in initView before any worker thread can exist, so every background post has a
     * target.
     */
    private My_Handler handler;
    private ListView listView;
    private MyEditText inputSms_et;
    private View blocked_view;
    private LinearLayout friendsc_edit_layout;
    private Button send_sms;
    private LinearLayout chat_face_container; //表情工具条布局文件
    private FriendsCircleAdapter fcadapter;
    /**
     * Built in accpetData. In show mode it carries the whole post, because the show list is this
     * single item. In circle mode only its theme id is set. Several methods declare a local `fc`
     * that hides this field.
     */
    private FriendsCricle fc; //接收数据
    /**
     * 0 selects show mode and anything else selects circle mode. It chooses the load path, the
     * send endpoint, the like type string, and whether the reply, long-press and delete callbacks
     * do anything.
     */
    private int type; //分清时是从秀场还是从朋友圈进来的
    /**
     * The reply target read by code 3 and by both send threads. onComment replaces it with a Reply
     * holding only theme id and position. onReplyComment fills in the replied-to author. An
     * overlay touch or a circle reload replaces it with an empty Reply.
     */
    private Reply replyb = new Reply();
    /**
     * Set by onLike and read later by like() and likeCount() when code 2 arrives. A second like
     * tap before the first answer points these at the newer row.
     */
    private ImageView like_im;
    private TextView like_count_tv;

    /**
     * Created and registered once in onStart, and unregistered only in onDestroy, so it keeps
     * receiving while the activity is stopped.
     */
    private CommentBroadcastReceiver receiver;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);
        setContentView(R.layout.show_comment_layout);
        super.setBack();
        // initView must run first because it creates `fcadapter`, which accpetData configures; in
        // the other order, accpetData would dereference a null adapter.
        initView();
        accpetData();

    }

    private void initView() {
        // The loading indicator is hidden only by handler code 1, after the data arrives.
        super.showLoading();
        super.setHeadTitle(R.string.comment_title);
        listView = (ListView) findViewById(R.id.listView);
        friendsc_edit_layout = (LinearLayout) findViewById(R.id.friendsc_edit_layout);
        handler = new My_Handler(this);
        this.inputSms_et = (MyEditText) findViewById(R.id.input_sms);
        this.send_sms = (Button) findViewById(R.id.send_sms);
        // Both the send button and taps on the input field are routed to onClick, which tells them
        // apart by view id.
        send_sms.setOnClickListener(this);
        inputSms_et.setOnClickListener(this);
        // Routes taps on the input's face icon to OnFaceClick.
        inputSms_et.setListener(this);
        //给adapter传递监听事件
        fcadapter = new FriendsCircleAdapter(this);
        listView.setAdapter(fcadapter);
        fcadapter.setListener(this);
        // FaceCommmon builds the emoji panel bound to this input. Its visibility is switched by
        // OnFaceClick, by focus changes, by taps on the input and by touches on the overlay.
        FaceCommmon fcommon = new FaceCommmon(this, inputSms_et);
        chat_face_container = fcommon.getFaceLayout();
        // ImageLoader pauses image loading while the list scrolls and while it flings (the two
        // `true` arguments), then resumes when scrolling stops.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader
                .getInstance(), true, true));
        //监听输入框的焦点变化事件
        inputSms_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When the input gains focus, the keyboard takes over, so the emoji panel is
                // hidden and the face icon is reset to its normal drawable.
                if (hasFocus) {
                    chat_face_container.setVisibility(View.GONE);
                    noClickExpression();
                }
            }

        });
        inputSms_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The overlay shown while a reply is being written; hide() makes a touch on it cancel the
        // compose state.
        blocked_view = findViewById(R.id.friendscricle_rlayout);
        hide(blocked_view);
    }


    //接收跳转传入的数据
    @SuppressWarnings({"deprecation", "unchecked"})
    private void accpetData() {
        Intent in = getIntent();
        fc = new FriendsCricle();
        // The "attach" extra must be a map with `themeid` as a Long and `type` as an Integer; the
        // unboxing casts throw if either is absent or of another type.
        Map<String, Object> params = (Map<String, Object>) in.getSerializableExtra("attach");
        long themeid = (Long) params.get("themeid");
        this.type = (Integer) params.get("type");
        fc.setThemeId(themeid);
        // Show mode needs every post field because the receiver displays `fc` itself as the only
        // list row. The map must also hold id, face and count as Long, data and attach as Integer,
        // and name, content, time and pictrue as String.
        if (type == 0) {
            fcadapter.setIsFinish(2);
            long pid = (Long) params.get("id");
            long face = (Long) params.get("face");
            String nickname = (String) params.get("name");
            String content = (String) params.get("content");
            String time = (String) params.get("time");
            int dataType = (Integer) params.get("data");
            long count = (Long) params.get("count");
            int islike = (Integer) params.get("attach");
            String pic = (String) params.get("pictrue");
            fc.setId(pid);
            fc.setFace(face);
            fc.setName(nickname);
            fc.setTime(time);
            fc.setType(dataType);
            fc.setIsLike(islike);
            fc.setContent(content);
            // Likes are kept as text; code 2 parses them back, treating an empty string as 0.
            fc.setLikes(String.valueOf(count));
            fc.setPath(pic);
            Drawable d = getResources().getDrawable(R.drawable.icon_my01);
            super.setRightImage(d);

        } else {
            // Circle mode sets only the theme id on `fc`; the rows come from the database in
            // initData.
            fcadapter.setIsFinish(1); //圈子
            super.setVisabale();
        }
    }

    //隐藏界面
    private void hide(View view) {
        // Only views that are not EditText or Button get the listener. The touch clears the emoji
        // panel, the edit bar, the keyboard, the typed text, the overlay and the reply target.
        // Returning false lets the touch continue to the view's normal handling.
        if (!(view instanceof EditText) && !(view instanceof Button)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View v, MotionEvent event) {
                    chat_face_container.setVisibility(View.GONE);
                    friendsc_edit_layout.setVisibility(View.GONE);
                    hideSoftInputView();
                    inputSms_et.setText("");
                    blocked_view.setVisibility(View.GONE);
                    replyb = new Reply();
                    return false;
                }
            });
        }
    }

    //加载数据
    private void initData() {
        // Show mode does no loading itself. Code 8 starts ReceiverService, and the comments arrive
        // later through ACTION_SHOW_COMMENT_COMPLETE in CommentBroadcastReceiver.
        if (type == 0) {
            Log.d(TAG, "秀场加载数据");
            Message msg = new Message();
            msg.what = 8;
            handler.sendMessage(msg);
        } else {
            Log.d(TAG, "朋友圈加载数据" + fc.getThemeId());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Sqlite3 sql = new Sqlite3(ShowCommentActivity.this);
                    // Loads the rows belonging to this theme, then attaches to each row the
                    // replies stored under that row's own theme id before posting the list as code
                    // 1. Code 1 ignores an empty list but still hides the loading indicator.
                    List<FriendsCricle> fctheme = sql.getThemesBelong(fc.getThemeId());
                    Log.d(TAG, "朋友圈加载数据 " + fctheme);
                    int size = fctheme.size();
                    FriendsCricle fc;
                    for (int i = 0; i < size; i++) {
                        fc = fctheme.get(i);
                        long themeid = fc.getThemeId();
                        fc.setReply(sql.getReply(themeid));
                    }
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = fctheme;
                    handler.sendMessage(msg);
                }
            }).start();
        }
    }

    @Override
    public void onClick(View v) {
        // The base class handles its own views first; this switch then handles only this screen's
        // ids.
        super.onClick(v);
        switch (v.getId()) {
            // Opens the author's homepage with the id, name and face from `fc`. accpetData fills
            // these only in show mode.
            case R.id.finish_btn:
                Intent in = new Intent();
                in.putExtra("id", fc.getId());
                in.putExtra("name", fc.getName());
                in.putExtra("face", fc.getFace());
                in.setClass(this, HomepageAcivity.class);
                startActivity(in);
                break;
            case R.id.send_sms://发布
                CharSequence text = inputSms_et.getText();
                // TextUtils.isEmpty is true for both null and zero-length text, so nothing is sent
                // for an empty field.
                if (TextUtils.isEmpty(text)) {
                    Toast.makeText(this, "输入不能为空", Toast.LENGTH_LONG).show();
                } else {
                    if (replyb != null) {
                        // Code 3 is queued first so the comment appears at once. The network
                        // thread runs at the same time and later answers with code 4 or 6 on
                        // success, or 7 on failure. Both read `replyb`, and nothing between these
                        // steps changes it.
                        Message msg = new Message();
                        msg.what = 3;
                        msg.obj = text.toString();
                        handler.sendMessage(msg);
                        if (type == 0) {
                            new showRunnable(text.toString()).start();
                        } else {
                            new FCRunnable(text.toString()).start();
                        }
                    }
                }
                break;
            case R.id.friendscricle_rlayout:
                Toast.makeText(this, "点击", Toast.LENGTH_SHORT).show();
                break;
            // Tapping the input while the emoji panel is open closes the panel and restores the
            // normal face icon.
            case R.id.input_sms:
                if (chat_face_container.getVisibility() == View.VISIBLE) {
                    noClickExpression();
                    chat_face_container.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }

    }

    //输入框事件监听
    @Override
    public void OnFaceClick() {
        // The keyboard is asked to close first. When the panel is not visible, it is made visible
        // only after 300 ms on the main looper, so the keyboard has time to close before the panel
        // takes its place.
        hideSoftInputView(); //隐藏软键盘
        if (chat_face_container.getVisibility() == View.VISIBLE) { //隐藏表情控件
            chat_face_container.setVisibility(View.GONE);
        } else {
            new Handler().postDelayed(new Runnable() { //显示表情控件
                @Override
                public void run() {
                    chat_face_container.setVisibility(View.VISIBLE);
                }
            }, 300);
        }

    }

    //隐藏软键盘
    private void hideSoftInputView() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Skipped only when the window's soft input mode is exactly SOFT_INPUT_STATE_HIDDEN.
        // HIDE_NOT_ALWAYS leaves a keyboard that was shown with SHOW_FORCED on screen.
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            imm.hideSoftInputFromWindow(inputSms_et.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    //显示软键盘
    public void showSoftInputView() {
        InputMethodManager imm = (InputMethodManager) inputSms_et.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // showSoftInput needs the field to hold focus, so callers request focus on the input just
        // before calling this.
        imm.showSoftInput(inputSms_et, 0);
    }

    //回复朋友圈事件
    @Override
    public void onComment(Object obj) {
        // Replying to the post itself: focus goes to the input, the hint names the post author,
        // and the overlay appears. The edit bar ends up visible after these steps.
        FriendsCricle fc = (FriendsCricle) obj;
        inputSms_et.setFocusable(true);
        inputSms_et.setFocusableInTouchMode(true);
        inputSms_et.requestFocus();
        inputSms_et.setHint("回复:" + fc.getName());
        friendsc_edit_layout.setVisibility(View.GONE);
        blocked_view.setVisibility(View.VISIBLE);
        if (friendsc_edit_layout.getVisibility() != View.VISIBLE) {
            friendsc_edit_layout.setVisibility(View.VISIBLE);
        }
        showSoftInputView();
        // Scrolls the tapped row so that its top sits 200 pixels below the top of the list,
        // keeping it visible above the keyboard.
        listView.setSelectionFromTop(fc.getPosition(), 200);
        // A fresh Reply carries only theme id and position. Its parent and author fields keep the
        // defaults of Reply, and FCRunnable sends those defaults as `rid` and `pid`.
        replyb = new Reply();
        replyb.setThemeId(fc.getThemeId());
        replyb.setPosition(fc.getPosition());
    }

    //点赞事件
    @Override
    public void onLike(Object obj, View likeImage, View likeCountView) {
        FriendsCricle fc = (FriendsCricle) obj;
        // Kept so code 2 can update the icon and count of the tapped row once the server answers.
        this.like_im = (ImageView) likeImage;
        this.like_count_tv = (TextView) likeCountView;

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpUtil httpUtil = new HttpUtil();
                List<BasicNameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("id", "" + fc.getThemeId()));
                // The type string tells the praise endpoint which kind of item is liked:
                // ALBUMGROUP in show mode, COF in circle mode.
                params.add(new BasicNameValuePair("type", type == 0 ? "ALBUMGROUP" : "COF"));
                String result = httpUtil.createPost("cd/praise/", params);
                Message msg = new Message();
                // Starts as failure code 5 and becomes 2 only when the response's header.result is
                // true. A null response or a parse error leaves it at 5.
                msg.what = 5;
                msg.obj = fc;
                if (result != null) {
                    JSONObject json;
                    try {
                        json = new JSONObject(result).getJSONObject("header");
                        boolean reg = json.getBoolean("result");
                        Log.d(TAG, "xxxx" + result);
                        if (reg) {
                            msg.what = 2; //点赞成功
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "解析json格式错误", e);
                    }
                }
                handler.sendMessage(msg);
            }
        }).start();

    }


    //回复评论事件
    @Override
    public void onReplyComment(Object obj) {
        // Only circle mode reacts. A reply whose author id equals the signed-in user's id cannot
        // be answered.
        if (this.type != 0) {
            Reply r = (Reply) obj;
            if (r.getS_id() == user.getId()) {
                Toast.makeText(this, "不能回复自己", Toast.LENGTH_SHORT).show();
            } else {
                inputSms_et.setFocusable(true);
                inputSms_et.setFocusableInTouchMode(true);
                inputSms_et.requestFocus();
                inputSms_et.setHint("回复:" + r.getS_name());
                friendsc_edit_layout.setVisibility(View.GONE);
                blocked_view.setVisibility(View.VISIBLE);
                if (friendsc_edit_layout.getVisibility() != View.VISIBLE) {
                    friendsc_edit_layout.setVisibility(View.VISIBLE);
                }
                showSoftInputView();
                // Unlike onComment, this updates `replyb` in place. Only these six fields change;
                // any other field keeps its earlier value. P_id becomes the tapped reply's id, and
                // S_id/S_name/S_face its author. FCRunnable sends these as `rid` and `pid`, and
                // code 3 uses the S_ fields as the parent of the echoed reply.
                replyb.setS_name(r.getS_name());
                replyb.setP_id(r.getId());
                replyb.setS_id(r.getS_id());
                replyb.setS_face(r.getS_face());
                replyb.setPosition(r.getPosition());
                replyb.setThemeId(r.getThemeId());
            }
        }
    }

    //更改输入表情状态
    private void noClickExpression() {
        Drawable d = getResources().getDrawable(R.drawable.chat_emo_normal);
        // setCompoundDrawables draws nothing unless the drawable has bounds, so the bounds are set
        // to its minimum size first.
        d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
        inputSms_et.setCompoundDrawables(null, null, d, null);
        // The tag records which face icon is currently shown on the input.
        inputSms_et.setTag(R.drawable.chat_emo_normal);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // The null check makes repeated onStart calls register the receiver only once.
        if (receiver == null) {
            receiver = new CommentBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.belmenex.intent.ACTION_FRIENDSCRICLE_COMPLETE");
            intentFilter.addAction("com.belmenex.intent.ACTION_FRIENDSCRICLE_PUSH_COMMON");
            intentFilter.addAction("com.belmenex.intent.ACTION_SHOW_COMMENT_COMPLETE");
            registerReceiver(receiver, intentFilter);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "详细评论暂停");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "详细评论启动");
        // Runs on every resume, including the first one after onCreate, so the list is reloaded
        // each time the screen returns.
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "详细评论销毁");
        if (receiver != null) unregisterReceiver(receiver);  //注销广播
    }

    //删除朋友圈主题
    @Override
    public void onDeleteTheme(long themeid, int position) {
        // Only circle mode deletes themes. The message starts as code 10 with a network-error
        // text. Success turns it into code 12 carrying the row position, and a server refusal
        // keeps code 10 with the server's reason. A parse error keeps the default. Any other
        // exception is only printed, and no message is sent.
        if (this.type != 0) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        HttpUtil httpUtil = new HttpUtil();
                        List<BasicNameValuePair> params = new ArrayList<>();
                        params.add(new BasicNameValuePair("themeid", "" + themeid));
                        String result = httpUtil.createPost("cd/cof/deleteTheme", params);
                        Message msg = new Message();

                        Log.d(TAG, " 删除发布的朋友圈题:" + result);
                        msg.what = 10;
                        msg.obj = "网络异常";
                        if (result != null) {
                            JSONObject json;
                            try {
                                json = new JSONObject(result).getJSONObject("header");
                                boolean reg = json.getBoolean("result");
                                if (reg) {
                                    msg.what = 12;
                                    msg.obj = position;
                                } else {
                                    String reson = json.getString("reason");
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
    }

    //评论事件长按
    @Override
    public void onLongClick(long t_sid, long sid, int parent, int children) {
        // Offered only in circle mode, and only when the signed-in user's id equals `t_sid` or
        // `sid`. The dialog has one item at index 0, which posts code 9 with the row index in arg1
        // and the reply index in arg2.
        if (this.type != 0) {
            Log.d(TAG, parent + "回复的长按事件" + children);
            if ((this.user != null && t_sid == user.getId()) || (this.user != null && user.getId() == sid)) {
                CharSequence[] items = {"删除"};
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            Message msg = new Message();
                            msg.what = 9;
                            msg.arg1 = parent;
                            msg.arg2 = children;
                            handler.sendMessage(msg);
                        }
                    }
                });
                builder.show();
            }
        }
    }

    //删除主题记录
    private void deleteSqlTheme(final long themeid) {
        // Runs after the server confirms a theme deletion (code 12), so the local copy goes away
        // only after the server's copy.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SQLiteUtil sql = new SQLiteUtil(ShowCommentActivity.this); //删除主题
                sql.deleteThemeById(themeid);
                sql.closeBd();
            }
        }).start();
    }

    //删除回复记录
    private void deleteSqlReply(final long replyid) {
        // Runs after the server confirms a reply deletion (code 11).
        new Thread(new Runnable() {
            @Override
            public void run() {
                SQLiteUtil sql = new SQLiteUtil(ShowCommentActivity.this); //删除回复
                sql.deleteReplyById(replyid);
                sql.closeBd();
            }
        }).start();
    }

    //删除评论
    private void deleteReply(final long replyid, final int position, final int children) {
        // Follows the same pattern as onDeleteTheme. Success becomes code 11 with the row index
        // and reply index, so the handler can remove that reply from memory.
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpUtil httpUtil = new HttpUtil();
                    List<BasicNameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("replyid", "" + replyid));
                    String result = httpUtil.createPost("cd/cof/deleteReply", params);
                    Message msg = new Message();
                    Log.d(TAG, position + " 删除发布的回复:" + result);
                    msg.what = 10;
                    msg.obj = "网络异常";
                    if (result != null) {
                        JSONObject json;
                        try {
                            json = new JSONObject(result).getJSONObject("header");
                            boolean reg = json.getBoolean("result");
                            if (reg) {
                                msg.what = 11;
                                msg.arg1 = position;
                                msg.arg2 = children;
                            } else {
                                String reson = json.getString("reason");
                                msg.obj = reson;
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "删除发布的回复", e);
                        }
                    }
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /*
	 * 广播接收，处理推送
	 * */
    private class CommentBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("CommentBroadcastReceiver", "" + intent.getAction());
            // A completed circle sync reloads the rows from the database and drops any pending
            // reply target.
            if (intent.getAction().equals("com.belmenex.intent.ACTION_FRIENDSCRICLE_COMPLETE")) {
                initData();
                replyb = new Reply();
            }
            // A pushed circle comment reloads the rows but keeps the reply target, so a reply
            // being written stays aimed at its target.
            if (intent.getAction().equals("com.belmenex.intent.ACTION_FRIENDSCRICLE_PUSH_COMMON")) {
                initData(); //此处归详细评论推送
            }
            // Show comments come from ShowCommentTask's static result. That result replaces the
            // replies of the single fc, which is shown as a one-item list through code 1; a null
            // result shows fc as it was. Unread records for the theme are cleared either way.
            if (intent.getAction().equals("com.belmenex.intent.ACTION_SHOW_COMMENT_COMPLETE")) {
                List<Reply> replies = ShowCommentTask.getResult();
                List<FriendsCricle> scommon = new ArrayList<>();
                Message msg;
                if (replies != null) {
                    fc.setReply(replies);
                }
                scommon.add(fc);
                msg = new Message();
                msg.obj = scommon;
                msg.what = 1;
                handler.sendMessage(msg);

                update(fc.getThemeId());
            }
        }

    }

    //删除未读消息记录
    private void update(final long themeid) {
        // Clears the unread records for this theme on a worker thread once its show comments have
        // been displayed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Sqlite3 sql = new Sqlite3(ShowCommentActivity.this);
                sql.deleteUnread(themeid);
                sql.closeDB();
            }
        }).start();
    }

    //点赞//点击加
    private int like() {
        // The like icon's tag must already hold an Integer, or the unboxing cast throws. Tag 0
        // switches to the pressed icon and sets the tag to 1; any other value switches to the
        // normal icon and sets it to 0. The new tag is returned.
        int tag = (Integer) this.like_im.getTag();
        Drawable d;
        if (tag == 0) {
            d = getResources().getDrawable(
                    R.drawable.icon_like_pressed);
            this.like_im.setTag(1);
            tag = 1;
        } else {
            d = getResources().getDrawable(R.drawable.icon_like_nrom);
            this.like_im.setTag(0);
            tag = 0;
        }
        this.like_im.setImageDrawable(d);
        return tag;
    }

    //记录该朋友圈是否被点赞
    private void updateLike(final long themeid, final int islike) {
        // Stores the new like state locally. Code 2 calls this only in circle mode, so show-mode
        // likes are not written to Sqlite3.
        new Thread(new Runnable() {
            public void run() {
                Sqlite3 sql = new Sqlite3(ShowCommentActivity.this);
                sql.updateIslike(themeid, islike);
                sql.closeDB();
            }
        }).start();
    }

    //点赞计数
    private long likeCount(long count) {
        // Reads the tag before like() flips it, so tag 0 means this tap adds a like. For example,
        // count 5 with tag 0 shows "(6)". With tag 1, count 3 shows "(2)", while counts 1 and 0
        // both show "(0)", so the count never drops below zero.
        int tag = (Integer) this.like_im.getTag();
        if (tag == 0) {
            count += 1;
            this.like_count_tv.setText("(" + count + ")");
        } else {
            count = count - 1 > 0 ? count - 1 : 0;
            this.like_count_tv.setText("(" + count + ")");
        }
        return count;
    }

    /**
     * Holds the activity through a WeakReference so queued messages don't keep a finished screen
     * alive; if it has been collected, the message is dropped. Codes: 1 data loaded, 2 like ok, 3
     * echo the sent comment, 4 circle comment ok, 5 like failed, 6 show comment ok, 7 send failed,
     * 8 request show comments, 9 delete chosen, 10 error toast, 11 reply deleted, 12 theme
     * deleted.
     */
    private static class My_Handler extends Handler {
        WeakReference<Activity> mActivityReference;

        My_Handler(Activity activity) {
            mActivityReference = new WeakReference<Activity>(activity);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            final ShowCommentActivity activity = (ShowCommentActivity) mActivityReference.get();
            if (activity != null) {
                Intent serviceIntent;
                List<FriendsCricle> data;
                switch (msg.what) {
                    case 1:
                        if (msg.obj instanceof List<?>) {
                            data = (List<FriendsCricle>) msg.obj;
                            // An empty list leaves the adapter's current rows in place.
                            if (data.size() > 0) {
                                activity.fcadapter.setData(data);
                            }
                        }
                        activity.hideLoading();
                        break;
                    case 2: //点赞
                        if (msg.obj instanceof FriendsCricle) {
                            FriendsCricle fc = (FriendsCricle) msg.obj;
                            long count = 0;
                            if (fc.getLikes().length() > 0) {
                                count = Long
                                        .parseLong(fc.getLikes());
                            }
                            // likeCount must run before like(), because it reads the old tag to
                            // decide between adding and removing a like.
                            count = activity.likeCount(count);
                            fc.setLikes("" + count);
                            int tag = activity.like();
                            if (activity.type != 0)
                                activity.updateLike(fc.getThemeId(), tag);
                        }
                        break;
                    case 3:  //评论
                        String content = (String) msg.obj;
                        // The send button stays disabled until code 4, 6 or 7 re-enables it.
                        activity.send_sms.setEnabled(false);
                        activity.hideSoftInputView();
                        activity.chat_face_container
                                .setVisibility(View.GONE);
                        activity.friendsc_edit_layout
                                .setVisibility(View.GONE);
                        // Builds the local echo of the sent comment: the sender is the signed-in
                        // user, and the parent comes from the S_ fields of `replyb`. It is placed
                        // at the position stored in `replyb`.
                        Reply re = new Reply();
                        re.setThemeId(activity.replyb.getThemeId());
                        re.setS_id(activity.user.getId());
                        re.setS_face(activity.user.getFace());
                        re.setS_name(activity.user.getNickname());
                        re.setP_id(activity.replyb.getS_id());
                        re.setP_name(activity.replyb.getS_name());
                        re.setContent(content);
                        re.setP_face(activity.replyb.getS_face());
                        re.setPosition(activity.replyb.getPosition());
                        activity.fcadapter.setReply(re);
                        activity.inputSms_et.setText("");
                        activity.blocked_view.setVisibility(View.GONE);
                        break;
                    case 4: //圈子评论成功处理
                        // A circle comment succeeded, so ReceiverService is started with
                        // ACTION_FRIENDSCRICLE; the send button is re-enabled and the overlay
                        // hidden.
                        serviceIntent = new Intent(activity,
                                ReceiverService.class);
                        serviceIntent
                                .setAction("com.belmenex.intent.ACTION_FRIENDSCRICLE");
                        activity.startService(serviceIntent);
                        activity.send_sms.setEnabled(true);
                        activity.blocked_view.setVisibility(View.GONE);
                        break;
                    case 5:
                        Toast.makeText(activity, "点赞失败", Toast.LENGTH_SHORT).show();
                        break;
                    case 6: //秀场评论成功处理
                        // Reloading in show mode goes through code 8, so the fresh list arrives
                        // later through the broadcast.
                        activity.initData();
                        activity.send_sms.setEnabled(true);
                        activity.blocked_view.setVisibility(View.GONE);
                        break;
                    case 7:
                        Toast.makeText(activity, "发送失败", Toast.LENGTH_SHORT).show();
                        activity.send_sms.setEnabled(true);
                        // Reloading drops the comment that code 3 showed before the server answered.
                        activity.initData();
                        break;
                    case 8://请求秀场详细评论
                        serviceIntent = new Intent(activity,
                                ReceiverService.class);
                        serviceIntent.putExtra("data", activity.fc.getThemeId());
                        serviceIntent
                                .setAction("com.belmenex.intent.ACTION_SHOW_COMMENT");
                        activity.startService(serviceIntent);
                        break;
                    case 9: //删除
                        int position = msg.arg1;
                        int children = msg.arg2;
                        // `position` indexes the adapter rows and `children` indexes that row's
                        // replies. Only the reply's id is sent to the server; the list is not
                        // changed until code 11.
                        FriendsCricle fc = (FriendsCricle) activity.fcadapter.getItem(position);
                        List<Reply> replies = fc.getReply();
                        int size = replies.size();
                        Reply r;
                        if (size > 0) {
                            r = replies.get(children);
                            activity.deleteReply(r.getId(), position, children);
                        } else {
                            Toast.makeText(activity, "未知错误", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 10:
                        if (msg.obj instanceof String) {
                            String reson = (String) msg.obj;
                            Toast.makeText(activity, reson, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 11: //服务器删除回复成功
                        position = msg.arg1;
                        children = msg.arg2;
                        fc = (FriendsCricle) activity.fcadapter.getItem(position);
                        replies = fc.getReply();
                        size = replies.size();
                        if (size > 0) {
                            // The reply is read before it is removed, so its id is still available
                            // for the local delete after the list refreshes.
                            r = replies.get(children);
                            replies.remove(children);
                            activity.fcadapter.refresh();//刷新
                            activity.deleteSqlReply(r.getId());
                        } else {
                            Toast.makeText(activity, "未知错误", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 12: //主题删除成功
                        // The row is fetched before the adapter removes it, so its theme id can
                        // still be passed to deleteSqlTheme.
                        if (msg.obj instanceof Integer) {
                            position = (Integer) msg.obj;
                            fc = (FriendsCricle) activity.fcadapter.getItem(position);
                            activity.fcadapter.remove(position);
                            activity.deleteSqlTheme(fc.getThemeId());
                        }
                    default:
                        break;
                }
            }
        }
    }

    //秀场评论
    private class showRunnable extends Thread {

        private String content;

        public showRunnable(String content) {
            this.content = content;
        }

        @Override
        public void run() {
            HttpUtil httpUtil = new HttpUtil();
            List<BasicNameValuePair> params = new ArrayList<>();
            // Sends the theme id, the text and the parent id from `replyb`. The message defaults
            // to failure code 7 and becomes 6 only when header.result is true. On a refusal the
            // server's reason is attached, but code 7 shows a fixed toast.
            params.add(new BasicNameValuePair("id", "" + replyb.getThemeId()));
            params.add(new BasicNameValuePair("content", "" + content));
            params.add(new BasicNameValuePair("parentid", "" + replyb.getP_id()));
            String result = httpUtil.createPost("cd/show/review", params);
            Message msg = new Message();
            msg.what = 7;
            if (result != null) {
                JSONObject json;
                try {
                    json = new JSONObject(result).getJSONObject("header");
                    boolean reg = json.getBoolean("result");
                    Log.d(TAG, "xxxx" + result);
                    if (reg) {
                        msg.what = 6;

                    } else {
                        String reson = json.getString("reason");
                        msg.obj = reson;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "parse json error", e);
                }
            }
            handler.sendMessage(msg);
        }

    }

    //朋友圈评论
    private class FCRunnable extends Thread {

        private String content;

        public FCRunnable(String content) {
            this.content = content;
        }

        @Override
        public void run() {
            HttpUtil httpUtil = new HttpUtil();
            List<BasicNameValuePair> params = new ArrayList<>();
            // The circle endpoint takes the theme as `fid`, the text as `t`, the replied-to reply
            // as `rid` and its author as `pid`. For a comment on the post itself, the last two
            // carry the defaults of the fresh Reply made in onComment.
            params.add(new BasicNameValuePair("fid", "" + replyb.getThemeId()));
            params.add(new BasicNameValuePair("t", "" + content));
            params.add(new BasicNameValuePair("rid", "" + replyb.getP_id()));
            params.add(new BasicNameValuePair("pid", "" + replyb.getS_id()));
            String result = httpUtil.createPost("cd/cof/addReply", params);
            Message msg = new Message();
            msg.what = 7;
            if (result != null) {
                JSONObject json;
                try {
                    json = new JSONObject(result).getJSONObject("header");
                    boolean reg = json.getBoolean("result");
                    Log.d(TAG, "xxxx" + result);
                    if (reg) {
                        // Failure, a null response and a parse error all end as code 7, which
                        // re-enables the send button and reloads the list.
                        msg.what = 4; //评论成功
                    } else {
                        String reson = json.getString("reason");
                        msg.obj = reson;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "parse json error", e);
                }
            }
            handler.sendMessage(msg);
        }
    }
}
