/*
 * Lets the signed-in user change their password. onClick checks the three fields locally, then
 * starts modifyPasswordTask on a new thread. The task posts the hashed old and new passwords with
 * the stored user id and reduces the JSON reply to a code from 0 to 3. It sends that code to
 * handler, which shows a toast on the UI thread and closes the screen only on success.
 * mErrorString carries the server's error text from the worker thread to the handler.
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

public class ModifyPasswordActivity extends Activity implements View.OnClickListener, View.OnTouchListener {
	
	ImageView mDoneBtn;
	EditText mOriPassword;
	EditText mNewPassword;
	EditText mConfPassword;
	/**
	 * Written by the worker thread just before it sends code 2, so the handler's toast picks up
	 * the server's statusText for that failure.
	 */
	private String mErrorString = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
        setContentView(R.layout.modify_password);
        
        // The done image takes both listeners: onTouch swaps its pressed artwork and onClick
        // submits the form.
        mDoneBtn = (ImageView) findViewById(R.id.done);
        mDoneBtn.setOnClickListener(this);
        mDoneBtn.setOnTouchListener(this);
        
        ImageButton button_back = (ImageButton) findViewById(R.id.button_back);
        button_back.setOnClickListener(this);
        
        mOriPassword = (EditText) findViewById(R.id.ori_password);
        mNewPassword = (EditText) findViewById(R.id.new_password);
        mConfPassword = (EditText) findViewById(R.id.conf_password);
        
        TextView title = (TextView)findViewById(R.id.textview_title);
		title.setText(R.string.modify_password);
	}

	@SuppressLint("NewApi") 
	@Override
	public void onClick(View view) {
		// Only two views are registered, so any other id does nothing.
		if (view.getId() == R.id.done) {
			String oriPassword = mOriPassword.getText().toString();
			String newPassword = mNewPassword.getText().toString();
			String confPassword = mConfPassword.getText().toString();
			
			// Checks run in order and only the first failure is shown. For example, old "a", new
			// "b" and an empty confirm field gives only the prompt to enter the new password
			// again.
			if (oriPassword.isEmpty()) {
				Toast.makeText(ModifyPasswordActivity.this, "请输入原密码！", Toast.LENGTH_SHORT)
				.show();
			} else if (newPassword.isEmpty()) {
				Toast.makeText(ModifyPasswordActivity.this, "请输入新密码！", Toast.LENGTH_SHORT)
				.show();
			} else if (confPassword.isEmpty()) {
				Toast.makeText(ModifyPasswordActivity.this, "请再次输入新密码！", Toast.LENGTH_SHORT)
				.show();
			} else if (!newPassword.equals(confPassword)) {
				Toast.makeText(ModifyPasswordActivity.this, "两次输入的新密码不一致！", Toast.LENGTH_SHORT)
				.show();
			} else {
				// The request runs off the UI thread and the keyboard is hidden at once, without
				// waiting for the reply.
				new Thread(modifyPasswordTask).start();
				InputMethodManager manager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
				// Needs a focused view for its window token.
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
		// Returning false leaves the event unconsumed, so the same tap still reaches onClick after
		// the image swap.
		return false;
	}
	
	/**
	 * Runs on a background thread and talks to the UI only through handler.what codes: 3 for
	 * success, 2 for a rejected request, 1 for an unparseable reply, 0 for any other failure.
	 */
	Runnable modifyPasswordTask = new Runnable() {
		@Override
		public void run() {
			try {
				// The fields are read again when the thread runs, not taken from the values
				// onClick checked.
				String oriPassword = mOriPassword.getText().toString();
				String newPassword = mNewPassword.getText().toString();

				// Both passwords go through Utils.md5, so the server receives only the hashed
				// forms.
				oriPassword = Utils.md5(oriPassword);
				newPassword = Utils.md5(newPassword);
				
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();  
				// The session id is the user id stored in VariableUtils under USER_ID.
				nameValuePairs.add(new BasicNameValuePair("sid", VariableUtils.getStringValue(ModifyPasswordActivity.this, VariableUtils.USER_ID)));
				nameValuePairs.add(new BasicNameValuePair("oldpwd", oriPassword));
				nameValuePairs.add(new BasicNameValuePair("newpwd", newPassword));
	        	String url = Utils.HTTP_ADDRESS + "/ifc/ModifyPassWord.ashx";  
	        	String result = Utils.doPost(nameValuePairs, url);
	        	Log.e("waga", "ModifyPassWord result = " + result);
	        	
	        	// 解析json数据
	    		JSONObject jObject = new JSONObject(result);
	    		// getInt throws JSONException when status is missing or not numeric, which lands
	    		// in the code-1 branch.
	    		int status = jObject.getInt("status");
	    		if (status == 1) {
	    			Message msg = new Message();  
	    			msg.what = 3;  
	    			ModifyPasswordActivity.this.handler.sendMessage(msg);
	    		} else {
	    			Message msg = new Message();  
	    			msg.what = 2;
	    			// Assigned before sendMessage, so the handler never reads an earlier failure's
	    			// text.
	    			mErrorString = jObject.getString("statusText");
	    			ModifyPasswordActivity.this.handler.sendMessage(msg);
	    		}
			} catch (JSONException e)  {  
				Log.e("waga", "JSONException");
				e.printStackTrace();  
				Message msg = new Message();
				msg.what = 1;
				ModifyPasswordActivity.this.handler.sendMessage(msg);
			} catch (Exception e) {  
				Log.e("waga", "Exception");
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 0;
				ModifyPasswordActivity.this.handler.sendMessage(msg);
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
				Toast.makeText(ModifyPasswordActivity.this, "请检查网络！", Toast.LENGTH_SHORT).show();
				break;
			case 1:// "数据解析错误！"
				Toast.makeText(ModifyPasswordActivity.this, "数据解析错误！", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(ModifyPasswordActivity.this, "修改密码失败，" + mErrorString, Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(ModifyPasswordActivity.this, "修改密码成功！", Toast.LENGTH_SHORT).show();
				// Only success closes the screen; every failure code keeps the entered text so the
				// user can retry.
				finish();
				break;
			default:
				break;
			}
		}
	};

}
