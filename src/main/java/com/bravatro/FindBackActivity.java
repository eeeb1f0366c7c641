/*
 * Runs a two-step password reset screen. One button posts the typed mobile number to the SMS
 * endpoint, and the other posts the number plus the typed code to the reset endpoint. Each request
 * runs on a new background Thread and parses the JSON reply. The outcome goes back to the UI
 * thread only as handler message codes 0 to 5, and a server statusText is passed through the
 * shared mErrorString field. A successful reset closes the screen, and touch listeners only swap
 * button images.
 */
package com.bravatro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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

public class FindBackActivity extends Activity 
  implements View.OnClickListener, View.OnTouchListener {

	EditText mMobileNumber;
	EditText mVerifyCode;
	ImageView mVerifyCodeBtn;
	ImageView mOkBtn;
	EditText mNickName;	
	
	/**
	 * A worker thread writes the server's statusText here just before sending code 2 or 5, and
	 * handler reads it when that message arrives, so it always holds the text of the latest
	 * failure.
	 */
	private String mErrorString = "";
	
	/**
	 * Runs off the UI thread because Utils.doPost blocks on the network. The mobile field is read
	 * when the thread runs, so an empty box is sent as an empty string.
	 */
	Runnable getVerifyCodeTask = new Runnable() {
		@Override
		public void run() {
			try {
				String mobile = mMobileNumber.getText().toString();
	    
		      	List<NameValuePair> params = new ArrayList<NameValuePair>();      	        
	            params.add(new BasicNameValuePair("mobile", mobile));
	            
	            String url = Utils.HTTP_ADDRESS + "/ifc/SendSMS.ashx";

	            String result = Utils.doPost(params, url);
	            Log.e("waga", "result = " + result);
	            
				JSONObject jsonObj = new JSONObject(result);
				// A status of 1 sends code 4 (sent toast). Any other value sends code 5, which
				// shows statusText on its own. A reply with no status key throws JSONException,
				// which becomes code 1.
				int status = jsonObj.getInt("status");
				if (status == 1) {
					Message msg = new Message();
					msg.what = 4;
					handler.sendMessage(msg);					
				} else {
					Message msg = new Message();
					msg.what = 5;
					mErrorString = jsonObj.getString("statusText");
					handler.sendMessage(msg);					
				}	
			} catch (JSONException e) {
				Log.e("waga", "JSONException");
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
			} catch (Exception e) {
				// Any failure other than JSON parsing, including errors thrown by doPost, becomes
				// code 0. JSONException is caught first, so parse errors never reach this branch.
				Log.e("waga", "Exception");
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 0;
				handler.sendMessage(msg);
			}
		}
	};
	
	Runnable findBackPwdTask = new Runnable() {
		@Override
		public void run() {
			try {
				String mobile = mMobileNumber.getText().toString();
		      	String verifyCode = mVerifyCode.getText().toString();
	      	
		      	List<NameValuePair> params = new ArrayList<NameValuePair>();      	        
	            // The reset endpoint takes the mobile number under the key uname, while the SMS
	            // endpoint uses mobile.
	            params.add(new BasicNameValuePair("uname", mobile));
	            params.add(new BasicNameValuePair("smscode", verifyCode));
	            
	            String url = Utils.HTTP_ADDRESS + "/ifc/ResetPassWord.ashx";

	            String result = Utils.doPost(params, url);
	            Log.e("waga", "result = " + result);
	            
				JSONObject jsonObj = new JSONObject(result);
				int status = jsonObj.getInt("status");
				// Here success is code 3 and failure is code 2, a different numbering from the SMS
				// task's 4 and 5.
				if (status == 1) {
					Message msg = new Message();
					msg.what = 3;
					handler.sendMessage(msg);					
				} else {
					Message msg = new Message();
					msg.what = 2;
					mErrorString = jsonObj.getString("statusText");
					handler.sendMessage(msg);					
				}	
			} catch (JSONException e) {
				Log.e("waga", "JSONException");
				e.printStackTrace();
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

    @SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Codes: 0 network failure, 1 parse failure, 2 and 3 reset failure and success, 4 and
            // 5 SMS success and failure. Any other code is ignored.
            switch (msg.what) {
                case 0:
                    Toast.makeText(FindBackActivity.this, 
                    		"请检查网络！", Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    Toast.makeText(FindBackActivity.this, 
                    		"数据解析错误！", Toast.LENGTH_SHORT).show();
                    break;                    
                case 2:
                    Toast.makeText(FindBackActivity.this, 
                    	"重设密码失败，" + mErrorString, Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                	Toast.makeText(FindBackActivity.this, 
                        	"重设密码成功，新密码已经发送至您的手机！", Toast.LENGTH_SHORT).show();
                	// Only a successful reset closes the screen. Every other outcome leaves the
                	// fields for another try.
                	finish();
                    break;
                case 4:
                	Toast.makeText(FindBackActivity.this, 
                        	"验证码发送成功！", Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                	Toast.makeText(FindBackActivity.this, mErrorString, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.find_back_password);
				
        ((ImageButton) findViewById(R.id.button_back)).setOnClickListener(this);
		mOkBtn = (ImageView)findViewById(R.id.ok_btn);		
		mOkBtn.setOnClickListener(this);
		mOkBtn.setOnTouchListener(this);
		
		mVerifyCodeBtn = (ImageView)findViewById(R.id.get_verify_code_btn);
		mVerifyCodeBtn.setOnClickListener(this);
		mVerifyCodeBtn.setOnTouchListener(this);
		
		mMobileNumber = (EditText)findViewById(R.id.mobile_number);
		mVerifyCode = (EditText)findViewById(R.id.verify_code);
		
		((TextView) findViewById(R.id.textview_title)).setText(R.string.find_back_password);
	}	
	
	/**
	 * Returning false leaves the event unconsumed, so the view still detects the click and calls
	 * onClick. The pressed image is set on ACTION_DOWN and restored on ACTION_UP.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v.getId() == R.id.get_verify_code_btn) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mVerifyCodeBtn.setImageResource(R.drawable.get_verify_code_press_icon);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				mVerifyCodeBtn.setImageResource(R.drawable.get_verify_code_icon);
			}
		} else if (v.getId() == R.id.ok_btn) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mOkBtn.setImageResource(R.drawable.conf_press_btn);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				mOkBtn.setImageResource(R.drawable.conf_btn);
			}			
		}
		
		return false;
	}
	
	@Override
	@SuppressLint("NewApi")
	public void onClick(View v) {
		if (v.getId() == R.id.ok_btn) {
			String mobile = mMobileNumber.getText().toString();
			String verifyCode = mVerifyCode.getText().toString();
			// The checks run before any thread starts, so a reset request is never built from a
			// blank number or code. Only the first missing field is reported.
			if (mobile.isEmpty()) {
				Toast.makeText(FindBackActivity.this, "请输入手机号码！", Toast.LENGTH_SHORT).show();
			} else if (verifyCode.isEmpty()) {
				Toast.makeText(FindBackActivity.this, "请输入验证码！", Toast.LENGTH_SHORT).show();
	        } else {
	    		// The request thread starts first, then the soft keyboard is hidden using the
	    		// focused view's window token.
	    		new Thread(findBackPwdTask).start();
	        	InputMethodManager im = (InputMethodManager) getSystemService(FindBackActivity.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);	        	
	        }					
		} else if (v.getId() == R.id.get_verify_code_btn) {
			// No input check and no guard against repeats: each tap starts its own thread and
			// sends its own SMS request.
			new Thread(getVerifyCodeTask).start();
		} else if (v.getId() == R.id.button_back) {
			finish();
		}
	}
}
