package com.bravatro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ProgressBar;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class UpdateTest extends AppTestBase {

	private File offerNewerVersion() throws Exception {
		byte[] bytes = new byte[50000];
		new Random(7).nextBytes(bytes);
		File apk = File.createTempFile("newer", ".apk");
		apk.deleteOnExit();
		Files.write(apk.toPath(), bytes);
		startServer(2, apk);
		return apk;
	}

	private static AlertDialog waitForDialog() throws InterruptedException {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
		File apk = offerNewerVersion();
		LoginActivity activity = launch();
		AlertDialog notice = waitForDialog();
		assertEquals("检测到新版本，立即更新吗？", shadowOf(notice).getMessage().toString());
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != notice);
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("正在更新", shadowOf(progress).getTitle().toString());
		ProgressBar bar = (ProgressBar) progress.findViewById(R.id.update_progress);

		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		assertEquals(100, bar.getProgress());
		assertFalse(progress.isShowing());
	}

	@Test
	public void laterClosesTheOffer() throws Exception {
		offerNewerVersion();
		LoginActivity activity = launch();
		AlertDialog notice = waitForDialog();
		notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> !notice.isShowing());
		assertEquals(notice, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void sameVersionOffersNothing() throws Exception {
		launch();
		waitForToast("已经是最新版本");
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}
}
