/*
 * Builds image helpers for the UI: intents that open MultiImageSelectorActivity, Universal Image
 * Loader calls that show an avatar or background from an id, and a pass that turns face tokens in
 * chat text into animated or static image spans from the assets. The circle methods crop a bitmap
 * to its centred square and mask it round. displayLoadImage reads a cached file named by the id,
 * downsamples it through calculateInSampleSize and circles it; if the file is absent it starts
 * ReceiverService to fetch it and returns null.
 */
package com.belmenex.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.belmenex.activity.MultiImageSelectorActivity;
import com.belmenex.anim.AnimatedGifDrawable;
import com.belmenex.anim.AnimatedImageSpan;
import com.belmenex.service.ReceiverService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welrevel.jnwn.liuyihui.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageUtil {
	
	private Context context;
	public ImageUtil(Context context){
		this.context = context;
	}
	
	/**
	 * Default picker: camera tile off and at most 9 picks. The overload below lets callers set
	 * only the count and the camera flag.
	 */
	public Intent createImage(){
		Intent intent = new Intent(context, MultiImageSelectorActivity.class);
		intent.putExtra("show_camera", false);
		intent.putExtra("max_select_count", 9);
		intent.putExtra("select_count_mode", 1);
		return intent;
	}
	
	public Intent createImage(int count,boolean cameral){
		Intent intent = new Intent(context, MultiImageSelectorActivity.class);
		intent.putExtra("show_camera", cameral);
		intent.putExtra("max_select_count", count);
		intent.putExtra("select_count_mode", 1);
		return intent;
	}
	
	public static void setFace(ImageView iv,long faceid,DisplayImageOptions options){
		String path ;
		if(faceid==0)
			path = "drawable://" + R.drawable.ic_launcher;
		else
			path = SystemUtil.getOImageUrl(faceid+"");
		Log.d(" 头像face", "path :"+path);
		ImageLoader.getInstance().displayImage(path, iv, options);
	}
	
	public static void setFace(ImageView iv,String path,DisplayImageOptions options){
		Log.d("face", " 被动显示 path :"+path);
		ImageLoader.getInstance().displayImage(path, iv, options);
	}  
	
	public static void setBg(ImageView iv,long fileid,DisplayImageOptions options){
		String path;
		if(fileid==0)
			path = "drawable://" + R.drawable.liuyihui_bg;
		else
			path = SystemUtil.getOImageUrl(""+fileid);
		Log.d("face", "path :"+path);
		ImageLoader.getInstance().displayImage(path, iv, options);
	}
	
	/**
	 * Scans content for tokens like #[face/png/f_static_012.png]#. The three digits (012) name
	 * asset face/gif/f012.gif, which is set as an animated span over the whole token, and its
	 * frame updates repaint view. If that throws, the text between #[ and ]#
	 * (face/png/f_static_012.png) is decoded as a static ImageSpan instead.
	 */
	public SpannableStringBuilder handler(final View view,String content){
		SpannableStringBuilder sb = new SpannableStringBuilder(content);
		String regex = "(\\#\\[face/png/f_static_)\\d{3}(.png\\]\\#)";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(content);
		while(m.find()){
			String tempText = m.group();
			try {
				String num = tempText.substring("#[face/png/f_static_".length(),tempText.length()-".png]#".length());
				String gif = "face/gif/f"+num+".gif";
				InputStream is = context.getAssets().open(gif);
				sb.setSpan(new AnimatedImageSpan(new AnimatedGifDrawable(is,
						new AnimatedGifDrawable.UpdateListener() {
							
							@Override
							public void update() {
								view.postInvalidate();
							}
						})), m.start(), m.end(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);	
				is.close();
			} catch (Exception e) {
				String png = tempText.substring("#[".length(),tempText.length()-"]#".length());
				try {
					sb.setSpan(new ImageSpan(context, BitmapFactory.decodeStream(context.getAssets().open(png))), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}
		}
		return sb;
	}
	
	/**
	 * 圆形头像切割
	 */
	public static Bitmap circle(String file){
		Bitmap bm = BitmapFactory.decodeFile( file );
		// A missing or undecodable file gives no picture.
		if (bm == null){
			return null;
		}
		// circle draws into a new bitmap, so the decoded file can be recycled once it returns.
		Bitmap bitmap = circle( bm );
		if (!bm.isRecycled ()){
			bm.recycle ();
		}
		return bitmap;
	}
	
	public static Bitmap circle(Bitmap bm){
		return circle( bm, 0, 0);
	}
	
	/**
	 * For a 300x200 input, r is 100 and the centre is (150,100), so the crop starts at (50,0) and
	 * is 200x200. An odd shorter side loses one pixel: 201 gives r = 100.
	 */
	public static Bitmap circle(Bitmap bm, int border, int color){
		int w = bm.getWidth () ;
		int h = bm.getHeight () ;
		int r = Math.min( w, h ) / 2;
		int cx = w / 2;
		int cy = h / 2;
		Bitmap src = Bitmap.createBitmap( bm, cx - r, cy - r, r * 2, r * 2 ) ;
		Paint paint = new Paint()  ;
		paint.setAntiAlias( true );
		Bitmap bitmap = Bitmap.createBitmap( r * 2, r * 2, Bitmap.Config.ARGB_8888) ;
		Canvas canvas = new Canvas( bitmap ) ;
		canvas.drawCircle( r, r, r, paint );
		
		// SRC_IN keeps source pixels only where the circle above left opaque pixels, so the
		// corners stay transparent; the circle must be drawn first.
		paint.setXfermode( new PorterDuffXfermode (PorterDuff.Mode.SRC_IN) );
		canvas.drawBitmap( src, 0, 0, paint) ;
		if( border > 0){
			paint.setXfermode( null );
			paint.setColor( color );
			paint.setStyle( Paint.Style.STROKE);
			paint.setStrokeWidth( border );
			canvas.drawCircle( r, r, r, paint);
		}
		return bitmap;
	}

	/**
	 * 自动压缩图片获取合适的缩略图
	 * 
	 * @param options
	 * @param reqWidth
	 * @param reqHeight
	 * @return
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// 源图片的高度和宽度
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		// Example: a 4000x3000 image asked for 400x300 has halves 2000 and 1500. The loop doubles
		// 1→2→4→8 and stops because 1500/8 = 187 is not over 300, so 8 is returned and the decode
		// is 500x375, still no smaller than the request. An image already within the request gets
		// 1.
		if (height > reqHeight || width > reqWidth) {
			int halfHeight = height / 2;
			int halfWidth = width / 2;

			// 计算最大的inSampleSize值，该值是2的幂，并且保持高度和宽度都大于所要求的高度和宽度
			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}
	
	/**
	 * 根据 文件服务器id  获取本地圆形头像
	 * @param fid
	 * @return
	 */
	public static Bitmap displayLoadImage(Context context,long fid,int w,int h){
		Bitmap bitmap = displayLoadImage_noCircle(context, fid, w, h);
		if(bitmap == null)
			return null;
		else
			return ImageUtil.circle(bitmap);
	}
	
	public static Bitmap displayLoadImage(Context context,long fid, int w,int h,int border,int color){
		Bitmap bitmap = displayLoadImage_noCircle(context, fid, w, h);
		if(bitmap == null)
			return null;
		else
			return ImageUtil.circle(bitmap,border,color);
	}
	
	/**
	 * 根据 文件服务器id  获取本地普通头像
	 * @param fid
	 * @return
	 */
	public static Bitmap displayLoadImage_noCircle(Context context,long fid, int w,int h){
		File img = new File(FileUtils.getImageDir(),Long.toString(fid));
		// A missing file starts a download in ReceiverService and returns null at once, so the
		// caller must ask again once the file exists.
		if(!img.exists()){
			/**
			 * 启动service 下载fid头像
			 */
			Intent intent = new Intent(context,ReceiverService.class).setAction("com.belmenex.intent.ACTION_DOWNLOAD");
			intent.putExtra("fid", fid).putExtra("requestID", 1);
			context.startService(intent);
			return null;
		}else{
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// A first pass with inJustDecodeBounds fills only outWidth and outHeight for
			// calculateInSampleSize. A zero or negative size skips that pass and decodes at full
			// size.
			if( w>0 && h>0 ){
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(img.getPath(), opts);
				opts.inJustDecodeBounds = false;
				opts.inSampleSize = ImageUtil.calculateInSampleSize( opts, w, h);
			}
			return BitmapFactory.decodeFile(img.getPath(), opts);
		}
	}

}
