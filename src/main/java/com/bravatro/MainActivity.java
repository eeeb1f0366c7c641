/*
 * Hosts two tabs in one container, a WebViewFragment home page and a PersonalCenterFragment. Each
 * switch hides every existing fragment, then shows the selected one or adds it the first time. The
 * fragments carry the tags home and my, so a recreated activity reattaches the instances the
 * FragmentManager restored instead of adding duplicates. mTabIndex records the visible tab for the
 * back key, which steps back through the home page's WebView history before offering to exit.
 */
package com.bravatro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MainActivity extends Activity implements View.OnClickListener {
	
	private LinearLayout mTabBtnHomePage;
	private LinearLayout mTabBtnMy;
	
    /**
     * Starts at 0 on every creation, so a recreated activity always opens the home tab.
     */
    private int mTabIndex = 0;
	
	private FragmentManager fragmentManager;

	private WebViewFragment mHomePageTabFragment;

	private PersonalCenterFragment mMyTabFragment;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.e("waga", "onCreate");
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);	
		
		initViews();
		
		fragmentManager = getFragmentManager();
		// Both lookups return null on a first launch. After recreation they return the restored
		// fragments, which setTabSelection then hides or shows.
		mHomePageTabFragment = (WebViewFragment) fragmentManager.findFragmentByTag("home");
		mMyTabFragment = (PersonalCenterFragment) fragmentManager.findFragmentByTag("my");
		setTabSelection(mTabIndex);				
	}
		
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e("waga", "onDestroy");
	}
			
	private void initViews() 
	{
		mTabBtnHomePage = (LinearLayout) findViewById(R.id.id_tab_bottom_homepage);
		
		mTabBtnMy = (LinearLayout) findViewById(R.id.id_tab_bottom_my);
		
		mTabBtnHomePage.setOnClickListener(this);
		mTabBtnMy.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The title changes only here. onCreate leaves the layout's own title.
		case R.id.id_tab_bottom_homepage:
			((TextView) findViewById(R.id.textview_title)).setText(R.string.app_name);						
			setTabSelection(0);
			break;
		case R.id.id_tab_bottom_my:
			((TextView) findViewById(R.id.textview_title)).setText(R.string.personal_center);
			setTabSelection(1);					
			break;
		default:
			break;
		}
	}

	@SuppressLint("NewApi")
	private void setTabSelection(int index)
	{
		mTabIndex = index;
	    // Resets both icons to normal before the chosen tab's icon is set to pressed, so exactly
	    // one icon looks pressed.
	    resetBtn();
	
	    FragmentTransaction transaction = fragmentManager.beginTransaction();		
		// Hiding both fragments first means that after this transaction only the selected one is
		// visible.
		hideFragments(transaction);
		
		switch (index)
		{
		case 0:				
			ImageButton mButtonHomePage = (ImageButton) mTabBtnHomePage.findViewById(R.id.btn_tab_bottom_homepage);
			mButtonHomePage.setImageResource(R.drawable.tab_investigation_pressed);
			
			// The fragment is created on first use. Its tag must match the string used in
			// onCreate's findFragmentByTag.
			if (mHomePageTabFragment == null)
			{
				mHomePageTabFragment = new WebViewFragment();					
				transaction.add(R.id.id_content, mHomePageTabFragment, "home");
			}
			else
			{
				transaction.show(mHomePageTabFragment);
			}				
			break;
			
		case 1:
			ImageButton mButtonMy = (ImageButton) mTabBtnMy.findViewById(R.id.btn_tab_bottom_my);
			mButtonMy.setImageResource(R.drawable.tab_my_pressed);
			
			if (mMyTabFragment == null)
			{
				mMyTabFragment = new PersonalCenterFragment();
				transaction.add(R.id.id_content, mMyTabFragment, "my");
			}
			else
			{				
				transaction.show(mMyTabFragment);
			}
			break;
		}		
		// commit is asynchronous: the add, hide and show steps take effect when the
		// FragmentManager runs the transaction.
		transaction.commit();				
	}
		
	private void resetBtn()
	{
	    ((ImageButton) mTabBtnHomePage.findViewById(R.id.btn_tab_bottom_homepage))
	                .setImageResource(R.drawable.tab_investigation_normal);
		
		((ImageButton) mTabBtnMy.findViewById(R.id.btn_tab_bottom_my))                
		        .setImageResource(R.drawable.tab_my_normal);
	}		
		
	@SuppressLint("NewApi")
	private void hideFragments(FragmentTransaction transaction)
	{
		if (mHomePageTabFragment != null)
		{
			transaction.hide(mHomePageTabFragment);
		}		
		if (mMyTabFragment != null)
		{
			transaction.hide(mMyTabFragment);
		}				
	}
	
	@Override
	public void onBackPressed() {	
		
		// On the home tab with WebView history, back moves one page back. Otherwise a confirmation
		// dialog appears, and choosing no just dismisses it.
		if (mTabIndex == 0 && mHomePageTabFragment.mWebView.canGoBack()) 
		{
			mHomePageTabFragment.mWebView.goBack();
		}
		else
		{
		    new AlertDialog.Builder(this).setTitle(R.string.app_name)
	            .setMessage("是否退出应用？")
	            .setPositiveButton("是", new DialogInterface.OnClickListener() {
	                 @Override
	                public void onClick(DialogInterface dialog, int which) {
	                	finish();			
	    		    	// After this activity finishes, LoginActivity resumes, sees 1 in onResume
	    		    	// and finishes as well.
	    		    	LoginActivity.mNeedExit = 1;
	                }
	            })
	            .setNegativeButton("否", null)
	            .create()
	            .show();    
		}
		
	}
}
