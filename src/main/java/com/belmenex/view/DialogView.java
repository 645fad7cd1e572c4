package com.belmenex.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 等待对话框: the progress dialog the screens show while a request runs.
 */
public class DialogView {

	/**
	 * @param context 所在的Activity
	 * @param msg 显示的文字
	 * @return 还没有显示的ProgressDialog, 调用者show()/dismiss()
	 */
	public static ProgressDialog init(Context context, String msg) {
		ProgressDialog pd = new ProgressDialog(context);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage(msg);
		pd.setCanceledOnTouchOutside(false);
		return pd;
	}
}
