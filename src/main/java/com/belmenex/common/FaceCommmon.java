/*
 * Builds an emoji picker inside a container that already exists in the activity's layout. The
 * picker is built on the first getFaceLayout call, so that call must come after the activity's
 * content view holds chat_face_container and its face_viewpager and face_dots_container children.
 * initFaces lists the asset names, splits them into GridView pages for a ViewPager and adds one
 * dot per page. A page-change listener keeps the highlighted dot in step with the pager. A tapped
 * grid cell maps back to its file name, and insertFace turns that name into a spannable token at
 * the cursor.
 */
package com.belmenex.common;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belmenex.util.ImageUtil;
import com.belmenex.view.MyEditText;
import com.welrevel.jnwn.liuyihui.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 表情面板: fills the screen's chat_face_container (the layout chat_face_container, included with
 * that id) with pages of the faces in assets face/png (f_static_NNN.png), 21 a page, and a dot
 * for each page. A tap on a face inserts its token "#[face/png/f_static_NNN.png]#" at the cursor
 * of the MyEditText, shown as the face by ImageUtil.handler.
 */
public class FaceCommmon {

	private static final String TAG = "FaceCommmon";
	private static final String FACE_DIR = "face/png";
	// 每页表情数 (7列3行)
	private static final int PAGE_SIZE = 21;

	private final Activity activity;
	private final MyEditText editText;
	private LinearLayout faceLayout;
	/**
	 * Holds bare file names such as f_static_001.png, not paths. The asset paths are rebuilt from
	 * FACE_DIR when needed.
	 */
	private final List<String> faces = new ArrayList<String>();
	private final List<ImageView> dots = new ArrayList<ImageView>();

	public FaceCommmon(Activity activity, MyEditText editText) {
		this.activity = activity;
		this.editText = editText;
	}

	/**
	 * @return 填好表情的面板 (R.id.chat_face_container), 显示与隐藏由调用者控制
	 */
	public LinearLayout getFaceLayout() {
		// Builds the panel once. Later calls return the same filled panel, so pages and dots are
		// not added twice.
		if (faceLayout == null) {
			faceLayout = (LinearLayout) activity.findViewById(R.id.chat_face_container);
			initFaces();
		}
		return faceLayout;
	}

	private void initFaces() {
		try {
			String[] names = activity.getAssets().list(FACE_DIR);
			// Lexical order equals numeric order here because the number always has three digits.
			// For example, f_static_009 sorts before f_static_010.
			Arrays.sort(names);
			for (String name : names) {
				// Any other file in the folder is ignored, so it gets no grid cell.
				if (name.matches("f_static_\\d{3}\\.png")) {
					faces.add(name);
				}
			}
		} catch (IOException e) {
			// After a failure, faces stays empty, no pages or dots are made, and selectDot(0)
			// below has nothing to change.
			Log.e(TAG, "表情读取失败", e);
		}
		LayoutInflater inflater = LayoutInflater.from(activity);
		final List<View> pages = new ArrayList<View>();
		LinearLayout dotsContainer = (LinearLayout) faceLayout.findViewById(R.id.face_dots_container);
		// Example: 50 faces give starts 0, 21 and 42, so the pages hold 21, 21 and 8 faces, with
		// three dots.
		for (int start = 0; start < faces.size(); start += PAGE_SIZE) {
			GridView gv = (GridView) inflater.inflate(R.layout.face_gridview, null);
			// A view on faces, not a copy. It stays valid because faces is not changed after this
			// loop.
			final List<String> page = faces.subList(start, Math.min(start + PAGE_SIZE, faces.size()));
			gv.setAdapter(new FaceAdapter(page));
			gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The position counts within this page only, so it is looked up in page rather
					// than in faces.
					insertFace(page.get(position));
				}
			});
			pages.add(gv);
			// Inflated with attachToRoot false so the container's layout params apply, then added
			// exactly once by addView.
			ImageView dot = (ImageView) inflater.inflate(R.layout.dot_image, dotsContainer, false);
			dotsContainer.addView(dot);
			dots.add(dot);
		}
		ViewPager viewPager = (ViewPager) faceLayout.findViewById(R.id.face_viewpager);
		// All pages are built up front and kept in the list. The pager only attaches and detaches
		// the same GridView objects, so going back to a page does not rebuild it.
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(pages.get(position));
				return pages.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectDot(position);
			}
		});
		// The page-change listener fires only on later changes, so the first page's dot is
		// highlighted here.
		selectDot(0);
	}

	private void selectDot(int position) {
		for (int i = 0; i < dots.size(); i++) {
			dots.get(i).setImageResource(i == position ? R.drawable.online_dotsselect : R.drawable.online_dotsunselect);
		}
	}

	/**
	 * 在光标处插入表情
	 */
	private void insertFace(String name) {
		// Example: f_static_001.png becomes "#[face/png/f_static_001.png]#".
		String token = "#[" + FACE_DIR + "/" + name + "]#";
		SpannableStringBuilder sb = new ImageUtil(activity).handler(editText, token);
		Editable text = editText.getText();
		int start = editText.getSelectionStart();
		// A negative start means the field reports no cursor, so the face goes at the end of the
		// text.
		if (start < 0) {
			text.append(sb);
		} else {
			text.insert(start, sb);
		}
	}

	private class FaceAdapter extends BaseAdapter {
		private final List<String> page;

		FaceAdapter(List<String> page) {
			this.page = page;
		}

		@Override
		public int getCount() {
			return page.size();
		}

		@Override
		public Object getItem(int position) {
			return page.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Recycled cells keep their layout, but the image is decoded again from assets on
				// every getView call.
				convertView = LayoutInflater.from(activity).inflate(R.layout.face_image, parent, false);
			}
			ImageView iv = (ImageView) convertView.findViewById(R.id.face_img);
			try {
				InputStream is = activity.getAssets().open(FACE_DIR + "/" + page.get(position));
				iv.setImageBitmap(BitmapFactory.decodeStream(is));
				is.close();
			} catch (IOException e) {
				Log.e(TAG, "表情读取失败", e);
			}
			return convertView;
		}
	}
}
