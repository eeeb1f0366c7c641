/*
 * Lets the user edit their real name and email. onCreate fills both fields from the values cached
 * in VariableUtils. onClick checks that neither is empty and starts modifyMyInfoTask on a new
 * thread. The task posts both values with the stored user id and writes them back to the cache
 * only when the reply's status is 1. A code from 0 to 3 then goes to handler, which shows a toast
 * and finishes only on success.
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

public class ModifyPersonalInfoActivity extends Activity implements View.OnClickListener, View.OnTouchListener {
	
	ImageView mDoneBtn;
	EditText mName;
	EditText mEmail;
	/**
	 * Set by the worker thread to the reply's statusText just before it sends code 2, and read by
	 * handler for that toast.
	 */
	private String mErrorString = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
        setContentView(R.layout.modify_personal_info);
        
        mDoneBtn = (ImageView) findViewById(R.id.done);
        mDoneBtn.setOnClickListener(this);
        mDoneBtn.setOnTouchListener(this);
        
        ImageButton button_back = (ImageButton) findViewById(R.id.button_back);
        button_back.setOnClickListener(this);
        
        mName = (EditText) findViewById(R.id.name);
        mEmail = (EditText) findViewById(R.id.email);
        
        // Prefills from the local cache, which the task updates after a successful save, so
        // reopening the screen shows what was last saved.
        String name = VariableUtils.getStringValue(ModifyPersonalInfoActivity.this, VariableUtils.REAL_NAME);
        String email = VariableUtils.getStringValue(ModifyPersonalInfoActivity.this, VariableUtils.EMAIL);
        mName.setText(name);
        mEmail.setText(email);
        // Places the cursor after the last character; a cached name "Li" puts it at index 2.
        mName.setSelection(name.length());
        mEmail.setSelection(email.length());
        
        TextView title = (TextView)findViewById(R.id.textview_title);
		title.setText(R.string.modify_personal_info);
	}

	@SuppressLint("NewApi") 
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.done) {
			String name = mName.getText().toString();
			String email = mEmail.getText().toString();
			
			// Name is checked before email, and only the first empty field is reported. There is
			// no format check on the email.
			if (name.isEmpty()) {
				Toast.makeText(ModifyPersonalInfoActivity.this, "请输入姓名！", Toast.LENGTH_SHORT)
				.show();
			} else if (email.isEmpty()) {
				Toast.makeText(ModifyPersonalInfoActivity.this, "请输入邮箱！", Toast.LENGTH_SHORT)
				.show();
			} else {
				// The network call runs off the UI thread and the keyboard is dismissed right
				// away.
				new Thread(modifyMyInfoTask).start();
				InputMethodManager manager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
				manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} else if (view.getId() == R.id.button_back) {
			finish();
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (view.getId() == R.id.done) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mDoneBtn.setImageResource(R.drawable.done_pressed);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				mDoneBtn.setImageResource(R.drawable.done);
			}
		}
		// Returning false lets the click listener still receive the tap.
		return false;
	}
	
	/**
	 * Reports to handler with the same codes as the password screen: 3 saved, 2 rejected with
	 * statusText, 1 unparseable reply, 0 any other exception.
	 */
	Runnable modifyMyInfoTask = new Runnable() {
		@Override
		public void run() {
			try {
				// The values are read again when the thread runs, so they are the ones sent and,
				// on success, the ones cached.
				String name = mName.getText().toString();
				String email = mEmail.getText().toString();
				
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();  
				// Identifies the user by the id stored under USER_ID.
				nameValuePairs.add(new BasicNameValuePair("sid", VariableUtils.getStringValue(ModifyPersonalInfoActivity.this, VariableUtils.USER_ID)));
				nameValuePairs.add(new BasicNameValuePair("realname", name));
				nameValuePairs.add(new BasicNameValuePair("email", email));
	        	String url = Utils.HTTP_ADDRESS + "/ifc/ModifyMyInfo.ashx";  
	        	String result = Utils.doPost(nameValuePairs, url);
	        	Log.e("waga", "ModifyMyInfo result = " + result);
	        	
	        	// 解析json数据
	    		JSONObject jObject = new JSONObject(result);
	    		int status = jObject.getInt("status");
	    		if (status == 1) {
	    			// The cache is updated only after the server reports status 1, so a rejected
	    			// or failed save leaves the old name and email in place.
	    			// PersonalCenterFragment.onResume reads REAL_NAME from here.
	    			VariableUtils.setStringValue(ModifyPersonalInfoActivity.this, VariableUtils.REAL_NAME, name);
	    			VariableUtils.setStringValue(ModifyPersonalInfoActivity.this, VariableUtils.EMAIL, email);			
	    			
	    			Message msg = new Message();  
	    			msg.what = 3;  
	    			ModifyPersonalInfoActivity.this.handler.sendMessage(msg);
	    		} else {
	    			Message msg = new Message();  
	    			msg.what = 2;
	    			// getString throws JSONException when statusText is absent, so such a reply is
	    			// reported as a parse error instead.
	    			mErrorString = jObject.getString("statusText");
	    			ModifyPersonalInfoActivity.this.handler.sendMessage(msg);
	    		}
			} catch (JSONException e)  {  
				Log.e("waga", "JSONException");
				e.printStackTrace();  
				Message msg = new Message();
				msg.what = 1;
				ModifyPersonalInfoActivity.this.handler.sendMessage(msg);
			} catch (Exception e) {  
				Log.e("waga", "Exception");
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 0;
				ModifyPersonalInfoActivity.this.handler.sendMessage(msg);
			}
		}
	};
	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:// "网络异常！"
				Toast.makeText(ModifyPersonalInfoActivity.this, "请检查网络！", Toast.LENGTH_SHORT).show();
				break;
			case 1:// "数据解析错误！"
				Toast.makeText(ModifyPersonalInfoActivity.this, "数据解析错误！", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(ModifyPersonalInfoActivity.this, "修改失败，" + mErrorString, Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(ModifyPersonalInfoActivity.this, "修改成功！", Toast.LENGTH_SHORT).show();
				// Closing after success returns to the caller, whose onResume then reads the
				// updated cached name.
				finish();
				break;
			default:
				break;
			}
		}
	};

}
