/*
 * Registration screen where the user enters a mobile number, an SMS code and the password twice,
 * then either asks for an SMS code or submits the registration. Each request runs on its own
 * worker thread. The thread posts the form fields through Utils.doPost, reads the status from the
 * JSON reply and sends a numbered Message to handler, which shows a toast on the UI thread.
 * mErrorString carries the server's statusText from the worker thread to handler, so it must be
 * set before sendMessage.
 */
package com.bravatro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity implements OnClickListener, OnTouchListener {
	
	/**
	 * ImageView that acts as the verify-code button; onTouch swaps its drawable to show a pressed
	 * state.
	 */
	ImageView mVerifyCodeBtn;
	
	EditText mMobileNumber;
	EditText mVerifyCode;
	EditText mNickName;
	EditText mPassword;
	EditText mConfPassword;
	
	/**
	 * The server's statusText from the last refused request; a worker thread writes it before
	 * sending message 2 or 5, and handleMessage reads it.
	 */
	private String mErrorString = "";
	
	/**
	 * Binds the views and sends clicks on register, back and verify-code to onClick; the
	 * verify-code image also gets onTouch for its pressed look.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.register);
		
		Button register = (Button)findViewById(R.id.register_btn);
		register.setOnClickListener(this);
		
		ImageButton back = (ImageButton)findViewById(R.id.button_back);
		back.setOnClickListener(this);
		
		mVerifyCodeBtn = (ImageView)findViewById(R.id.get_verify_code_btn);
		mVerifyCodeBtn.setOnClickListener(this);
		mVerifyCodeBtn.setOnTouchListener(this);
		
		mMobileNumber = (EditText)findViewById(R.id.mobile_number);
		mVerifyCode = (EditText)findViewById(R.id.verify_code);
		mPassword = (EditText)findViewById(R.id.password);
		mConfPassword = (EditText)findViewById(R.id.conf_password);
		
		TextView title = (TextView)findViewById(R.id.textview_title);
		title.setText(R.string.register);
	}

	/**
	 * Swaps the verify-code image between pressed and normal on down and up; returning false
	 * leaves the event unconsumed, so the click still reaches onClick.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (view.getId() == R.id.get_verify_code_btn) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mVerifyCodeBtn.setImageResource(R.drawable.get_verify_code_press_icon);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				mVerifyCodeBtn.setImageResource(R.drawable.get_verify_code_icon);
			}
		}
		return false;
	}

	/**
	 * Register checks the fields in a fixed order and toasts only the first failure, so an empty
	 * confirm password is reported before any mismatch. Only when every check passes does it start
	 * registerTask and hide the keyboard. Verify-code starts getVerifyCodeTask, and back closes
	 * the screen.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.register_btn) {
			String mobileNumber = mMobileNumber.getText().toString();
			String verifyCode = mVerifyCode.getText().toString();
			String password = mPassword.getText().toString();
			String confPassword = mConfPassword.getText().toString();
		
			if (mobileNumber.isEmpty()) {
				Toast.makeText(this, "请输入手机号码！", Toast.LENGTH_SHORT).show();
			} else if (verifyCode.isEmpty()) {
				Toast.makeText(this, "请输入验证码！", Toast.LENGTH_SHORT).show();
			} else if (password.isEmpty()) {
				Toast.makeText(this, "请输入密码！", Toast.LENGTH_SHORT).show();
			} else if (confPassword.isEmpty()) {
				Toast.makeText(this, "请输入确认密码！", Toast.LENGTH_SHORT).show();
			} else if (!password.equals(confPassword)) {
				Toast.makeText(this, "两次输入的密码不一致！", Toast.LENGTH_SHORT).show();
			} else {
				// The request runs in the background while the keyboard is hidden here; its result
				// comes back only through handler.
				new Thread(registerTask).start();
				
				((InputMethodManager)getSystemService(
	        			Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 
	        					InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} else if (view.getId() == R.id.get_verify_code_btn) {
			new Thread(getVerifyCodeTask).start();
		} else if (view.getId() == R.id.button_back) {
			finish();
		}
	}

	/**
	 * Posts the mobile number to SendSMS.ashx. Status 1 sends code 4, and any other status stores
	 * statusText and sends 5. A reply that cannot be parsed or lacks a key sends 1, and any other
	 * exception, such as a network failure, sends 0.
	 */
	Runnable getVerifyCodeTask = new Runnable() {
		@Override
		public void run() {
			try {
				String mobile = mMobileNumber.getText().toString();
				
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("mobile", mobile));
				
				String url = Utils.HTTP_ADDRESS + "/ifc/SendSMS.ashx";
				String jsonString = Utils.doPost(params, url);
				
				Log.e("waga", "result = " + jsonString);
				
				JSONObject myjsonobject = new JSONObject(jsonString);
	        
				int result = myjsonobject.getInt("status");
				if (result == 1) {
					Message msg = new Message();
					msg.what = 4;
					handler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = 5;
					// Set before sendMessage so that handleMessage sees this text; a missing
					// statusText key throws JSONException, so code 1 is sent instead of 5.
					mErrorString = myjsonobject.getString("statusText");
					handler.sendMessage(msg);
				}
			} catch (JSONException jsone) {  
				Log.e("waga", "JSONException");
				jsone.printStackTrace();
				
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
			} catch (Exception e) {
				Log.e("waga", "Exception");
				e.printStackTrace();
				
				Message msg = new Message();
				msg.what = 0;
				handler.sendMessage(msg);
			}
		}
	};
	
	/**
	 * Posts uname, the Utils.md5 result of the password, and smscode to UserReg.ashx. Status 1
	 * sends code 3, and any other status sends 2 with statusText; the fallbacks to codes 1 and 0
	 * match getVerifyCodeTask.
	 */
	Runnable registerTask = new Runnable() {
		@Override
		public void run() {
			try {
				String username = mMobileNumber.getText().toString();
				String password = mPassword.getText().toString();
				String verifyCode = mVerifyCode.getText().toString();
				
				// Only this Utils.md5 result goes into params, not the text typed in the field.
				password = Utils.md5(password);
			
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("uname", username));
				params.add(new BasicNameValuePair("pwd", password));
				params.add(new BasicNameValuePair("smscode", verifyCode));
			
				String url = Utils.HTTP_ADDRESS + "/ifc/UserReg.ashx";
				String jsonString = Utils.doPost(params, url);
				
				Log.e("waga", "result = " + jsonString);
			
				JSONObject myjsonobject = new JSONObject(jsonString);
        
				int result = myjsonobject.getInt("status");
				if (result == 1) {
					Message msg = new Message();
					msg.what = 3;
					handler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = 2;
					mErrorString = myjsonobject.getString("statusText");
					handler.sendMessage(msg);
				}
			} catch (JSONException jsone) {  
				Log.e("waga", "JSONException");
				jsone.printStackTrace();
				
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
			} catch (Exception e) {
				Log.e("waga", "Exception");
				e.printStackTrace();
				
				Message msg = new Message();
				msg.what = 0;
				handler.sendMessage(msg);
			}
		}
	};
	
	/**
	 * Built with the no-argument constructor during field initialisation, so it is bound to the
	 * looper of the thread that creates the activity, and its toasts run there.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 0 means the request failed, and 1 means the reply could not be parsed. 2 and 5 are
			// server refusals shown with mErrorString. 3 is a finished registration and closes the
			// screen, and 4 means the code was sent; unknown codes are ignored.
			switch (msg.what) {
			case 0:
				Toast.makeText(RegisterActivity.this, "注册失败，请检查网络！", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(RegisterActivity.this, "数据解析错误！", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(RegisterActivity.this, "注册失败，" + mErrorString, Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(RegisterActivity.this, "注册成功！", Toast.LENGTH_SHORT).show();
				finish();
				break;
			case 4:
				Toast.makeText(RegisterActivity.this, "验证码发送成功！", Toast.LENGTH_SHORT).show();
				break;
			case 5:
				Toast.makeText(RegisterActivity.this, mErrorString, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
}
