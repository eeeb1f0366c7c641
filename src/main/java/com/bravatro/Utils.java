/*
 * Shared helpers: a form-encoded POST that returns the response body as text, a lowercase hex MD5,
 * a timestamped photo path under external storage, and a bitmap decoder that subsamples by powers
 * of two. HTTP_ADDRESS is a mutable static base that callers prefix to request paths, so changing
 * it redirects every later request that reads it.
 */
package com.bravatro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.List;

import org.apache.http.NameValuePair;

public class Utils {
	
	public static String HTTP_ADDRESS = "http://127.0.0.1:8080";
	
	public static String doPost(List<NameValuePair> params, String url) throws Exception {
		StringBuilder body = new StringBuilder();
		// Pairs are joined in list order as name=value with '&'. URLEncoder turns a space into
		// '+', so (a,"1"),(b,"x y") gives a=1&b=x+y, and an empty list sends an empty body.
		for (NameValuePair param : params) {
			if (body.length() > 0)
				body.append('&');
			body.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
				.append(URLEncoder.encode(param.getValue(), "UTF-8"));
		}
		
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try {
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// Any status other than 200 ends in an exception carrying the code and URL, and the
			// body is not read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new Exception("HTTP " + conn.getResponseCode() + " " + url);
			
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1)
				result.write(buffer, 0, len);
			in.close();
			return result.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
	
	public static String md5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest)
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}
	
	public static String getTakePicturePath() {
		File dir = new File(Environment.getExternalStorageDirectory(), "bravatro/photo");
		if (!dir.exists())
			dir.mkdirs();
		return new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg").getAbsolutePath();
	}
	
	public static Bitmap getBitmapFromPath(Context context, String path) {
		int size = (int) (100 * context.getResources().getDisplayMetrics().density);
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		
		int sampleSize = 1;
		// Keeps halving while both sides would still be at least size. With size 200 and a
		// 1600x1200 image it stops at 4, because 1200/8=150 is too small, and decodes 400x300.
		while (options.outWidth / (sampleSize * 2) >= size && options.outHeight / (sampleSize * 2) >= size)
			sampleSize *= 2;
		
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}
}
