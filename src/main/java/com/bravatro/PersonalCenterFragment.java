/*
 * Shows the user's profile page. onViewCreated wires the buttons and loads a saved head icon from
 * the "user_logo_path" preference, and onResume shows the real name or, when it is empty, the
 * account name. Clicks open the info and password screens, show a popup for choosing a head icon,
 * or log out. The popup starts either the camera or AlbumActivity for a result. onActivityResult
 * saves the chosen path back to "user_logo_path" and redraws the icon. mFilePath is shared by the
 * camera button and onActivityResult.
 */
package com.bravatro;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bramerel.activity.AlbumActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalCenterFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {
	
	private View parentView;
	ImageView mModifyPersonalInfo;
	ImageView mLogoutBtn;
	
	/**
	 * Rebuilt by Init on every head-icon tap and dismissed by each of its buttons.
	 */
	private PopupWindow pop=null;
	private LinearLayout ll_popup;
	
	/**
	 * Request codes that onActivityResult uses to tell the camera result from the album result.
	 */
	private static final int TAKE_PICTURE = 0;  
	private static final int CHOOSE_HEAD_ICON = 1; 
	/**
	 * Holds the icon path. The camera button sets it before launching, so a camera result needs no
	 * data from the returned Intent.
	 */
	private String mFilePath = "";
	
	ImageView mHeadIcon;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  
            Bundle savedInstanceState) {
		
		// The fragment's layout is inflated without a parent and kept so the popup can be anchored
		// to it.
		parentView = getActivity().getLayoutInflater().inflate(R.layout.personal_center,null);
		return parentView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Views are found through the host activity, so these ids must be present in the
		// activity's view tree once the fragment view is attached.
		TextView title = (TextView) getActivity().findViewById(R.id.textview_title);
		title.setText(R.string.personal_center);
		
		mModifyPersonalInfo = (ImageView) getActivity().findViewById(R.id.modify_personal_info);
		mModifyPersonalInfo.setOnClickListener(this);
		mModifyPersonalInfo.setOnTouchListener(this);

		mLogoutBtn = (ImageView) getActivity().findViewById(R.id.logout_btn);
		mLogoutBtn.setOnClickListener(this);
		mLogoutBtn.setOnTouchListener(this);
		
		LinearLayout modify_password_layout = (LinearLayout) getActivity().findViewById(R.id.modify_password_layout);
		modify_password_layout.setOnClickListener(this);
		
		LinearLayout score_detail_layout = (LinearLayout) getActivity().findViewById(R.id.score_detail_layout);
		score_detail_layout.setOnClickListener(this);
		
		mHeadIcon = (ImageView) getActivity().findViewById(R.id.head_icon);
		mHeadIcon.setOnClickListener(this);	
		
		mFilePath = VariableUtils.getStringValue(getActivity(), "user_logo_path");
		// With no saved path the layout's default icon stays.
		if (mFilePath != null && !mFilePath.isEmpty()) {
			Bitmap bmp = Utils.getBitmapFromPath(getActivity(), mFilePath);
			mHeadIcon.setImageBitmap(bmp);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Runs on every resume, so a name saved in ModifyPersonalInfoActivity shows when the user
		// comes back. An empty real name falls back to the account name.
		String realName = VariableUtils.getStringValue(getActivity(), VariableUtils.REAL_NAME);
		if (realName.isEmpty()) {
			TextView name = (TextView) getActivity().findViewById(R.id.name);
			name.setText(VariableUtils.getStringValue(getActivity(), VariableUtils.ACCOUNT));			
		} else {
			TextView name = (TextView) getActivity().findViewById(R.id.name);
			name.setText(VariableUtils.getStringValue(getActivity(), VariableUtils.REAL_NAME));
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (view.getId() == R.id.modify_personal_info) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mModifyPersonalInfo.setImageResource(R.drawable.modify_personal_info_pressed);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				mModifyPersonalInfo.setImageResource(R.drawable.modify_personal_info);
			}
		} else if (view.getId() == R.id.logout_btn) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mLogoutBtn.setImageResource(R.drawable.logout_btn_pressed);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				mLogoutBtn.setImageResource(R.drawable.logout_btn);
			}
		}
		// false leaves the touch unconsumed, so onClick still fires after the pressed image is
		// swapped back.
		return false;
	}
	
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.modify_personal_info) {
			Intent intent = new Intent();
			intent.setClassName(getActivity(), "com.bravatro.ModifyPersonalInfoActivity");
			startActivity(intent);
		} else if (view.getId() == R.id.modify_password_layout) {
			Intent intent = new Intent();
			intent.setClassName(getActivity(), "com.bravatro.ModifyPasswordActivity");
			startActivity(intent);
		} else if (view.getId() == R.id.head_icon){
			// Init must run first because it creates pop; each tap builds a fresh popup at the
			// bottom of parentView.
			Init(); //初始化popupwindow
			pop.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
		} else if (view.getId() == R.id.score_detail_layout) {
			Toast.makeText(getActivity(), "积分明细后续增加！", Toast.LENGTH_SHORT).show();
		} else if (view.getId() == R.id.logout_btn) {
			// The login flag is cleared before the host activity finishes.
			VariableUtils.setBooleanValue(getActivity(), VariableUtils.LOGIN, false);
			getActivity().finish();
			// LoginActivity.mNeedExit decides the path: only when it is -1 is it set to 2 and
			// LoginActivity started; otherwise it is set to 3 and no activity is started here.
			if (LoginActivity.mNeedExit == -1) {
				Intent intent = new Intent();
				LoginActivity.mNeedExit = 2;
				intent.setClassName(getActivity(), "com.bravatro.LoginActivity");
				startActivity(intent);
			} else {
				LoginActivity.mNeedExit = 3;	
			}
		}
	}
	
	/**
	 * Posts the stored user id and, as the activities do, sets what to 3 when status is 1, 2 for
	 * other statuses, 1 on a JSON error and 0 on any other exception.
	 */
	Runnable getMyIntegrationDetailTask = new Runnable() {
		@Override
		public void run() {
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();  
				nameValuePairs.add(new BasicNameValuePair("sid", VariableUtils.getStringValue(getActivity(), VariableUtils.USER_ID)));
	        	String url = Utils.HTTP_ADDRESS + "/ifc/getMyIntegrationDetail.ashx";  
	        	String result = Utils.doPost(nameValuePairs, url);
	        	Log.e("waga", "getMyIntegrationDetail result = " + result);
	        	
	        	// 解析json数据
	    		JSONObject jObject = new JSONObject(result);
	    		int status = jObject.getInt("status");
	    		if (status == 1) {
	    			Message msg = new Message();  
	    			msg.what = 3;  
	    		} else {
	    			Message msg = new Message();  
	    			msg.what = 2;
	    		}
			} catch (JSONException e)  {  
				Log.e("waga", "JSONException");
				e.printStackTrace();  
				Message msg = new Message();
				msg.what = 1;
			} catch (Exception e) {  
				Log.e("waga", "Exception");
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 0;
			}
		}
	};
	
	/**
	 * 初始化
	 */
	public void Init() {
		// The popup is width-filling and focusable. The empty BitmapDrawable gives it a
		// background, which older platform versions need before touches outside dismiss it.
		pop = new PopupWindow(getActivity());		
		View view = getActivity().getLayoutInflater().inflate(R.layout.item_popupwindows, null);		
		ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);				
		pop.setWidth(LayoutParams.MATCH_PARENT);	
		pop.setHeight(LayoutParams.WRAP_CONTENT);	
		pop.setBackgroundDrawable(new BitmapDrawable());	
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);	
		pop.setContentView(view);	
		RelativeLayout parent = (RelativeLayout) view.findViewById(R.id.parent);		
		Button bt1 = (Button) view  
				.findViewById(R.id.item_popupwindows_camera);		
		Button bt2 = (Button) view  
				.findViewById(R.id.item_popupwindows_Photo);		
		Button bt3 = (Button) view  
				.findViewById(R.id.item_popupwindows_cancel);		
		//添加pop窗口关闭事件
		parent.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});

		//按钮1的点击事件（本例中按钮1用来响应拍照）
		bt1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);  	
				// The path is chosen and stored before launch, and the camera writes its picture
				// to that file through EXTRA_OUTPUT.
				mFilePath = Utils.getTakePicturePath();
				File out = new File(mFilePath);  
						
				Uri imageUri = Uri.fromFile(out);
				intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, imageUri);  	
						
				startActivityForResult(intent, TAKE_PICTURE);
				pop.dismiss();
			}
		});

		//按钮2的点击事件（本例中按钮2用来响应从相册获取图片）
		bt2.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// AlbumActivity is expected to return the chosen file path in a "path" extra,
				// which onActivityResult reads.
				Intent intent = new Intent(getActivity(), AlbumActivity.class);		
				startActivityForResult(intent, CHOOSE_HEAD_ICON);
				pop.dismiss();
			}
		});
		
		//按钮3的点击事件【本例中按钮3用来取消】
		bt3.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored, so the stored icon path and the displayed icon
		// stay as they were.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == TAKE_PICTURE) {
				// Registers the new photo file with the media scanner so it appears in the
				// gallery.
				MediaScannerConnection.scanFile(getActivity(),
						new String[] { mFilePath }, null, null);
			} else if (requestCode == CHOOSE_HEAD_ICON) {
				mFilePath = (String) data.getExtras().get("path");
				Log.e("waga", "mFilePath = " + mFilePath);
			}

			// Persisting the path lets onViewCreated restore this icon the next time the page is
			// built.
			VariableUtils.setStringValue(getActivity(), "user_logo_path", mFilePath);
			Bitmap bmp = Utils.getBitmapFromPath(getActivity(), mFilePath);
			mHeadIcon.setImageBitmap(bmp);
		}
	}
}
