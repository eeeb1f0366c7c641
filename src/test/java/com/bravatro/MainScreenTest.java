/*
 * Tests the main screen's tabs, Back handling and fragment state after recreation. tap sends a
 * real down/up touch pair to a tab button's parent, so the buttons' touch handling is exercised,
 * not only their click listeners.
 */
package com.bravatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

public class MainScreenTest extends AppTestBase {

	/** A finger's tap in the middle of a view. */
	private static void tap(View view) throws InterruptedException {
		View tab = (View) view.getParent();
		// getLeft and getTop are relative to the parent, so these give the view's centre in the
		// parent's coordinates, where the events are dispatched.
		float x = view.getLeft() + view.getWidth() / 2f, y = view.getTop() + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		tab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		tab.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Runs whatever the touch caused on the main looper before returning.
		waitFor(() -> true);
	}

	@Test
	public void homeTabShowsTheServersPageAndBackWalksItsHistory() throws Exception {
		register("13800000011", "secret");
		MainActivity main = logIn("13800000011", "secret").get();
		WebView webView = main.getFragmentManager().getFragments().get(0).getView().findViewById(R.id.webView);
		ShadowWebView page = shadowOf(webView);
		String home = Utils.HTTP_ADDRESS + "/";
		assertEquals(home, page.getLastLoadedUrl());
		// History entries are pushed by hand because the shadow WebView does not record loads as
		// history.
		page.pushEntryToHistory(home);

		String html;
		try (InputStream in = new URL(home).openStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
		assertTrue(html, link.find());
		// The first link on the server's home page, resolved against the home URL, serves as a
		// second page.
		String second = new URL(new URL(home), link.group(1)).toString();
		// The client is called as WebView would call it for a clicked link, and it must claim the
		// URL and load it in the same view.
		assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, second));
		assertEquals(second, page.getLastLoadedUrl());
		page.pushEntryToHistory(second);

		// With two history entries, Back steps the page back once and shows no dialog.
		main.onBackPressed();
		assertEquals(1, page.getGoBackInvocations());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		tap(main.findViewById(R.id.btn_tab_bottom_my));
		assertEquals("个人中心", text(main, R.id.textview_title));
		assertTrue(main.findViewById(R.id.logout_btn).isShown());
		assertTrue(!webView.isShown());
		tap(main.findViewById(R.id.btn_tab_bottom_homepage));
		assertEquals("调查问卷", text(main, R.id.textview_title));
		assertTrue(webView.isShown());

		// Back on the home tab now shows the exit question.
		main.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否退出应用？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(main::isFinishing);
		// The login screen stopped by logIn is brought back and must finish itself after the exit.
		login.restart().start().resume();
		assertTrue(login.get().isFinishing());
	}

	@Test
	public void aRecreatedMainScreenKeepsOneFragmentPerTab() throws Exception {
		register("13800000012", "secret");
		main = logIn("13800000012", "secret");
		// recreate rebuilds the activity and its fragments from saved state.
		MainActivity activity = main.recreate().get();
		tap(activity.findViewById(R.id.btn_tab_bottom_my));
		List<Fragment> fragments = activity.getFragmentManager().getFragments();
		// Exactly two fragments after recreation and a tab switch show that each tab's fragment
		// was restored rather than added again. The home fragment is hidden while "my" is shown.
		assertEquals(2, fragments.size());
		assertTrue(fragments.get(0).isHidden());
		assertTrue(activity.findViewById(R.id.logout_btn).isShown());
	}
}
