/*
 * Shows the logged-in user's profile page: the face image, the nickname, the follow and fan
 * counts, and entries that open related screens. Lifecycle order matters: onAttach stores the host
 * activity, onActivityCreated wires the views and the handler, and onResume refreshes the user,
 * face and name and starts two worker threads that fetch the counts. The worker threads never
 * touch views; they post numbered messages to my_Handler, which applies them on the thread that
 * created it. Changing the face runs a picker screen and then a crop screen, uploads the cropped
 * file on a thread, and on success starts ReceiverService with the user id. The isCile flag
 * carries an in-progress face change across these steps.
 */
package com.belmenex.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belmenex.activity.MainActivity;
import com.belmenex.activity.find.MyActivityAy;
import com.belmenex.activity.setting.AttentionFansActivity;
import com.belmenex.activity.setting.EditeActivity;
import com.belmenex.activity.setting.GoldActivity;
import com.belmenex.activity.setting.MyshowAblumActivity;
import com.belmenex.activity.setting.SettingActivity;
import com.belmenex.activity.setting.UpdatePasswrodActivity;
import com.belmenex.addressbook.ClipPicActivity;
import com.belmenex.appliction.JpushApplication;
import com.belmenex.bean.User;
import com.belmenex.db.SQLiteUtil;
import com.belmenex.http.HttpUtil;
import com.belmenex.service.ReceiverService;
import com.belmenex.util.ImageCache;
import com.belmenex.util.ImageUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.welrevel.jnwn.liuyihui.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class FragmentMy extends Fragment implements View.OnClickListener, MainActivity.OnMenuListener {
    private String TAG = "FragmentMy";
    private ImageView icon_face;
    private TextView my_name, attention_count, fans_count;
    private my_Handler handler;
    private Activity activity;
    private DisplayImageOptions options;
    private User user;
    /**
     * True from the moment a new face is chosen until the upload reports success. While it is
     * true, onResume keeps the local preview instead of reloading the stored face. A failed upload
     * leaves it true.
     */
    private boolean isCile = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the views are looked up later in initView.
        return inflater.inflate(R.layout.my_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for intents, toasts, the application object and view lookups; the rest of the class
        // uses this field.
        this.activity = activity;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // loadCode runs first so that user is non-null before getFace, getNickname and the count
        // threads read it.
        loadCode();
        // Skipped during a face change because onActivityResult runs before this resume and has
        // already shown the new local file, which the stored face would otherwise replace.
        if (!isCile)
            ImageUtil.setFace(icon_face, user.getFace(), options);
        my_name.setText(user.getNickname());
        // Each resume starts two new fetch threads, whose results arrive later as messages 1 and
        // 2.
        initData();
        Log.d("fragment", "初始化加载");
    }

    private void loadCode() {
        // Reloads the logged-in user from the local database and hands it to the application, so
        // the face and id used below are not null when the fragment resumes without a user or
        // login code.
        if (user == null || User.logincode == null || User.logincode.length() == 0) {
            SQLiteUtil su = new SQLiteUtil(activity, 0L);
            user = su.loginUser();
            JpushApplication ja = (JpushApplication) activity.getApplication();
            ja.setUser(user);
            // The helper is closed once the user has been read; the returned User is kept in the
            // field and in the application.
            su.closeBd();
        }
    }

    /**
     * Runs from onActivityCreated, when the inflated layout is already part of the activity, so
     * the views can be found through activity.findViewById. The handler is created here on the
     * main thread, so messages posted by the worker threads are handled there.
     */
    private void initView() {
        handler = new my_Handler(this);
        JpushApplication ja = (JpushApplication) activity.getApplication();
        // Takes the user the application already holds; loadCode replaces it from the database on
        // resume when it or the login code is missing.
        user = ja.getUser_2();
        options = ImageCache.getOptions();
        icon_face = (ImageView) activity.findViewById(R.id.my_Icon);
        my_name = (TextView) activity.findViewById(R.id.my_name);
        attention_count = (TextView) activity.findViewById(R.id.my_attention_count);
        fans_count = (TextView) activity.findViewById(R.id.my_fans_count);

        activity.findViewById(R.id.my_attention_layout).setOnClickListener(this);
        activity.findViewById(R.id.my_fans_layout).setOnClickListener(this);
        activity.findViewById(R.id.my_linearlayout).setOnClickListener(this);
        activity.findViewById(R.id.my_linearlayout_4).setOnClickListener(this);
        activity.findViewById(R.id.my_photo_layout).setOnClickListener(this);
        activity.findViewById(R.id.my_linearlayout_5).setOnClickListener(this);
        activity.findViewById(R.id.my_linearlayout_6).setOnClickListener(this);
        // All of these share onClick below, which tells them apart by view id.
        activity.findViewById(R.id.change_photo_Btn).setOnClickListener(this);
    }

    private void initData() {
        new Thread(getAttention).start();
        new Thread(getFans).start();
    }

    @Override
    public void onClick(View arg0) {
        switch (arg0.getId()) {
        case R.id.my_photo_layout:
            Intent in = new Intent();
            in.setClass(activity, EditeActivity.class);
            activity.startActivity(in);
            break;
        case R.id.change_photo_Btn:// 更换头像
            // Set before launching the picker so that the resume following the picker and crop
            // screens does not redraw the old face.
            isCile = true;
            ImageUtil iu = new ImageUtil(activity);
            Intent ins = iu.createImage(1, true);
            // Request code 1 sends the picker's result to the crop step in onActivityResult.
            // Calling startActivityForResult on the fragment returns the result to this fragment.
            startActivityForResult(ins, 1);
            break;

        case R.id.my_attention_layout:
            Intent attentionIn = new Intent();
            // The same activity opens for both lists; only the type extra, attention or fans,
            // differs between this case and the next.
            attentionIn.putExtra("type", "attention");
            attentionIn.setClass(activity, AttentionFansActivity.class);
            activity.startActivity(attentionIn);
            break;
        case R.id.my_fans_layout:
            Intent fansIn = new Intent();
            fansIn.putExtra("type", "fans");
            fansIn.setClass(activity, AttentionFansActivity.class);
            activity.startActivity(fansIn);
            break;
        case R.id.my_linearlayout:
            Intent albumIn = new Intent();
            albumIn.setClass(activity, MyshowAblumActivity.class);
            activity.startActivity(albumIn);
            break;
        case R.id.my_linearlayout_6:
            Intent activityIn = new Intent();
            activityIn.setClass(activity, MyActivityAy.class);
            activity.startActivity(activityIn);
            break;
        case R.id.my_linearlayout_5:
            Intent goldIn = new Intent();
            goldIn.setClass(activity, GoldActivity.class);
            activity.startActivity(goldIn);
            break;
        case R.id.my_linearlayout_4:
            Intent settingIn = new Intent();
            settingIn.setClass(activity, SettingActivity.class);
            activity.startActivity(settingIn);
            break;
        }

    }

    @Override
    public void onMenuRight() {
        Log.d(TAG, "头部导航器右点击");
        toolsMenu();
    }

    @Override
    public void onMenuLeft() {
        Log.d(TAG, "头部导航器左点击");
    }

    /**
     * Posts an empty message with code 1 to the handler the host passes in; no obj is attached.
     */
    @Override
    public void setHanlder(Handler handler) {
        Message msg = new Message();
        msg.what = 1;
        handler.sendMessage(msg);
    }

    private void toolsMenu() {
        // The item order fixes the indices checked in onClick below: 0 edits the profile, 1
        // changes the password, and 2 changes the face by the same path as change_photo_Btn.
        CharSequence[] items = { "资料编辑", "修改密码", "修改头像" };
        AlertDialog.Builder bu = new AlertDialog.Builder(activity);
        bu.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                if (arg1 == 0) {
                    Intent in = new Intent();
                    in.setClass(activity, EditeActivity.class);
                    activity.startActivity(in);
                } else if (arg1 == 1) {
                    Intent in = new Intent();
                    in.setClass(activity, UpdatePasswrodActivity.class);
                    activity.startActivity(in);
                } else if (arg1 == 2) {// 修改头像
                    isCile = true;
                    ImageUtil iu = new ImageUtil(activity);
                    Intent ins = iu.createImage(1, true);
                    startActivityForResult(ins, 1);
                }
            }
        });
        bu.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This is a two-step flow. Request 1 is the picker, and its first selected path goes to
        // ClipPicActivity under request 21. Request 21 returns the cropped file path. Results
        // other than RESULT_OK are ignored, and isCile stays as it was set.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            List<String> path = data
                    .getStringArrayListExtra("select_result");
            Intent in = new Intent();
            in.putExtra("path", path.get(0));
            in.setClass(activity, ClipPicActivity.class);
            startActivityForResult(in,21);
        }
        if (requestCode == 21 && resultCode == Activity.RESULT_OK) {
            String filepath = data.getStringExtra("image");
            new updatePhoto(filepath).start();
            ImageUtil.setFace(icon_face, "file:///" + filepath, options);
        }
    }

    /**
     * Holds the fragment only weakly, so a pending message does not keep it reachable; once the
     * fragment is gone, messages are dropped. Codes 1 and 2 carry the fan and attention counts as
     * an Integer in obj, shown as (12) for 12. Code 3 means the upload succeeded: it starts the
     * service and clears isCile. Code 4 means the upload failed.
     */
    private static class my_Handler extends Handler {
        private WeakReference<Fragment> referenceFragment;

        my_Handler(Fragment fragment) {
            referenceFragment = new WeakReference<Fragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            FragmentMy fragment = (FragmentMy) referenceFragment.get();
            if (fragment != null) {
                switch (msg.what) {
                case 1:
                    int fanscount = (Integer) msg.obj;
                    fragment.fans_count.setText("(" + fanscount + ")");
                    break;
                case 2:
                    int attentioncount = (Integer) msg.obj;
                    fragment.attention_count.setText("(" + attentioncount + ")");
                    break;
                case 3:
                    Toast.makeText(fragment.activity, "头像更新成功", Toast.LENGTH_SHORT)
                            .show();
                    fragment.startService();
                    fragment.isCile = false;
                    break;
                case 4:
                    Toast.makeText(fragment.activity, "头像更新失败", Toast.LENGTH_SHORT)
                            .show();
                    break;
                }
            }

        }

    }

    /*************************************************** 线程 ***************************************************/
    // 上传头像
    private class updatePhoto extends Thread {
        private String path;

        updatePhoto(String path) {
            this.path = path;
        }

        @Override
        public void run() {
            HttpUtil http = new HttpUtil();
            String result = null;
            File[] params = { new File(path) };
            // The cropped file is sent as the only file part, with no other parameters.
            result = http.createPost("cd/user/updateFace", null, params);
            Message msg = new Message();
            // Failure code 4 is the default. Only a parsed response whose header result is true
            // turns it into 3, so a null response or bad JSON reports failure.
            msg.what = 4;
            if (result != null) {
                try {
                    JSONObject json = new JSONObject(result);
                    JSONObject json2 = json.getJSONObject("header");
                    boolean reg = json2.getBoolean("result");
                    Log.d(TAG, "" + result);
                    if (reg)
                        msg.what = 3;
                } catch (Exception e) {
                    Log.e(TAG, "解析json异常", e);
                }
            }
            handler.sendMessage(msg);
        }
    }

    /**
     * 开启服务
     */
    private void startService() {
        // Sends the user id with an update action; this runs only after a successful face upload,
        // from message 3.
        Intent in = new Intent(activity, ReceiverService.class);
        in.putExtra("id", user.getId());
        in.setAction("com.belmenex.intent.ACTION_USER_UPDATE");
        activity.startService(in);
    }

    /**
     * Fetches the fan count for the current user id and always posts message 1. The count is 0
     * when the response is null, the header result is false, or parsing fails. The count is read
     * from the top-level result field, not the header one: a response with header result true and
     * top-level result 12 shows (12).
     */
    private Runnable getFans = new Runnable() {

        @Override
        public void run() {
            HttpUtil httputil = new HttpUtil();
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("id", user.getId() + ""));
            String result = httputil.createGet("cd/attention/getFans",
                    params);
            Message msg = new Message();
            Log.d("setting", "  " + result);
            int fanscount = 0;
            if (result != null) {
                try {
                    JSONObject json = new JSONObject(result);
                    JSONObject json2 = json.getJSONObject("header");
                    boolean reg = json2.getBoolean("result");
                    if (reg) {
                        fanscount = json.getInt("result");
                    } else {
                        String reson = json2.getString("reason");
                        Log.e("setting", reson);
                    }
                } catch (Exception e) {
                    Log.e("setting", "粉丝数", e);
                }
            }
            msg.obj = fanscount;
            msg.what = 1;
            handler.sendMessage(msg);
        }
    };
    /**
     * Follows the same flow as getFans against the attentions endpoint, posting message 2 with the
     * count, or 0 on a null response, an error header or a parse failure.
     */
    private Runnable getAttention = new Runnable() {

        @Override
        public void run() {
            HttpUtil httputil = new HttpUtil();
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("id", user.getId() + ""));
            String result = httputil.createGet("cd/attention/getAttentions",
                    params);
            int attentioncount = 0;
            Log.d("setting", user.getId() + "  " + result);
            if (result != null) {
                try {
                    JSONObject json = new JSONObject(result);
                    JSONObject json2 = json.getJSONObject("header");
                    boolean reg = json2.getBoolean("result");
                    if (reg) {
                        attentioncount = json.getInt("result");
                    } else {
                        String reson = json2.getString("reason");
                        Log.e("setting", reson);
                    }
                } catch (Exception e) {
                    Log.e("setting", "关注数", e);
                }
            }

            Message msg = new Message();
            msg.obj = attentioncount;
            msg.what = 2;
            handler.sendMessage(msg);

        }
    };

}
