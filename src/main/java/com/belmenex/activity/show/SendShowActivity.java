/*
 * Lets the user write a text post with up to nine local photos and send it to the friends circle,
 * the album, or both. Photos come from URIs in the launching intent, from a picker result, and
 * from deletions returned by a preview screen. ablumlist and flowlayout's children are kept in
 * step, so child i shows photo i and carries tag i, followed by a "+" tile while there are fewer
 * than nine. Finish passes the text, a settings flag and the files to httputil.ayanPost, and each
 * response becomes a message for m_handler (1 circle success, 2 failure, 3 album success). A
 * circle success starts ReceiverService, and the screen closes when SendFCSReceiver gets a
 * completion broadcast.
 */
package com.belmenex.activity.show;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belmenex.activity.BackActivity;
import com.belmenex.activity.find.AlbumShowActivity;
import com.belmenex.bean.User;
import com.belmenex.http.HttpUtil;
import com.belmenex.util.ImageCache;
import com.belmenex.util.ImageUtil;
import com.belmenex.view.DialogView;
import com.belmenex.view.FlowLayout;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.welrevel.jnwn.liuyihui.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送照片
 * 发送到2个页面
 * 1、相簿（秀场）
 * 2、朋友圈
 */
public class SendShowActivity extends BackActivity implements View.OnClickListener{
    /**
     * Log tag for upload results and parse errors.
     */
    private String TAG = SendShowActivity.class.getSimpleName();
    private FlowLayout flowlayout;  //容器
    /**
     * Absolute file paths of the chosen photos in display order; a path's index is also the tag on
     * its thumbnail and the flowlayout child position, so the list and the layout must change
     * together.
     */
    private List<String> ablumlist = new ArrayList<String>(); /*照片*/
    private DisplayImageOptions options;
    private TextView  otherTextview; /*相册本更多设置*/
    private EditText send_edit; /*发送内容*/
    /**
     * Shows the visibility choice from the dialog; send never reads it.
     */
    private TextView isshowTextview; /*可见选择*/
    private HttpUtil httputil;
    private LinearLayout share_layout; /*分享设置*/
    private ImageView show_iv; /*是否分享到相册*/
    private ImageView circle_iv; /*是否分享到朋友圈*/
    private ProgressDialog pg;

    /**
     * Created in acceptedData during onCreate, so it runs on the main thread and can touch views
     * for the HTTP callbacks.
     */
    private m_Handler m_handler;
    /**
     * Non-null only between the first onStart and onDestroy; the null check in onStart relies on
     * this.
     */
    private SendFCSReceiver Receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        setContentView(R.layout.ablum_send__layout);
        super.setBack();
        // initView must run first: acceptedData draws thumbnails, which need flowlayout and
        // options to be set.
        initView();
        acceptedData();
    }

    private void acceptedData(){
        m_handler = new m_Handler(this);
        Intent in = getIntent();
        int type = in.getIntExtra("type",0);
        // Type 1 means the intent carries image URIs under "data"; any other type starts with no
        // photos but still picks the share defaults in isShow.
        if(type==1){
            @SuppressWarnings("unchecked")
            ArrayList<Uri> urilist = in.getParcelableArrayListExtra("data");
            if(urilist!=null){
                int size;
                // At most the first nine URIs are read, so unresolvable URIs among them leave
                // fewer than nine photos.
                if (urilist.size()>9){
                    size=9;
                }else{
                    size=urilist.size();
                }

                for (int i=0;i<size;i++){
                    Uri uri = urilist.get(i);
                    String img_path = getPath(uri);
                    // A URI that gives no file path is skipped.
                    if(img_path==null) continue;
                    // The path is added before markeView because markeView tags the thumbnail with
                    // ablumlist.size()-1.
                    ablumlist.add(img_path);
                    markeView(img_path);
                }
            }
        }

        // Adds the "+" tile last, and only while another photo still fits.
        if (ablumlist.size()<9){
            markeView("");
        }

        isShow(type);
    }

    /**
     * Turns a URI into a file path: no scheme or file: gives the URI path, content: reads the
     * MediaStore DATA column of the first row, and any other scheme, an empty cursor or a missing
     * column gives null.
     */
    private String getPath(Uri uri){
        String img_path=null;
        String scheme=uri.getScheme();
        if(scheme==null){
            img_path = uri.getPath();
        }else if(ContentResolver.SCHEME_FILE.equals(scheme)){
            img_path = uri.getPath();
        }else if(ContentResolver.SCHEME_CONTENT.equals(scheme)){
            String[] proj = { MediaStore.Images.Media.DATA };
            Cursor cursor = getContentResolver().query(uri,proj,null,null, null);
            if ( null != cursor ) {
                if (cursor.moveToFirst()) {
                    int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (column_index > -1) {
                        img_path = cursor.getString(column_index);
                    }
                }
                // Closed whether or not a row was found.
                cursor.close();
            }
        }
        return img_path;
    }

    /**
     * 是否分享到相簿，或朋友圈
     */
    private void isShow(int i) {
        share_layout = (LinearLayout) findViewById(R.id.show_share_layout);
        RelativeLayout fcs = (RelativeLayout) findViewById(R.id.friends_circle_share);
        RelativeLayout ss = (RelativeLayout) findViewById(R.id.show_share);
        show_iv = (ImageView) findViewById(R.id.show_choose);
        circle_iv = (ImageView) findViewById(R.id.circle_choose);

        fcs.setTag(R.id.friends_circle_share);
        ss.setTag(R.id.show_share);

        fcs.setOnClickListener(this);
        ss.setOnClickListener(this);

        // The tags hold the share flags read by send ("1" means send there): type 2 picks the
        // circle only, type 3 the album only, and any other type picks the circle and also shows
        // the share_layout so the user can change it.
        switch (i){
            case 2:
                show_iv.setTag(0);
                circle_iv.setTag(1);

                break;
            case 3:
                show_iv.setTag(1);
                circle_iv.setTag(0);
                break;
            default:
                show_iv.setTag(0);
                circle_iv.setTag(1);
                share_layout.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Binds the views and sets the view tags that onClick switches on; the layout containers carry
     * their own ids as tags.
     */
    private void initView(){
        httputil = new HttpUtil();
        super.setRightTitle(R.string.finish_title);
        super.setHeadTitle(R.string.send_show_title);
        options = ImageCache.getOptions();

        flowlayout = (FlowLayout) findViewById(R.id.send_pictrue_list);
        send_edit = (EditText) findViewById(R.id.send_edit);

        LinearLayout isshowl = (LinearLayout) findViewById(R.id.isshowlook_layout);
        isshowl.setTag(R.id.isshowlook_layout);

        LinearLayout otherl = (LinearLayout) findViewById(R.id.send_other_seting);
        otherl.setTag(R.id.send_other_seting);

        otherTextview = (TextView) findViewById(R.id.other_layout_title);
        isshowTextview = (TextView) findViewById(R.id.isshow_layout_title);

        // Tag 0 is the starting state of the more-settings toggle, sent as "other" by send.
        otherTextview.setTag(0);
        isshowl.setOnClickListener(this);
        otherl.setOnClickListener(this);

        // One progress dialog is reused for every send and dismissed by the handler or the
        // receiver.
        pg = DialogView.init(this, "操作中...");

    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /*获取本地图片*/
        if(requestCode==3&&resultCode==RESULT_OK){
            // Request 3 is the picker started from the "+" tile, returning absolute paths under
            // "select_result".
            List<String> path = data.getStringArrayListExtra("select_result");
            //移除"+"号
            int count = flowlayout.getChildCount();
            if (count > 0) {
                flowlayout.removeViewAt(count - 1);
            }
            int size = path.size();
            /*保存到集合内*/
            for (int i = 0; i < size; i++) {
                String p = path.get(i);
                ablumlist.add(p);
                /*绘制缩略图*/
                markeView(p);
            }
            /*增加"+"号*/
            if (ablumlist.size() < 9) {
                markeView("");
            }
        }
        /*获取删除的图片*/
        if(requestCode==101&&resultCode==RESULT_OK){
            try {
                /*要删除的图片位置*/
                List<String> del_list = data.getStringArrayListExtra("data");
                int size = del_list.size(); /*计算删除的图片个数*/
                /*原已满9张时补回"+"号*/
                if (ablumlist.size()==9&&size>0){
                    // With nine photos there is no "+" tile; it is appended at the end, so the
                    // removals below still hit photo positions and the tile keeps its drawable
                    // tag, not an index.
                    markeView("");
                }
                // Each position counts in the list as it stood after the deletes before it, so
                // the photo and its thumbnail are removed one after the other.
                for (int i = 0; i < size; i++) {
                    //获取要删除的图片位置
                    int index = Integer.parseInt(del_list.get(i));
                    //从保存的集合内移除
                    ablumlist.remove(index);
                    //移除对应的缩略图
                    flowlayout.removeViewAt(index);
                }
                // The thumbnails left take their new indices as tags.
                for (int i = 0; i < ablumlist.size(); i++) {
                    flowlayout.getChildAt(i).findViewById(R.id.gridview_ItemImage).setTag(i);
                }

            }catch (Exception e){
                Log.e(TAG,"删除图片",e);
            }
        }
    }
    /**
     * 绘制图片内容
     */
    private void markeView(String path){
        // Appends one thumbnail: an empty path makes the "+" tile tagged with its drawable id, any
        // other path a photo tile tagged with the last index of ablumlist.
        LayoutInflater inflater = LayoutInflater.from(this);
        View v1 = inflater.inflate(R.layout.ablum_gridview_item, flowlayout, false);
        final ImageView iv = (ImageView) v1.findViewById(R.id.gridview_ItemImage);
        if(path.length()>0){
            String paths = ImageDownloader.Scheme.FILE.wrap(path);
            ImageLoader.getInstance().loadImage(paths, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view,
                                              Bitmap loadedImage) {

                    iv.setImageBitmap(loadedImage);
                }
            });
            iv.setTag(ablumlist.size()-1);
        }else{
            Drawable d2 = getResources().getDrawable(R.drawable.add_pictrue_bg);
            iv.setImageDrawable(d2);
            iv.setTag(R.drawable.add_pictrue_bg);
        }

        // Every tile routes clicks to onClick, which tells them apart by tag.
        iv.setOnClickListener(this);
        flowlayout.addView(v1);
    }

    @Override
    public void onClick(View view) {
        // The view-id switch handles the finish button and the two share toggles; every other
        // click falls through to the tag switch below.
        super.onClick(view);
        switch (view.getId()){
            case R.id.finish_btn:
                String content=send_edit.getText().toString();
                // Empty text blocks sending even when photos are chosen.
                if (content.length()==0){
                    Toast.makeText(this,"内容不能为空",Toast.LENGTH_SHORT).show();
                    return;
                }
                pg.setMessage("发送中...");
                pg.show();
                send();
                break;
            /*分享到朋友圈*/
            case R.id.friends_circle_share:
                // Flips the circle flag between 0 and 1 and shows or hides its check mark to
                // match.
                if( (Integer)circle_iv.getTag() == 0){
                    circle_iv.setVisibility(View.VISIBLE);
                    circle_iv.setTag(1);
                }else{
                    circle_iv.setVisibility(View.GONE);
                    circle_iv.setTag(0);
                }
                return;
            /*分享到相簿*/
            case R.id.show_share:
                if((Integer)show_iv.getTag() == 0){
                    show_iv.setVisibility(View.VISIBLE);
                    show_iv.setTag(1);
                }else{
                    show_iv.setVisibility(View.GONE);
                    show_iv.setTag(0);
                }
                return;
        }
        // Tags are either a layout id, the "+" drawable id or a photo index; views with no tag are
        // ignored.
        Integer i = (Integer) view.getTag();
        if(i!=null){
            switch (i) {
                //添加图片
                case R.drawable.add_pictrue_bg:
                    //调用手机相册
                    int s = 9-ablumlist.size();
                    // s is the number of picks still allowed, so the list never passes 9. With 3
                    // photos, 9-3 gives 6.
                    if (s>9){
                        s=9;
                    }
                    Intent in = new ImageUtil(this).createImage(s, false);
                    startActivityForResult(in, 3);
                    break;

                //相册本设置
                case R.id.send_other_seting:
                    try{
                        // Toggles the more-settings flag: 0 to 1 moves the check icon to the left
                        // with the first background, 1 to 0 moves it to the right with the other.
                        int tag=(Integer)otherTextview.getTag();
                        switch (tag){
                            case 0:
                                Drawable d = getResources().getDrawable(R.drawable.icon_setting_choose01);
                                Drawable d2 = getResources().getDrawable(R.drawable.icon_choose);
                                otherTextview.setBackgroundDrawable(d);
                                d2.setBounds( 0, 0, d2.getMinimumWidth(),d2.getMinimumHeight());
                                otherTextview.setCompoundDrawables(d2, null, null, null);
                                otherTextview.setTag(1);
                                break;
                            case 1:
                                Drawable d3 = getResources().getDrawable(R.drawable.icon_setting_choose);
                                Drawable d4 = getResources().getDrawable(R.drawable.icon_choose);
                                otherTextview.setBackgroundDrawable(d3);
                                d4.setBounds( 0, 0, d4.getMinimumWidth(),d4.getMinimumHeight());
                                otherTextview.setCompoundDrawables(null, null, d4, null);
                                otherTextview.setTag(0);
                                break;
                        }
                    }catch (Exception e){

                    }
                    break;
                //可见设置
                case R.id.isshowlook_layout:
                    // Picking an item only changes the label text.
                    final CharSequence items[] = {"立即","不发送"};
                    AlertDialog.Builder bu = new AlertDialog.Builder(this);
                    bu.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,int which) {
                            isshowTextview.setText(items[which]);
                        }
                    });
                    bu.show();
                    break;

                default:
                    //预览图片
                    if (i<ablumlist.size()) {
                        Intent in2 = new Intent();
                        in2.putStringArrayListExtra("pictrue", (ArrayList<String>) ablumlist);
                        in2.putExtra("position", i);
                        in2.setClass(this, AlbumShowActivity.class);
                        startActivityForResult(in2, 101);
                    }
                    break;
            }
        }

    }

    private void send(){
        String content = send_edit.getText().toString();
        // otherTextview's tag is the 0 or 1 more-settings flag, sent to both targets.
        String other = otherTextview.getTag().toString();  //2个设置的共同参数
        String iscircle = circle_iv.getTag().toString(); /*是否分享到朋友圈*/
        String isshow = show_iv.getTag().toString(); /*是否分享到相簿*/

        //上传内容
        int size = ablumlist.size();   /*计算发送的图片*/
        // One File per chosen path in display order; with no photos the array is empty and the
        // posts carry no "type".
        File[] f_params =new File[size];
        for (int i=0;i<size;i++){
            f_params[i] = new File(ablumlist.get(i));
        }

        // With both flags at 1, two independent posts run and each reply is handled by itself.
        if(iscircle.equals("1")){
            sendFC(content, other, f_params);   /*发送朋友圈*/
        }
        if(isshow.equals("1")){
            sendShow(content, other, f_params);   /*发送相簿*/
        }
        // With both targets off nothing is sent, so the failure message closes the dialog.
        if(!iscircle.equals("1")&&!isshow.equals("1")){
            m_handler.sendEmptyMessage(2);
        }
    }

    /**
     * 发送朋友圈
     */
    private void sendFC( String content, String other,   File[] f_params){
        Map<String, String> params=new HashMap<String,String>();
        params.put("other", other); /*更多设置 "0" or "1"*/
        params.put("t", content); /*内容发送*/
        // "type" "p" marks a post with pictures; text-only posts omit it.
        if(f_params.length>0){
            params.put("type", "p"); /*类型*/
        }
        httputil.ayanPost("cd/cof/addTheme", params,f_params, new AsyncHttpResponseHandler() {


            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String result = new String(responseBody,"UTF-8");

                    Log.d(TAG,"上传成功："+result);
                    // Starts as failure (2), so an unparsable reply counts as failure.
                    Message msg=new Message();
                    msg.what=2;
                    if(result!=null){
                        try {
                            JSONObject data=new JSONObject(result);
                            // Success requires header.result to be true in the JSON reply.
                            boolean reg = data.getJSONObject("header").getBoolean("result");
                            if(reg){
                                // Code 1 keeps the progress dialog open; it closes when the
                                // friends-circle completion broadcast arrives.
                                msg.what=1;
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "朋友圈json解析异常",e);
                        }


                    }
                    m_handler.sendMessage(msg);
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG,"HTTP异常",e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Any HTTP failure is reported as code 2, which shows the failure toast and closes
                // the dialog.
                try {
                    Message msg=new Message();
                    msg.what=2;
                    m_handler.sendMessage(msg);
                } catch (Exception e) {
                    Log.e(TAG, "HTTP异常",e);
                }
            }

            @Override
            public void onProgress(long bytesWritten,long totalSize) {
                super.onProgress(bytesWritten, totalSize);
            }

        });
    }

    /**
     * 发送秀场
     */
    private void sendShow( String content, String other,   File[] f_params){
        Map<String, String> params=new HashMap<String,String>();
        params.put("other", other); /*更多设置 "0" or "1"*/
        // The album endpoint takes the text as "groupname" instead of "t".
        params.put("groupname", content); /*内容发送*/
        if(f_params.length>0){
            params.put("type", "p"); /*类型*/
        }
        httputil.ayanPost("cd/album/addAlbumCGS", params,f_params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String result = new String(responseBody,"UTF-8");

                    Log.d(TAG,"上传成功："+result);
                    Message msg=new Message();
                    if(result!=null){
                        try {
                            JSONObject data=new JSONObject(result);
                            boolean reg = data.getJSONObject("header").getBoolean("result");
                            if(reg){
                               // Album success is final: code 3 shows a toast and closes the
                               // screen without waiting for a broadcast.
                               msg.what=3;
                            }else{
                                msg.what=2;
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "秀场json解析异常",e);
                        }
                    }else{
                        msg.what=2;
                    }
                    m_handler.sendMessage(msg);
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG,"HTTP异常",e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                try {
                    Message msg=new Message();
                    msg.what=2;
                    m_handler.sendMessage(msg);
                } catch (Exception e) {
                    Log.e(TAG, "HTTP异常",e);
                }
            }

            @Override
            public void onProgress(long bytesWritten,long totalSize) {
                super.onProgress(bytesWritten, totalSize);
            }

        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The null check keeps the receiver from being registered twice. It stays registered until
        // onDestroy, so a completion broadcast sent while the screen is stopped still closes it.
        if(Receiver==null){
            Receiver=new SendFCSReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.belmenex.intent.ACTION_FRIENDSCRICLE_COMPLETE");
            filter.addAction("com.belmenex.intent.ACTION_SHOWALBUM_PULL_COMPLETE");
            registerReceiver(Receiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(Receiver!=null){
            unregisterReceiver(Receiver);
            Receiver=null;
        }
    }

    /**
     * Static with a weak reference so queued messages do not keep a finished activity alive;
     * messages arriving after it is collected are dropped.
     */
    private static class m_Handler extends Handler{
        private WeakReference<Activity> referenceactivity;
        m_Handler(Activity activity){
            referenceactivity=new WeakReference<Activity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            SendShowActivity activity =(SendShowActivity) referenceactivity.get();
            if(activity!=null){
                Intent in;
                switch (msg.what) {
                    //发送朋友圈成功，执行更新
                    case 1:

                        // After a circle post succeeds, asks ReceiverService to run the
                        // friends-circle action; this screen finishes when the completion
                        // broadcast comes back.
                        in=new Intent(activity, com.belmenex.service.ReceiverService.class).setAction("com.belmenex.intent.ACTION_FRIENDSCRICLE");
                        activity.startService(in);

                        break;
                    case 2:
                        Toast.makeText(activity, "发送失败", Toast.LENGTH_SHORT).show();
                        activity.pg.dismiss();
                        break;
                    case 3:
                        Toast.makeText(activity, "发送成功", Toast.LENGTH_SHORT).show();
                        activity.pg.dismiss();
                        activity.finish();
                        break;

                }
            }

        }

    }

    /**
     * Closes the screen when either completion action is broadcast, dismissing the progress dialog
     * first.
     */
    public class SendFCSReceiver extends BroadcastReceiver {
        private Activity activity;
        public SendFCSReceiver(Activity activity){
            this.activity=activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            SendShowActivity lactivity = (SendShowActivity) activity;
            if("com.belmenex.intent.ACTION_FRIENDSCRICLE_COMPLETE".equals(intent.getAction())){
                long t = intent.getLongExtra("time", 0);
                // Stores the "time" extra as the friends-circle timestamp; a missing extra stores
                // 0.
                User.FCTimestamp = t; /*从系统内部更新时间戳*/
                if(lactivity.pg!=null){
                    lactivity.pg.dismiss();
                }
                lactivity.finish();
            }

            if ("com.belmenex.intent.ACTION_SHOWALBUM_PULL_COMPLETE".equals(intent.getAction())){
                if(lactivity.pg!=null){
                    lactivity.pg.dismiss();
                }
                lactivity.finish();
            }
        }
    }
}
