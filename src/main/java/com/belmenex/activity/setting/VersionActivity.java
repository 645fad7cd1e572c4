/*
 * A base activity that checks for a newer build and downloads and installs it. getVercodeByThread
 * runs httpGetVercode on a new thread, which fills newversion, newVersionName and versionId from
 * "cd/sys/getVersion". It then posts what=1 to my_Handler, which compares the server number with
 * the installed versionCode and reports (name, index) to the listener registered with
 * setListenter. doNewVersionUpdate asks the user, then downFile streams the APK to external
 * storage on another thread while updating the progress dialog, and posts what=2 with the file.
 * The handler launches the installer only if the archive's package name and signing certificates
 * match the installed app; otherwise it deletes the file. Subclasses must call setListenter before
 * starting a lookup.
 */
package com.belmenex.activity.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belmenex.activity.BackActivity;
import com.belmenex.bean.User;
import com.belmenex.http.HttpUtil;
import com.belmenex.util.SystemUtil;
import com.welrevel.jnwn.liuyihui.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class VersionActivity extends BackActivity {
	/**
	 * Built during activity construction, so handleMessage runs on the main thread; worker threads
	 * hand results over only through it.
	 */
	private my_Handler handler =  new my_Handler(this);
	private String TAG="VERSION";
	/**
	 * Used both for reading the installed version and as the package name a downloaded archive
	 * must have.
	 */
	private String pag = "com.welrevel.jnwn.liuyihui";
	private onFinishListenter onfinish;
	/**
	 * Stays 0 until a lookup succeeds, and a failed lookup leaves the previous value in place.
	 */
	private double newversion;
	private String newVersionName;
	/**
	 * The server id of the latest build, used in the download URL.
	 */
	private long versionId;       //获取id
	
	/***
	 * 获取手机安装软件版本号
	 */
	public double getVerCode(){
		// -1 is returned when the package is not found, so any server number above it, for example
		// 3, then counts as newer.
		double v=-1;
		try {
			v = getPackageManager().getPackageInfo(pag, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "获取软件数字版本号", e);
		}
		return v;
	}
	
	/**
	 * 获取应用当前版本名称
	 */
	public String getVerName(){
		String name="";
		try {
			name = getPackageManager().getPackageInfo(pag, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "获取应用当前版本名称",e);
		}
		return name;
	}
	
	/***
	 * 获取最新版本名称
	 */
	public String getNewVercodeName(){
		return newVersionName;
	}
	
	public double getNewVercode(){
		return newversion;
	}
	
	
	public void setListenter(onFinishListenter onfinish){
		this.onfinish = onfinish;
	}
	
	/***
	 * 校验安装包的包名与签名是否与当前应用一致
	 */
	private boolean matchesInstalledSignature(File file){
		try {
			PackageManager pm = getPackageManager();
			// Parses the downloaded APK on disk; it is null when the file is missing or
			// unreadable.
			PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(pag, PackageManager.GET_SIGNATURES);
			// Any missing part rejects the archive, including a package name other than pag.
			if(archive==null || archive.signatures==null || archive.signatures.length==0
					|| installed.signatures==null || !pag.equals(archive.packageName)){
				return false;
			}
			// The signatures are compared as sets, so order does not matter, but they must be
			// equal: an archive signed by {A} does not match an install signed by {A, B}.
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (Exception e) {
			Log.e(TAG, "安装包签名校验", e);
			return false;
		}
	}
	
	/***
	 * 获取最新版本
	 */
	private void httpGetVercode(){
		try {
			HttpUtil http = new HttpUtil();
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			// A blocking request, which is why it is only reached through the getVercode runnable
			// on a worker thread.
			String result =http.createGet("cd/sys/getVersion", params);
			Log.d(TAG," 版本更新 "+result);
			if(result!=null){
				JSONObject json = new JSONObject(result);
				boolean reg =json.getJSONObject("header").getBoolean("result");
				if(reg){
					// The fields are assigned in order, so a missing later key throws into the
					// catch and leaves the earlier fields updated.
					JSONObject resultJson = json.getJSONObject("result");
					newversion = resultJson.getDouble("ver_num");
					newVersionName = resultJson.getString("ver");
					versionId = resultJson.getLong("id");
				}
			}
		}catch (Exception e) {
			Log.e(TAG,"获取最新版本失败",e);
		}
	}
	
	public ProgressDialog progressDialog(){
		ProgressDialog m_progressDlg = new ProgressDialog(this);  
		 // Determinate and not cancellable, so it stays up while the download thread fills it.
		 m_progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);  
		 m_progressDlg.setIndeterminate(false);
		 m_progressDlg.setCancelable(false);
		 m_progressDlg.setCanceledOnTouchOutside(false);
		return m_progressDlg;
	}
	
	/***
	 * 版本更新
	 */
	public void doNewVersionUpdate(final ProgressDialog m_progressDlg){
        // The text uses the name from the last lookup.
        String str = "发现新版本："+ newVersionName +" ,是否更新？";
        Dialog dialog = new AlertDialog.Builder(this) 
			.setMessage(str)
			.setPositiveButton("更新", new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					m_progressDlg.setMessage("请稍候...");
					downFile(m_progressDlg);
				}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
		
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				
			}
		}).create();
		dialog.show();
	}
	
	/***
	 * 不需要更新对话框
	 */
	public void notNewVersionDlgShow() {
		String str = "已是最新版本,无需更新!";
		Dialog dialog = new AlertDialog.Builder(this)
				.setMessage(str)
				.setPositiveButton("确定",new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.create();
		dialog.show();
	}
	
	/***
	 * 下载更新软件
	 */
	private void downFile(final ProgressDialog m_progressDlg){
		// The timestamp makes each download's name unique inside Download/ under the external
		// storage root.
		final String appName = "Download/"+new Date().getTime()+"-61skip.apk";
		m_progressDlg.show();
		new Thread(){
			public void run(){
				File file = new File(Environment.getExternalStorageDirectory(),appName);
				HttpClient client = new DefaultHttpClient();
				String url = SystemUtil.HTTP+"cd/vid"+"/"+versionId+"?"+"codec"+"="+User.logincode;
				HttpGet get =new HttpGet(url);
				try {
					HttpResponse response = client.execute(get);
					HttpEntity entity =response.getEntity();
					// The length is -1 when the server sends none. The int cast sets the maximum,
					// and progress is updated only for a positive length.
					long length = entity.getContentLength();
					m_progressDlg.setMax((int) length);
					InputStream is= entity.getContent();
					FileOutputStream fos = null;
					if(is!=null){
						fos = new FileOutputStream(file);
						byte[] buf = new byte[1024];
						int count = 0;
						int ch = -1;
						// Copies in 1024-byte chunks with count as the running total; a 3000-byte
						// body reads 1024, 1024 and 952, ending at progress 3000.
						while((ch=is.read(buf))!=-1){
							fos.write(buf,0,ch);
							count+=ch;
							if(length > 0) {
								m_progressDlg.setProgress(count);
							}
						}
					}
					if(fos!=null){
						fos.flush();
						fos.close();
					}
					// what=2 is sent even when no stream was returned. The file was then never
					// written, so the signature check finds no archive and deletes it.
					Message msg = new Message();
					msg.what=2;
					msg.obj=file;
					handler.sendMessage(msg);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					Log.e(TAG, "版本更新下载",e);
				} catch (IOException e) {
					Log.e(TAG, "版本更新下载IO错误",e);
				}
				// Reached after success and after either caught exception.
				m_progressDlg.dismiss();
			}
		}.start();
	}
	
	/**
	 * what=1 is posted whether or not the lookup succeeded, so the listener always gets a
	 * callback.
	 */
	private Runnable getVercode = new Runnable() {
		@Override
		public void run() {
			httpGetVercode();
			Message msg = new Message();
			msg.what=1;
			handler.sendMessage(msg);
		}
	};
	
	public void getVercodeByThread(){
		new Thread(getVercode).start();
	};
	
	private static class my_Handler extends Handler{
		WeakReference<Activity> mActivityReference;
		
		my_Handler(Activity activity){
			mActivityReference = new WeakReference<Activity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			final VersionActivity activity = (VersionActivity) mActivityReference.get();
			if(activity!=null){
				String newName;
				int index;
				switch (msg.what) {
				case 1: //软件版本比较
					double newver = activity.getNewVercode();
					double oldver = activity.getVerCode();
					// For example, newver 12.0 and oldver 10.0 take this branch with index 1;
					// equal values take the else branch.
					if(newver > oldver){
						newName = activity.getNewVercodeName();
						index=1;
					}else{
						String title = activity.getResources().getString(R.string.new_version_title);
						// The label is followed by the installed version name in parentheses.
						newName=title+"("+activity.getVerName()+")";
						index=0;
					}
					activity.onfinish.onCompare(newName,index);
					break;
				case 2:
					File file = (File) msg.obj;
					// A mismatched or unreadable archive is removed and the installer is never
					// started.
					if(!activity.matchesInstalledSignature(file)){
						file.delete();
						break;
					}
					// A file URI with the APK MIME type hands the archive to the system installer.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(file),
						"application/vnd.android.package-archive");
					activity.startActivity(intent);
					break;
				default:
					break;
				}
			}
		}
	}
	
	
	/**
	 * The callback receives the text for the version row, with index 1 when a newer build exists
	 * and 0 otherwise.
	 */
	public interface onFinishListenter{
		public void onCompare(String name,int index);
	}
}
