package com.belmenex.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.belmenex.util.ImageCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welrevel.jnwn.liuyihui.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片选择: 列出手机里的图片(媒体库), 最多选 max_select_count 张, 完成后返回 "select_result" (文件路径)
 * 传入: show_camera 第一格为拍照, max_select_count 最多张数, select_count_mode 0单选 1多选
 */
public class MultiImageSelectorActivity extends Activity implements AdapterView.OnItemClickListener,
		View.OnClickListener {
	private static final String TAG = "MultiImageSelector";
	private static final int REQUEST_CAMERA = 100;
	private GridView grid;
	private Button commit;
	private ImageAdapter adapter;
	private boolean showCamera;
	private int maxCount;
	private int mode;
	private ArrayList<String> resultList = new ArrayList<String>();
	private File tmpFile;// 拍照的文件
	private My_Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_default);
		Intent in = getIntent();
		showCamera = in.getBooleanExtra("show_camera", false);
		maxCount = in.getIntExtra("max_select_count", 9);
		mode = in.getIntExtra("select_count_mode", 1);
		handler = new My_Handler(this);
		initView();
		new Thread(loadImages).start();
	}

	private void initView() {
		grid = (GridView) findViewById(R.id.grid);
		commit = (Button) findViewById(R.id.commit);
		adapter = new ImageAdapter();
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(this);
		commit.setOnClickListener(this);
		// 单选时点一下就返回, 不要完成按钮
		commit.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
		updateCommit();
	}

	private void updateCommit() {
		commit.setText(getString(R.string.finish) + "(" + resultList.size() + "/" + maxCount + ")");
		commit.setEnabled(resultList.size() > 0);
	}

	/**
	 * 读取媒体库中的图片, 最新的在前
	 */
	private Runnable loadImages = new Runnable() {
		@Override
		public void run() {
			List<String> list = new ArrayList<String>();
			Cursor c = null;
			try {
				String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED };
				c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
						null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
				if (c != null) {
					while (c.moveToNext()) {
						String path = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
						if (path != null)
							list.add(path);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "读取图片", e);
			} finally {
				if (c != null)
					c.close();
			}
			Message msg = new Message();
			msg.what = 1;
			msg.obj = list;
			handler.sendMessage(msg);
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (showCamera && position == 0) {
			showCameraAction();
			return;
		}
		String path = (String) adapter.getItem(position);
		if (mode == 0) {
			resultList.add(path);
			resultData();
			return;
		}
		if (resultList.contains(path)) {
			resultList.remove(path);
		} else if (resultList.size() >= maxCount) {
			Toast.makeText(this, R.string.msg_amount_limit, Toast.LENGTH_SHORT).show();
			return;
		} else {
			resultList.add(path);
		}
		adapter.notifyDataSetChanged();
		updateCommit();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.commit && resultList.size() > 0) {
			resultData();
		}
	}

	/**
	 * 拍照, 照片存到图片目录下
	 */
	private void showCameraAction() {
		Intent in = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (in.resolveActivity(getPackageManager()) == null) {
			Toast.makeText(this, R.string.msg_no_camera, Toast.LENGTH_SHORT).show();
			return;
		}
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		tmpFile = new File(dir, System.currentTimeMillis() + ".jpg");
		in.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpFile));
		startActivityForResult(in, REQUEST_CAMERA);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CAMERA && tmpFile != null) {
			if (resultCode == RESULT_OK && tmpFile.exists()) {
				resultList.add(tmpFile.getAbsolutePath());
				resultData();
			} else if (tmpFile.exists()) {
				tmpFile.delete();
			}
		}
	}

	private void resultData() {
		Intent data = new Intent();
		data.putStringArrayListExtra("select_result", resultList);
		setResult(RESULT_OK, data);
		finish();
	}

	private static class My_Handler extends Handler {
		WeakReference<Activity> weakActivity;

		My_Handler(Activity activity) {
			weakActivity = new WeakReference<Activity>(activity);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			MultiImageSelectorActivity activity = (MultiImageSelectorActivity) weakActivity.get();
			if (activity != null && msg.what == 1) {
				activity.adapter.setData((List<String>) msg.obj);
			}
		}
	}

	/**
	 * 图片格子; 显示拍照时第一格是拍照
	 */
	private class ImageAdapter extends BaseAdapter {
		private List<String> images = new ArrayList<String>();
		private DisplayImageOptions options = ImageCache.getOptions_4();

		void setData(List<String> images) {
			this.images = images;
			notifyDataSetChanged();
		}

		private int offset() {
			return showCamera ? 1 : 0;
		}

		@Override
		public int getCount() {
			return images.size() + offset();
		}

		@Override
		public Object getItem(int position) {
			if (position < offset())
				return null;
			return images.get(position - offset());
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return position < offset() ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = getLayoutInflater();
			if (getItemViewType(position) == 0) {
				if (convertView == null)
					convertView = inflater.inflate(R.layout.list_item_camera, parent, false);
				return convertView;
			}
			Holder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item_image, parent, false);
				holder = new Holder();
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.checkmark = (ImageView) convertView.findViewById(R.id.checkmark);
				holder.mask = convertView.findViewById(R.id.mask);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			String path = (String) getItem(position);
			boolean selected = resultList.contains(path);
			if (mode == 1) {
				holder.checkmark.setVisibility(View.VISIBLE);
				holder.checkmark.setImageResource(selected ? R.drawable.default_check_s : R.drawable.default_check);
			} else {
				holder.checkmark.setVisibility(View.GONE);
			}
			holder.mask.setVisibility(selected ? View.VISIBLE : View.GONE);
			ImageLoader.getInstance().displayImage("file://" + path, holder.image, options);
			return convertView;
		}
	}

	private static class Holder {
		ImageView image;
		ImageView checkmark;
		View mask;
	}
}
