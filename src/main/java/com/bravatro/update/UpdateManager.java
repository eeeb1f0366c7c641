/*
 * Checks the server for a newer build, asks the user, downloads the package and opens the system
 * installer. checkUpdate runs the version request on a new thread. Its outcome and all download
 * progress reach the UI only as messages to mHandler, which shows dialogs, moves the progress bar
 * and starts installation. The order is fixed: check, notice dialog, download dialog with its
 * download thread, then install on DOWNLOAD_FINISH. mApkUrl, mSavePath and progress are written by
 * worker threads and read later by the handler or by installApk.
 */
package com.bravatro.update;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bravatro.R;
import com.bravatro.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class UpdateManager {
	
	/**
	 * Message codes that worker threads send to mHandler; each one selects a single branch of
	 * handleMessage.
	 */
	private static final int DOWNLOAD = 1;
	private static final int DOWNLOAD_FINISH = 2;
	private static final int NEED_UPDATE = 3;
	private static final int NO_UPDATE = 4;
	
	private Context mContext;
	private String mApkUrl;
	private String mSavePath;
	private int progress;
	private boolean cancelUpdate = false;
	
	private ProgressBar mProgress;
	private Dialog mDownloadDialog;
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD:
				// progress is read when the message is handled, so it may already reflect later
				// reads.
				mProgress.setProgress(progress);
				break;
			case DOWNLOAD_FINISH:
				mDownloadDialog.dismiss();
				installApk();
				break;
			case NEED_UPDATE:
				showNoticeDialog();
				break;
			case NO_UPDATE:
				Toast.makeText(mContext, R.string.soft_update_no, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
	
	public UpdateManager(Context context) {
		this.mContext = context;
	}
	
	public void checkUpdate() {
		new Thread(checkUpdateTask).start();
	}
	
	Runnable checkUpdateTask = new Runnable() {
		@Override
		public void run() {
			try {
				String url = Utils.HTTP_ADDRESS + "/ifc/GetVersion.ashx";
				String result = Utils.doPost(new ArrayList<NameValuePair>(), url);
				Log.e("waga", "GetVersion result = " + result);
				
				JSONObject jsonObj = new JSONObject(result);
				// A status other than 1 sends no message at all, and the exceptions caught below
				// are only logged.
				if (jsonObj.getInt("status") == 1) {
					int versionCode = mContext.getPackageManager()
							.getPackageInfo(mContext.getPackageName(), 0).versionCode;
					// Only a strictly higher server versionCode counts as an update; an equal one
					// reports that there is none.
					if (jsonObj.getInt("versionCode") > versionCode) {
						// apkUrl is resolved against HTTP_ADDRESS, so a relative path from the
						// server becomes a full URL and an absolute one is kept as it is.
						mApkUrl = new URL(new URL(Utils.HTTP_ADDRESS), jsonObj.getString("apkUrl")).toString();
						mHandler.sendEmptyMessage(NEED_UPDATE);
					} else {
						mHandler.sendEmptyMessage(NO_UPDATE);
					}
				}
			} catch (Exception e) {
				Log.e("waga", "checkUpdate Exception");
				e.printStackTrace();
			}
		}
	};
	
	private void showNoticeDialog() {
		new AlertDialog.Builder(mContext).setTitle(R.string.soft_update_title)
			.setMessage(R.string.soft_update_info)
			.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					showDownloadDialog();
				}
			})
			.setNegativeButton(R.string.soft_update_later, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.create()
			.show();
	}
	
	private void showDownloadDialog() {
		View v = LayoutInflater.from(mContext).inflate(R.layout.softupdate_progress, null);
		// mProgress must be set before the download thread starts, because the first DOWNLOAD
		// message uses it.
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		
		mDownloadDialog = new AlertDialog.Builder(mContext).setTitle(R.string.soft_updating)
			.setView(v)
			.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The download loop tests this flag before each read, so it stops after the
					// current chunk, keeps the partial file and sends no DOWNLOAD_FINISH.
					cancelUpdate = true;
				}
			})
			.create();
		mDownloadDialog.show();
		
		new Thread(downloadApkTask).start();
	}
	
	Runnable downloadApkTask = new Runnable() {
		@Override
		public void run() {
			try {
				// Without mounted external storage nothing is downloaded.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					mSavePath = Environment.getExternalStorageDirectory() + "/download";
					
					HttpURLConnection conn = (HttpURLConnection) new URL(mApkUrl).openConnection();
					int length = conn.getContentLength();
					InputStream is = conn.getInputStream();
					
					File file = new File(mSavePath);
					if (!file.exists())
						file.mkdirs();
					FileOutputStream fos = new FileOutputStream(new File(mSavePath, "update.apk"));
					
					int count = 0;
					int numread;
					byte buf[] = new byte[1024];
					while (!cancelUpdate && (numread = is.read(buf)) > 0) {
						fos.write(buf, 0, numread);
						count += numread;
						// Percentage of the reported content length: after 512 KB of a 2048 KB
						// file this is 25.
						progress = (int) (((float) count / length) * 100);
						mHandler.sendEmptyMessage(DOWNLOAD);
					}
					fos.close();
					is.close();
					if (!cancelUpdate)
						mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
				}
			} catch (Exception e) {
				Log.e("waga", "downloadApk Exception");
				e.printStackTrace();
			}
		}
	};
	
	private void installApk() {
		// Same directory and file name the download wrote, so mSavePath must already have been set
		// by the download.
		File apkfile = new File(mSavePath, "update.apk");
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
		// Needed because mContext may not be an Activity, and starting an activity from another
		// kind of context requires a new task.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i);
	}
}
