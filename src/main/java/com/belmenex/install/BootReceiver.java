/*
 * Watches package added, removed and replaced broadcasts and acts only when the event names this
 * app, by comparing the trimmed data string with PAG. Install and replace are only logged. On
 * removal it builds a JpushTag and calls setAlias(0), which queues an empty alias with the push
 * library, and any exception from that call is logged, not thrown.
 */
package com.belmenex.install;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.belmenex.jPush.JpushTag;

public class BootReceiver extends BroadcastReceiver{
	private String  TAG ="BootReceiver";
	//本APP包名
	private String PAG = "package:com.welrevel.jnwn.liuyihui";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
        //安装APP  
        if (TextUtils.equals(intent.getAction(), "android.intent.action.PACKAGE_ADDED")) {  
            String packageName = intent.getDataString();  
            // getDataString returns the URI form of the package, a package: prefix then the name,
            // which is why PAG carries that prefix too; the three action checks are separate ifs,
            // but one intent matches at most one of them.
            if(packageName.trim().equals(PAG)){  
                Log.d(TAG,"APP安装");
            }  
        }  
        //卸载APP  
        if (TextUtils.equals(intent.getAction(), "android.intent.action.PACKAGE_REMOVED")) {  
            String packageName = intent.getDataString();  
            if(packageName.trim().equals(PAG)){  
                Log.d(TAG,"APP卸载");
                try{
                	JpushTag jtag = new JpushTag(context);
                    jtag.setAlias(0);
                }catch(Exception e){
                	Log.e(TAG,"APP卸载的时候异常",e);
                }
            }  
        }  
        //更新APP 
        if (TextUtils.equals(intent.getAction(), "android.intent.action.PACKAGE_REPLACED")) {  
            String packageName = intent.getDataString();  
            if(packageName.trim().equals(PAG)){  
                Log.d(TAG,"APP替换");
            }  
        }  
		
	}
	
	
	

}
