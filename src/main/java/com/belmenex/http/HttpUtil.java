/*
 * Wraps one pooled Apache HttpClient, built in the constructor, for blocking GET, POST and
 * file-download calls, plus helpers that start asynchronous requests with AsyncHttpClient and hand
 * results to caller-supplied handlers. Most methods prefix the given path with SystemUtil.HTTP and
 * send a "codec" header taken from User.logincode. Get_url, ayanDown and downUrl take a full URL
 * instead, and Get_url and ayanDown send no codec header. Blocking string methods return the UTF-8
 * body only for status 200 and null otherwise, including on any exception. The shared client keeps
 * cookies between calls on one instance, so getCookie only finds a session cookie after a request
 * on that same instance has set it.
 */
package com.belmenex.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.belmenex.bean.User;
import com.belmenex.util.SystemUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpUtil
{
	private String						Tag					= "HTTPClient";
	private String						ENCODE				= HTTP.UTF_8;
	/**
	 * One client per HttpUtil instance, shared by every blocking method and by getCookie. Its
	 * cookie store therefore carries session cookies from one call to the next.
	 */
	private HttpClient					httpClient			= null;
	/**
	 * Used as both the connect timeout and the socket read timeout, so each phase may wait 30 000
	 * ms.
	 */
	private int							DEFAULT_SOCKET_TIMEOUT			= 30 * 1000;
	// 每个路由的最大连接数
	private int							DEFAULT_HOST_CONNECTIONS		= 5;
	// 最大连接数
	private int							DEFAULT_MAX_CONNECTIONS			= 5;
	// socket->缓存大小
	private int							DEFAULT_SOCKET_BUFFER_SIZE		= 8 * 1024;


	public HttpUtil()
	{
		if (httpClient == null)
		{
			HttpParams mHttpParams = new BasicHttpParams();

			// 设置连接超时和 Socket 超时
			ConnManagerParams.setTimeout(mHttpParams, 150 * 1000);
			HttpConnectionParams.setConnectionTimeout(mHttpParams,
					DEFAULT_SOCKET_TIMEOUT);
			HttpConnectionParams.setSoTimeout(mHttpParams, DEFAULT_SOCKET_TIMEOUT);
			// Per-route and total limits are both 5, so at most five requests run at once. A sixth
			// waits up to 150 s for a slot, then throws, and the caller gets null.
			ConnManagerParams.setMaxConnectionsPerRoute(mHttpParams,
					new ConnPerRouteBean(DEFAULT_HOST_CONNECTIONS));
			// 设置最大连接数
			ConnManagerParams.setMaxTotalConnections(mHttpParams,
					DEFAULT_MAX_CONNECTIONS);
			HttpProtocolParams.setUseExpectContinue(mHttpParams, true);
			// Pooled connections are reused without first checking whether the server has closed
			// them.
			HttpConnectionParams.setStaleCheckingEnabled(mHttpParams, false);
			HttpProtocolParams.setVersion(mHttpParams, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(mHttpParams, ENCODE);

			// Redirects are not followed, so a 3xx reply is not 200 and makes the string methods
			// return null.
			HttpClientParams.setRedirecting(mHttpParams, false);

			String userAgent = "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2) Gecko/20100115 Firefox/3.6";
			HttpProtocolParams.setUserAgent(mHttpParams, userAgent);

			HttpConnectionParams.setTcpNoDelay(mHttpParams, true);
			HttpConnectionParams.setSocketBufferSize(mHttpParams,
				DEFAULT_SOCKET_BUFFER_SIZE);

			// 设置我们的 HttpClient 支持 HTTP 和 HTTPS 两种模式
			SchemeRegistry schReg = new SchemeRegistry();
			// Each scheme supplies the default port, 80 or 443, used when the URL names none.
			schReg.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
			schReg.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));

			// 使用线程安全的连接管理来创建 HttpClient
			ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
				mHttpParams, schReg);
			httpClient = new DefaultHttpClient(conMgr, mHttpParams);
		}

	}
	/**
	 * http get 请求
	 * 
	 * @param url
	 * @param params
	 */
	public String createGet(String url, List<BasicNameValuePair> params)
	{
		// Builds a GET on SystemUtil.HTTP + url, with the pairs UTF-8 form-encoded into the query
		// string.
		String rt = null;
		HttpGet conn = null;
		try
		{
			if (params != null)
			{
				String uri = URLEncodedUtils.format(params, ENCODE);
				String sign = "?";
				// The separator depends on whether url already has a query. For example,
				// "list?type=1" with page=2 becomes "list?type=1&page=2", and "list" becomes
				// "list?page=2".
				if (url.contains("?"))
				{
					sign = "&";
				}
				conn = new HttpGet(SystemUtil.HTTP
						+ url + sign + uri);
			}
			else
			{
				conn = new HttpGet(SystemUtil.HTTP + url);
			}
			conn.setHeader("codec",User.logincode);
			HttpResponse response = httpClient.execute(conn);
			// Only exactly 200 yields a body. Any other status is logged below and returns null,
			// the same value an exception gives, so callers cannot tell the two apart.
			if (response.getStatusLine().getStatusCode() == 200)
			{
				rt = EntityUtils.toString(response.getEntity(), ENCODE);

			}
			Log.d(Tag, "http 响应码:" + response.getStatusLine().getStatusCode());
		}
		catch (Exception e)
		{
			Log.e("HTTP协议", "HTTP连接失败", e);
			return null;
		}
		finally
		{
			if (conn != null)
			{
				// Aborting in finally hands the connection back even when the entity was never
				// read, as on a non-200 reply. Otherwise that reply would keep one of the five
				// pooled slots.
				conn.abort();
			}
		}
		return rt;
	}
	/**
	 * http get 请求
	 * 
	 * @param geturl
	 */
	public String Get_url(String geturl)
	{
		// Unlike createGet, geturl is used exactly as given, with no SystemUtil.HTTP prefix and no
		// codec header.
		String rt = null;
		HttpGet conn = null;
		try
		{
			conn = new HttpGet(geturl);
			HttpResponse response = httpClient.execute(conn);
			if (response.getStatusLine().getStatusCode() == 200)
			{
				rt = EntityUtils.toString(response.getEntity(), ENCODE);
				
			}
			Log.d(Tag, "http 响应码:" + response.getStatusLine().getStatusCode());
		}
		catch (Exception e)
		{
			Log.e("HTTP协议", "HTTP连接失败", e);
			return null;
		}
		finally
		{
			if (conn != null)
			{
				conn.abort();
			}
		}
		return rt;
	}

	/**
	 * http post 请求
	 * 
	 * @param url
	 * @param params
	 */
	public String createLoginPost(String url, List<BasicNameValuePair> params)
	{
		// Sends params as a UTF-8 form body. Any Set-Cookie in the reply is stored in the shared
		// client, where getCookie can later read it.
		String rt = null;
		HttpPost conn = null;
		try
		{
			conn = new HttpPost(SystemUtil.HTTP + url);
			conn.setHeader("codec",User.logincode);
			conn.setEntity(new UrlEncodedFormEntity(params, ENCODE));
			HttpResponse response = httpClient.execute(conn);
			if (response.getStatusLine().getStatusCode() == 200)
			{
				rt = EntityUtils.toString(response.getEntity(), ENCODE);
				
			}
			Log.d(Tag, "http 响应码:" + response.getStatusLine().getStatusCode());
		}
		catch (Exception e)
		{
			Log.e("HTTP协议", "HTTP连接失败", e);
			return null;
		}
		finally
		{
			if (conn != null)
			{
				conn.abort();
			}
		}
		return rt;
	}
	public void getCookie(){
		// The cast holds because the constructor always builds a DefaultHttpClient.
		CookieStore mCookieStore = ((AbstractHttpClient) httpClient).getCookieStore();
        List<Cookie> cookies = mCookieStore.getCookies();
        for (int i = 0; i < cookies.size(); i++) {  
        	Log.d("session  ",cookies.get(i).getName()+"xx         sxx"+ User.sessionID+"  "+cookies.get(i).getValue());
        	// Stops at the first cookie named JSESSIONID. If there is none, or the store is empty,
        	// User.sessionID keeps its previous value.
        	if ("JSESSIONID".equals(cookies.get(i).getName())) {
        		User.sessionID=cookies.get(i).getValue();
        		Log.d("session","xxxx"+ User.sessionID);
        		break;
        	}
        }
	}
	public String createPost(String url, List<BasicNameValuePair> params)
	{
		// Same flow as createLoginPost: form-encoded body, codec header, and the body string only
		// on 200.
		String rt = null;
		HttpPost conn = null;
		try
		{
			conn = new HttpPost(SystemUtil.HTTP + url);
			conn.setHeader("codec",User.logincode);
			conn.setEntity(new UrlEncodedFormEntity(params, ENCODE));
			HttpResponse response = httpClient.execute(conn);
			if (response.getStatusLine().getStatusCode() == 200)
			{
				rt = EntityUtils.toString(response.getEntity(), ENCODE);
				
			}
			Log.d(Tag, "http 响应码:" + response.getStatusLine().getStatusCode());
		}
		catch (Exception e)
		{
			Log.e("HTTP协议", "HTTP连接失败", e);
			return null;
		}
		finally
		{
			if (conn != null)
			{
				conn.abort();
			}
		}
		return rt;
	}

	
	public String createPost(String url, Map<String, String> params){
		// Sends each map entry as a multipart text part, text/plain in UTF-8. A null map throws at
		// keySet, which is caught, so the method returns null.
		String rt = null;
		HttpPost conn = null;
		try
		{
			conn = new HttpPost(SystemUtil.HTTP+ url);
			conn.setHeader("codec",User.logincode);
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			// STRICT mode writes the multipart headers in full, unlike the BROWSER_COMPATIBLE mode
			// used by the file upload below.
			builder.setMode(HttpMultipartMode.STRICT);
			Set<String> key=params.keySet();
			for ( String send_key : key) {
				builder.addTextBody(send_key, params.get(send_key),
						ContentType.TEXT_PLAIN
								.withCharset(HTTP.UTF_8));
			}
			HttpEntity entity = builder.build();
			conn.setEntity(entity);
			HttpResponse response = httpClient.execute(conn);
			if (response.getStatusLine().getStatusCode() == 200)
			{
				rt = EntityUtils.toString(response.getEntity(), ENCODE);
				
			}
			Log.d(Tag, "http 响应码:" + response.getStatusLine().getStatusCode());
		}
		catch (Exception e)
		{
			Log.e("HTTP协议", "HTTP连接失败", e);
			return null;
		}
		finally
		{
			if (conn != null)
			{
				conn.abort();
			}
		}
		return rt;
	}
	public String createPost(String url, Map<String, String> params,File[] fi) {
		// Uploads files and text fields in one multipart body. Either argument may be null, and
		// with both null an empty multipart body is sent.
		String rt = null;
		HttpPost conn = null;
		try {
			conn = new HttpPost(SystemUtil.HTTP+ url);
			conn.setHeader("codec",User.logincode);
			MultipartEntityBuilder builder = MultipartEntityBuilder
					.create();
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			if (fi != null) {
				for (File file : fi) {
					FileBody fileBody = new FileBody(file);
					// Every file goes under the same field name "file", and files are added before
					// the text fields, so they come first in the body.
					builder.addPart("file", fileBody);
				}
			}

			if (params != null) {

				Set<String> key = params.keySet();
				for (String send_key : key) {
					builder.addTextBody(send_key, params.get(send_key),
							ContentType.TEXT_PLAIN.withCharset(HTTP.UTF_8));
				}
			}

			HttpEntity entity = builder.build();
			conn.setEntity(entity);
			HttpResponse response = httpClient.execute(conn);
			if (response.getStatusLine().getStatusCode() == 200) {
				rt = EntityUtils.toString(response.getEntity(), ENCODE);

			}
			Log.d(Tag, User.logincode+"    http 响应码: " + response.getStatusLine().getStatusCode());
		} catch (Exception e) {
			Log.e("HTTP协议", "HTTP连接失败", e);
			return null;
		} finally {
			if (conn != null) {
				conn.abort();
			}
		}
		return rt;
	}
	/**
	 * http异步post提交
	 * @param url
	 * @param param
	 * @param fi
	 * @param responseHandler
	 */
	public void ayanPost(String url, Map<String, String> param, File[] fi,
			AsyncHttpResponseHandler responseHandler) {
		try{
			// A new AsyncHttpClient is made on each call, so no cookies are shared with
			// httpClient. The method returns at once, and the outcome reaches responseHandler.
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			client.addHeader("codec",User.logincode);
			// A null param map throws here. The exception is only logged, and responseHandler is
			// never called.
			Set<String> key1 = param.keySet();
			for (String key : key1) {
				params.add(key, param.get(key));
			}
			if (fi!=null) {
				// The whole array is sent under the single key "file".
				params.put("file", fi);
			}
			
			client.post(SystemUtil.HTTP+ url, params, responseHandler);
		}catch(Exception e){
			Log.e(Tag, "ayan http", e);
		}
	}
	/**
	 * 异步http Post方法
	 * @param url
	 * @param params
	 * @param responseHandler
	 */
	public void ayanPost(String url,RequestParams params,AsyncHttpResponseHandler responseHandler){
		try{
			// The caller builds the RequestParams, and the codec header is added the same way as
			// in the other async calls.
			AsyncHttpClient client = new AsyncHttpClient();
			client.addHeader("codec",User.logincode);
			client.post(SystemUtil.HTTP+ url, params, responseHandler);
		}catch(Exception e){
			Log.e(Tag, "ayan http post", e);
		}
	}
	/**
	 * 异步http get方法
	 * @param url
	 * @param params
	 * @param responseHandler
	 */
	public void ayanGet(String url,RequestParams params,AsyncHttpResponseHandler responseHandler){
		try{
			AsyncHttpClient client = new AsyncHttpClient();
			client.addHeader("codec",User.logincode);
			// For a GET, the params are appended to the URL as a query string.
			client.get(SystemUtil.HTTP+ url, params, responseHandler);
		}catch(Exception e){
			Log.e(Tag, "ayan http Get", e);
		}
	}
	/**
	 * 异步http get方法
	 * @param url
	 * @param param
	 * @param responseHandler
	 */
	public void ayanGet(String url,Map<String, String> param, AsyncHttpResponseHandler responseHandler){
		try{
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			client.addHeader("codec",User.logincode);
			// A null param map throws before the request starts. The error is logged, and the
			// handler never hears of it.
			Set<String> key = param.keySet();
			for (String string : key) {
				params.add(string, param.get(string));
			}
			client.get(SystemUtil.HTTP+ url, params, responseHandler);
		}catch(Exception e){
			Log.e(Tag, "ayan http Get", e);
		}
	}
	public void ayanGet(String url,String path){
		try{
			// Downloads SystemUtil.HTTP + url in the background and writes the bytes to path. The
			// method returns before the download ends and reports nothing back to the caller.
			AsyncHttpClient client = new AsyncHttpClient();
			client.addHeader("codec",User.logincode);
			// BinaryHttpResponseHandler accepts only replies whose Content-Type is in this list.
			// Any other type goes to onFailure, and nothing is written.
			String[] mAllowedContentTypes = new String[] { "image/jpeg","image/png","audio/amr","application/octet-stream" }; 
			client.get(SystemUtil.HTTP+ url, new BinaryHttpResponseHandler(mAllowedContentTypes){
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] binaryData) {
					Log.d("binaryData:",statusCode+"共下载了："+binaryData+"  "+binaryData.length);
					// The decoded bitmap appears only in the log below. decodeByteArray returns
					// null for bytes that are not an image, such as amr audio, and the file is
					// written either way.
					Bitmap bmp=BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
					
					File file=new File(path);
					try {
						Log.d("binaryData:",bmp+"  "+statusCode+"共下载了："+binaryData+"  "+binaryData.length);
						// Deleting and recreating the file means it holds only this download's
						// bytes.
						if (file.exists()) {
							file.delete();
						}
						file.createNewFile();
						Log.d("binaryData:",statusCode+"共下载了："+binaryData+"  "+binaryData.length);
						OutputStream outputstream=new FileOutputStream(file);
						outputstream.write(binaryData);
						outputstream.close();
						Log.d("binaryData:",statusCode+"共下载了："+binaryData+"  "+binaryData.length);
					} catch (IOException e) {
						// A write failure is printed and nothing more, so a partial file can
						// remain at path.
						e.printStackTrace();
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] binaryData, Throwable error) {
					// On failure the file at path is left as it was.
					Log.d("binaryData:",statusCode+"正在下载中"+binaryData);
				}
				@Override
				public void onProgress(long bytesWritten, long totalSize) {
					super.onProgress(bytesWritten, totalSize);
					Log.d("binaryData:","正在下载中"+bytesWritten+"  "+totalSize);
				}
				@Override
				public void onRetry(int retryNo) {
					super.onRetry(retryNo);
				
					Log.d("binaryData:","返回重试次数  "+retryNo);
				}
			});
		}catch(Exception e){
			Log.e(Tag, "ayan http Get", e);
		}
	}
	/**
	 * 异步下载文件方法
	 * @param url
	 * @param responseHandler
	 */
	public void ayanDown(String url,BinaryHttpResponseHandler responseHandler){
		try{
			// url is used as given, with no prefix and no codec header. The handler chooses the
			// allowed content types and does any saving.
			AsyncHttpClient client = new AsyncHttpClient();
			client.get(url, responseHandler);
		}catch(Exception e){
			Log.e(Tag, "ayan http Get", e);
		}
	}
	public String down(String url, String path) {
		// Converts the path to a File and delegates, so it returns the same "ok" or null.
		return down(url, new File(path));
	}

	/**
	 * Returns "ok" only after the whole body is copied. A non-200 reply returns null and leaves
	 * the file untouched. A failure during the copy also returns null and deletes the partly
	 * written file, so a later call does not take it for a whole one.
	 */
	public String down(String url, File file) {
		String rt = null;
		HttpGet conn = null;
		try {
			// Relative path under SystemUtil.HTTP, with the codec header, like the other blocking
			// calls.
			conn = new HttpGet(SystemUtil.HTTP + url);
			conn.setHeader("codec",User.logincode);
			HttpResponse response = httpClient.execute(conn);
			if (response.getStatusLine().getStatusCode() == 200) {

				try {
					HttpEntity entity = response.getEntity();
					InputStream in = entity.getContent();
					// FileOutputStream below truncates an existing file, so old content never
					// mixes with the new body.
					if (!file.exists())
						file.createNewFile();
					FileOutputStream out = new FileOutputStream(file);
					// Copies in 1024-byte chunks until read returns -1 at the end of the body.
					byte[] b = new byte[1024];
					int len = 0;
					while ((len = in.read(b)) != -1) {
						out.write(b, 0, len);
					}
					in.close();
					out.close();
					rt = "ok";
				} catch (Exception e) {
					// This inner catch covers only stream and file errors. The status is still
					// logged below, and rt stays null.
					Log.e(Tag, "下载失败", e);
					file.delete();
				}

			}
			Log.d(Tag, "http 响应码:" + response.getStatusLine().getStatusCode());
		} catch (Exception e) {
			Log.e("HTTP协议", "HTTP连接失败", e);
			return null;
		} finally {
			if (conn != null) {
				conn.abort();
			}
		}
		return rt;
	}
	public boolean downUrl(String url, File file) {
		// Same copy as down, but the url is used exactly as given and success is reported as true.
		// The result is false for a non-200 reply, a copy failure (which deletes the file) or any
		// request exception.
		boolean rt = false;
		HttpGet conn = null;
		try {
			conn = new HttpGet(url);
			conn.setHeader("codec",User.logincode);
			HttpResponse response = httpClient.execute(conn);
			if (response.getStatusLine().getStatusCode() == 200) {

				try {
					HttpEntity entity = response.getEntity();
					InputStream in = entity.getContent();
					if (!file.exists())
						file.createNewFile();
					FileOutputStream out = new FileOutputStream(file);
					byte[] b = new byte[1024];
					int len = 0;
					// A zero-length body still creates or truncates the file and returns true.
					while ((len = in.read(b)) != -1) {
						out.write(b, 0, len);
					}
					in.close();
					out.close();
					rt = true;
				} catch (Exception e) {
					Log.e(Tag, "下载失败", e);
					file.delete();
				}

			}
			Log.d(Tag, "http 响应码:" + response.getStatusLine().getStatusCode());
		} catch (Exception e) {
			Log.e("HTTP协议", "HTTP连接失败", e);
			return false;
		} finally {
			if (conn != null) {
				conn.abort();
			}
		}
		return rt;
	}
}
