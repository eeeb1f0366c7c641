/*
 * Entry screen that validates the username and password, then on a background thread posts them to
 * the login endpoint. On success it posts the returned sampleId to the profile endpoint. Login
 * data are saved through VariableUtils as each reply arrives. The UI-thread handler then either
 * opens MainActivity or shows a toast for a network, parse or server error. The static mNeedExit
 * flag tells this activity, on resume, whether to finish, refill the saved account or clear the
 * password.
 */
package com.bravatro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.update.UpdateManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity 
  implements View.OnClickListener, View.OnTouchListener {

	ImageView mLoginBtn;
	ImageView mRegBtn;

    /**
     * Static, so MainActivity can set it without a reference to this instance. onResume reads it:
     * 1 finishes the screen, 2 refills the account and focuses the password, 3 clears the
     * password. -1 marks it unset and 0 means no action.
     */
    public static int mNeedExit = -1;
    /**
     * loginTask sets this right before sending code 3, and handler shows it as the toast text.
     */
    public String mErrorString = ""; 
    
    @SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    Intent i = new Intent();
                    i.setClassName(LoginActivity.this, "com.bravatro.MainActivity");
                    startActivity(i);
                    break;
                case 1:
                    Toast.makeText(LoginActivity.this,
                            "请检查网络！", Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(LoginActivity.this,
                            "数据解析错误", Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                	Toast.makeText(LoginActivity.this,
                            mErrorString, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		requestWindowFeature(Window.FEATURE_NO_TITLE);					
		setContentView(R.layout.log_in);		
		
        mLoginBtn = (ImageView)findViewById(R.id.login_btn);	    		
		mLoginBtn.setOnClickListener(this);
		mLoginBtn.setOnTouchListener(this);
        
		mRegBtn = (ImageView)findViewById(R.id.reg_btn);
		mRegBtn.setOnClickListener(this);
		mRegBtn.setOnTouchListener(this);
		
		((TextView) findViewById(R.id.forget_password)).setOnClickListener(this);
		
		// Only a first creation turns -1 into 0. If the flag is already 0 to 3, a later creation
		// keeps it for onResume to act on.
		if (mNeedExit == -1)
			mNeedExit = 0;
		
		// An update check is started each time this activity is created.
		UpdateManager updateManager = new UpdateManager(this);
		updateManager.checkUpdate();
	}
	
	@Override
	protected void onResume() {
		// Runs before super.onResume. For example, MainActivity's exit dialog finishes and sets 1;
		// this screen resumes, resets the flag to -1 so a later launch starts fresh, and finishes
		// too.
		if (mNeedExit == 1) {
			mNeedExit = -1;
			finish();			
		} else if (mNeedExit == 2) {
			mNeedExit = 0;
			((EditText) findViewById(R.id.user_name)).setText(VariableUtils.getStringValue(LoginActivity.this,
	                VariableUtils.ACCOUNT));
			((EditText)findViewById(R.id.password)).requestFocus();
		} else if (mNeedExit == 3) {
			mNeedExit = 0;
			((EditText) findViewById(R.id.password)).setText("");
		}
        super.onResume();
    } 
	
	/**
	 * Reads both EditTexts from the worker thread when it runs. It makes two requests in a row and
	 * the second depends on the first.
	 */
	Runnable loginTask = new Runnable() {
        @Override
        public void run() {
        	try {
        		String userName = ((EditText)findViewById(R.id.user_name)).getText().toString();
        		String password = ((EditText)findViewById(R.id.password)).getText().toString();        		
        		// The value sent as pwd is the result of Utils.md5 on the typed password, not the
        		// typed text.
        		password = Utils.md5(password);        		
	      	
            	List<NameValuePair> params = new ArrayList<NameValuePair>();
            	        
                params.add(new BasicNameValuePair("uname", userName));
                params.add(new BasicNameValuePair("pwd", password));
                
                String url = Utils.HTTP_ADDRESS + "/ifc/IFC_Login.ashx";

                String result = Utils.doPost(params, url);
                Log.e("waga", "IFC_Login result = " + result);
                
    			JSONObject jsonObj = new JSONObject(result);
    			// Status is read as a long here; any value other than 1 goes to code 3 with the
    			// login statusText.
    			long status = jsonObj.getLong("status");
    			if (status == 1) {
    				// LOGIN, ACCOUNT and USER_ID are stored before the profile request, so they
    				// stay set even if that request fails.
    				VariableUtils.setBooleanValue(LoginActivity.this, VariableUtils.LOGIN, true);
    				VariableUtils.setStringValue(LoginActivity.this, VariableUtils.ACCOUNT, userName);
    				
    				String userId = jsonObj.getString("sampleId");
    				Log.e("waga", "userId = " + userId);
    				VariableUtils.setStringValue(LoginActivity.this, VariableUtils.USER_ID, userId);
    				
    				String realName = jsonObj.getString("realName");
    				Log.e("waga", "realName = " + realName);
    				// A realName that is empty or the literal text null is stored as an empty
    				// string.
    				if (realName.isEmpty() || realName.equals("null"))
    					VariableUtils.setStringValue(LoginActivity.this, VariableUtils.REAL_NAME, "");
    				else
    					VariableUtils.setStringValue(LoginActivity.this, VariableUtils.REAL_NAME, realName);
    				
    		      	// A new params list is built for the second request, and the sampleId from the
    		      	// login reply is sent as sid.
    		      	params = new ArrayList<NameValuePair>();      	        
    	            params.add(new BasicNameValuePair("sid", userId));
    	            
    	            url = Utils.HTTP_ADDRESS + "/ifc/getMyInfo.ashx";

    	            result = Utils.doPost(params, url);
                    Log.e("waga", "getMyInfo result = " + result);
    	            
    				jsonObj = new JSONObject(result);
    				int my_status = jsonObj.getInt("status");
    				// MainActivity opens only when both replies have status 1. The email is saved
    				// first.
    				if (my_status == 1) {
    					String email = jsonObj.getString("email");
    					Log.e("waga", "email = " + email);
    					VariableUtils.setStringValue(LoginActivity.this, VariableUtils.EMAIL, email);
                        
    					Message msg = new Message();
    					msg.what = 0;
    					handler.sendMessage(msg);					
    				} else {
    					Message msg = new Message();
    					msg.what = 3;
    					mErrorString = jsonObj.getString("statusText");
    					handler.sendMessage(msg);					
    				}				
    			} else {
    				Message msg = new Message();
    				msg.what = 3;
    				mErrorString = jsonObj.getString("statusText");
    				handler.sendMessage(msg);					
    			}				
			} catch (JSONException e) {
				// A JSON error from either reply gives code 2, and any other exception gives code
				// 1. This numbering differs from FindBackActivity's 0 and 1.
				Log.e("waga", "JSONException");
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 2;
				handler.sendMessage(msg);
			} catch (Exception e) {
				Log.e("waga", "Exception");
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
			}
        }
    };
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v.getId() == R.id.login_btn) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mLoginBtn.setImageResource(R.drawable.login_btn_press);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				mLoginBtn.setImageResource(R.drawable.login_btn);
			}			
		} else if (v.getId() == R.id.reg_btn) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mRegBtn.setImageResource(R.drawable.reg_btn_press);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				mRegBtn.setImageResource(R.drawable.reg_btn);
			}			
		}
		
		return false;
	}
	
	@Override
	@SuppressLint("NewApi")
	public void onClick(View v) {
		if (v.getId() == R.id.login_btn) {
            String userName = ((EditText) findViewById(R.id.user_name)).getText().toString();
            String password = ((EditText) findViewById(R.id.password)).getText().toString();
            
            // Empty fields are reported one at a time, and no thread starts until both are filled.
            if (userName.isEmpty()) {
                Toast.makeText(LoginActivity.this, "请输入用户名！", Toast.LENGTH_SHORT).show();
            } else if (password.isEmpty()) {
                Toast.makeText(LoginActivity.this, "请输入密码！", Toast.LENGTH_SHORT).show();
            } else {
            	// Each valid tap starts a new login thread, so repeated taps send repeated
            	// requests.
            	new Thread(loginTask).start();
            }
        } else if (v.getId() == R.id.reg_btn) {
        	Intent i = new Intent();
            // Targets are named by class-name string, so renaming those activities needs this
            // string changed as well.
            i.setClassName(this, "com.bravatro.RegisterActivity");
            startActivity(i);
		} else if (v.getId() == R.id.forget_password) {
			Intent i = new Intent();
            i.setClassName(this, "com.bravatro.FindBackActivity");
            startActivity(i);
		}
	}
}
