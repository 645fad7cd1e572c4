/*
 * Wraps push alias and tag registration so callers can set them through a Handler instead of
 * calling the push library directly. setAlias and setTags only build the value and post a message;
 * the handler then makes the library call with a callback. When a callback reports code 6002, the
 * same value is posted again with a one-minute delay, and this repeats until another code comes
 * back. The handler and both callbacks share the context passed to the constructor.
 */
package com.belmenex.jPush;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import java.util.LinkedHashSet;
import java.util.Set;

public class JpushTag {
	private static final String TAG = "JpushTag";
	private Context context;
	private static final int MSG_SET_TAGS = 1;
	private static final int MSG_SET_ALIAS = 2;

	
    @SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);
        	
            switch (msg.what) {
            case MSG_SET_TAGS:
                Log.d(TAG, "Set tags in handler.");
                // msg.obj is the LinkedHashSet built by setTags, or the tag set handed back to the
                // retry by the callback.
                JPushInterface.setTags(context.getApplicationContext(), (Set<String>) msg.obj, mTagsCallback);
                break;
            case MSG_SET_ALIAS:
            	Log.d(TAG, "Set tags in handler.");
                JPushInterface.setAlias(context.getApplicationContext(), (String) msg.obj, mAliasCallback);
                break;
            default:
                Log.i(TAG, "Unhandled msg - " + msg.what);
            }
        }
    };
    
    public JpushTag(Context context){
    	this.context =context;
    }
    
    /**
     * 设置别名
     * @param u_id
     */
    public void setAlias(long u_id){
    	// An id of 0 becomes the empty alias; any other id is used as its decimal text, so 42
    	// becomes "42".
    	String uId = "";
    	if(u_id != 0){
    		uId = u_id+"";
    	}
    	 mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS, uId));
    }
    
    /**
     * 设置标签
     * @param pre
     * @param groups
     */
    public void setTags(String pre,int ... groups){
    	// Each tag is the prefix followed by the number: setTags("g", 3, 7, 3) gives ["g3", "g7"],
    	// keeping first-seen order and dropping repeats.
    	final Set<String> tagSet = new LinkedHashSet<String>();
    	for(int id:groups){
    		String tag = pre+id;
    		tagSet.add(tag);
    	}
    	 mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_TAGS,tagSet));
    }

	private final TagAliasCallback mAliasCallback = new TagAliasCallback() 
	{

		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			 String logs ;
			 switch (code) {
			 	case 0:
			 		logs = "jpush_alias  success"+" alias"+alias;
			 		Log.i(TAG, logs);
			 		break;
			 	case 6002:
			 		Log.i(TAG, "jpush_alias Failed");
			 		// Posts the same alias again after 60000 ms, and keeps doing so for as long as
			 		// the library answers 6002.
			 		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_ALIAS, alias), 1000 * 60);
			 		break;
			 	default:
			 		logs = "jpush_alias Failed with errorCode = " + code;
                	Log.e(TAG, logs);
			 }
		}
	};

	private final TagAliasCallback mTagsCallback = new TagAliasCallback() {
		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			switch(code){
		    case 0:
		        Log.i(TAG, "jpush_tags  success ");
		        break;
		    case 6002:
		        Log.i(TAG, "jpush_tags Failed");
		        // Posts the tag set from the callback again after 60000 ms, and keeps doing so
		        // while the library answers 6002.
		        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_TAGS, tags), 1000 * 60);
		        break;
		    default:
		        Log.e(TAG, "jpush_tags Failed with errorCode =" + code);
		}
		}
	};
}
