/*
 * Checks for, downloads and verifies a new app version. getVercodeByThread reads the latest
 * version on a worker thread and posts message 1; doNewVersionUpdate asks the user, and downFile
 * streams the package to external storage, posting 2 on success or 3 on failure. My_Handler, bound
 * to the creating thread's looper, turns those messages into onCompare, onInsnt or a toast, after
 * matchesInstalledSignature compares the package's name and signers with the installed app.
 * newversion, newVersionName and versionId are written by the worker thread and read by the
 * handler.
 */
package com.belmenex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.belmenex.bean.User;
import com.belmenex.http.HttpUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * Version check for a screen that is not a VersionActivity (MainActivity): the same check,
 * download and signature test as VersionActivity, with the results handed to onFinishListenter.
 * Create it on the main thread.
 */
public class VersionUtil {
	private String TAG = "VERSION";
	/**
	 * Read by both getVerCode and the signature check; a downloaded package with another name
	 * fails verification.
	 */
	private String pag = "com.welrevel.jnwn.liuyihui";
	private Activity activity;
	private onFinishListenter onfinish;
	/**
	 * Holds only a weak reference, so results arriving after this object was collected are
	 * dropped.
	 */
	private My_Handler handler;
	private double newversion;
	private String newVersionName;
	private long versionId;

	public VersionUtil(Activity activity) {
		this.activity = activity;
		this.handler = new My_Handler(this);
	}

	public void setListenter(onFinishListenter onfinish) {
		this.onfinish = onfinish;
	}

	/***
	 * 获取手机安装软件版本号, -1 if the package is not found
	 */
	public double getVerCode() {
		// versionCode is an int widened to double so it compares directly with the server's
		// ver_num.
		double v = -1;
		try {
			v = activity.getPackageManager().getPackageInfo(pag, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "获取软件数字版本号", e);
		}
		return v;
	}

	/***
	 * 获取最新版本(后台线程), 结果在主线程交给 onCompare: status 1 成功, 0 网络异常
	 */
	public void getVercodeByThread() {
		new Thread() {
			public void run() {
				Message msg = new Message();
				msg.what = 1;
				// 1 only when the response parsed and header.result was true; a null result, a
				// false flag or any exception gives 0, and the version fields keep their earlier
				// values.
				msg.arg1 = httpGetVercode() ? 1 : 0;
				handler.sendMessage(msg);
			}
		}.start();
	}

	private boolean httpGetVercode() {
		try {
			HttpUtil http = new HttpUtil();
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			String result = http.createGet("cd/sys/getVersion", params);
			Log.d(TAG, " 版本更新 " + result);
			if (result != null) {
				JSONObject json = new JSONObject(result);
				// Expects header.result plus result.ver_num, ver and id; a missing key throws and
				// counts as failure.
				if (json.getJSONObject("header").getBoolean("result")) {
					JSONObject resultJson = json.getJSONObject("result");
					newversion = resultJson.getDouble("ver_num");
					newVersionName = resultJson.getString("ver");
					versionId = resultJson.getLong("id");
					return true;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "获取最新版本失败", e);
		}
		return false;
	}

	/***
	 * 版本更新: 询问后下载 verid 的安装包, 校验通过后交给 onInsnt
	 */
	public void doNewVersionUpdate(String vername, final long verid) {
		String str = "发现新版本：" + vername + " ,是否更新？";
		new AlertDialog.Builder(activity)
				.setMessage(str)
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						downFile(verid);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create().show();
	}

	/**
	 * Not cancelable, so the user waits until the handler dismisses it on message 2 or 3.
	 */
	private ProgressDialog progressDialog() {
		ProgressDialog dlg = new ProgressDialog(activity);
		dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dlg.setIndeterminate(false);
		dlg.setCancelable(false);
		dlg.setCanceledOnTouchOutside(false);
		dlg.setMessage("请稍候...");
		return dlg;
	}

	/***
	 * 下载更新软件到 <ext>/Download/<ms>-61skip.apk
	 */
	private void downFile(final long verid) {
		final ProgressDialog dlg = progressDialog();
		dlg.show();
		// The millisecond timestamp gives each download a new file name, so an earlier package is
		// not overwritten.
		final String appName = "Download/" + new Date().getTime() + "-61skip.apk";
		new Thread() {
			public void run() {
				File file = new File(Environment.getExternalStorageDirectory(), appName);
				String url = SystemUtil.HTTP + "cd/vid" + "/" + verid + "?" + "codec" + "=" + User.logincode;
				Message msg = new Message();
				// Starts as failure, with the bare dialog; only a fully read stream turns it into
				// 2 with dialog and file.
				msg.what = 3;
				msg.obj = dlg;
				try {
					file.getParentFile().mkdirs();
					HttpClient client = new DefaultHttpClient();
					HttpResponse response = client.execute(new HttpGet(url));
					HttpEntity entity = response.getEntity();
					long length = entity.getContentLength();
					dlg.setMax((int) length);
					InputStream is = entity.getContent();
					if (is != null) {
						FileOutputStream fos = new FileOutputStream(file);
						byte[] buf = new byte[1024];
						int count = 0;
						int ch;
						while ((ch = is.read(buf)) != -1) {
							fos.write(buf, 0, ch);
							count += ch;
							// The content length is -1 when the server sends none; progress is
							// then not updated.
							if (length > 0)
								dlg.setProgress(count);
						}
						fos.flush();
						fos.close();
						is.close();
						msg.what = 2;
						msg.obj = new Object[] { dlg, file };
					}
				} catch (Exception e) {
					Log.e(TAG, "版本更新下载", e);
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	/***
	 * 校验安装包的包名与签名是否与当前应用一致
	 */
	private boolean matchesInstalledSignature(File file) {
		try {
			PackageManager pm = activity.getPackageManager();
			// Null for a file that is not a readable package, which the check below rejects.
			PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(pag, PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| installed.signatures == null || !pag.equals(archive.packageName)) {
				return false;
			}
			// Comparing sets ignores order and duplicates: a package with the same single signer
			// passes, one with an extra or different signer fails.
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (Exception e) {
			Log.e(TAG, "安装包签名校验", e);
			return false;
		}
	}

	private static class My_Handler extends Handler {
		WeakReference<VersionUtil> mReference;

		My_Handler(VersionUtil vu) {
			mReference = new WeakReference<VersionUtil>(vu);
		}

		@Override
		public void handleMessage(Message msg) {
			VersionUtil vu = mReference.get();
			if (vu == null)
				return;
			switch (msg.what) {
			case 1: //版本比较结果
				if (vu.onfinish != null)
					vu.onfinish.onCompare(msg.arg1, vu.versionId, vu.newVersionName, vu.newversion);
				break;
			case 2: //下载完成
				// obj is the {dialog, file} pair built in downFile.
				Object[] o = (Object[]) msg.obj;
				((ProgressDialog) o[0]).dismiss();
				File file = (File) o[1];
				// A file that fails verification is deleted and not installed.
				if (!vu.matchesInstalledSignature(file)) {
					file.delete();
					Toast.makeText(vu.activity, "安装包校验失败", Toast.LENGTH_SHORT).show();
					break;
				}
				if (vu.onfinish != null)
					vu.onfinish.onInsnt(file);
				break;
			// Here obj is the dialog alone.
			case 3: //下载失败
				((ProgressDialog) msg.obj).dismiss();
				Toast.makeText(vu.activity, "下载失败,请检查网络连接", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * onCompare: status 1 when the latest version was read (verid, vername, newversion from the
	 * server), 0 on a network error. onInsnt: the verified package File to install.
	 */
	public interface onFinishListenter {
		/**
		 * status is msg.arg1 from getVercodeByThread; the other three are only meaningful when it
		 * is 1.
		 */
		public void onCompare(int status, long verid, String vername, double newversion);

		public void onInsnt(Object file);
	}
}
