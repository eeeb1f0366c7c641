/*
 * Tests choosing a head icon from the camera or from the album, and checks that the choice
 * survives a new main screen. MediaProvider is registered under the media store's authority, so
 * the app's queries, inserts and file opens on MediaStore URIs reach its in-memory path list.
 * Pictures are solid-colour PNGs and native graphics give real pixels, so which picture ended up
 * where is checked by reading one pixel's colour.
 */
package com.bravatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.bramerel.activity.AlbumActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Native mode decodes and draws real bitmaps, which the pixel checks need.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HeadIconTest extends AppTestBase {

	/** The device's media store, as far as the app uses it: the pictures' file paths. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Position i holds the picture with id i+1; insertion order is also the order query
		 * returns.
		 */
		final List<String> paths = new ArrayList<String>();

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, arg);
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
			return out;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// The URI's last segment is a 1-based id, so id 1 opens paths.get(0); an id that was
			// never inserted throws.
			return ParcelFileDescriptor.open(new File(paths.get(Integer.parseInt(uri.getLastPathSegment()) - 1)),
					ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			paths.add(values.getAsString(MediaStore.Images.Media.DATA));
			// The id is the new list size, so the first insert gets 1.
			return Uri.withAppendedPath(uri, String.valueOf(paths.size()));
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Each row holds one value, so this fits only a one-column projection such as the DATA
			// column AlbumActivity asks for.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (String path : paths)
				cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static void writePicture(OutputStream out, int color) throws Exception {
		// Every pixel has the same colour, so any pixel read back identifies the picture.
		Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (OutputStream o = out) {
			// The try closes the stream passed in, so the file is complete before the app reads
			// it.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}

	private static int headIconColor(Activity activity) {
		ImageView head = (ImageView) activity.findViewById(R.id.head_icon);
		return ((BitmapDrawable) head.getDrawable()).getBitmap().getPixel(5, 5);
	}

	/** Taps the head icon and one of the pop-up's buttons; what that asks for. */
	private static IntentForResult choose(MainActivity centre, int button) {
		click(centre, R.id.head_icon);
		// The latest pop-up the application showed, opened by the head-icon click.
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		assertTrue(pop.getContentView().findViewById(button).performClick());
		// The chosen button must also close the pop-up.
		assertTrue(!pop.isShowing());
		// Returns the intent the button started for a result, which the test answers later with
		// receiveResult.
		return shadowOf(centre).getNextStartedActivityForResult();
	}

	@Test
	public void headIconFromTheCamera() throws Exception {
		MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		MainActivity centre = openCentre("13800000031");
		IntentForResult capture = choose(centre, R.id.item_popupwindows_camera);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// openOutputStream reaches MediaProvider.openFile, which knows only URIs it handed out.
		// This URI therefore comes from an insert the app made before starting the camera, and
		// that path is paths.get(0).
		Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writePicture(centre.getContentResolver().openOutputStream(output), Color.RED);

		// No data intent is passed: the picture is read from the output URI.
		shadowOf(centre).receiveResult(capture.intent, Activity.RESULT_OK, null);
		assertEquals(Color.RED, headIconColor(centre));
		// The saved icon path is the path the app inserted into the media store.
		assertEquals(media.paths.get(0), VariableUtils.getStringValue(centre, "user_logo_path"));
	}

	@Test
	public void headIconFromTheAlbumStaysForTheNextStart() throws Exception {
		MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		File dir = RuntimeEnvironment.getApplication().getExternalFilesDir("DCIM");
		int[] colors = { Color.RED, Color.GREEN, Color.BLUE };
		// Registers p0..p2 as red, green and blue in this order, so query returns them at
		// positions 0..2.
		for (int i = 0; i < colors.length; i++) {
			File file = new File(dir, "p" + i + ".png");
			writePicture(new FileOutputStream(file), colors[i]);
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, file.getPath());
			RuntimeEnvironment.getApplication().getContentResolver()
					.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}

		MainActivity centre = openCentre("13800000032");
		IntentForResult pick = choose(centre, R.id.item_popupwindows_Photo);
		assertEquals(AlbumActivity.class.getName(), pick.intent.getComponent().getClassName());
		AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, pick.intent).setup().get();
		GridView grid = (GridView) album.findViewById(R.id.myGrid);
		// Waits until the grid has built a cell for each of the three pictures.
		waitFor(() -> grid.getChildCount() == 3);
		for (int i = 0; i < 3; i++)
			assertEquals(colors[i], ((BitmapDrawable) ((ImageView) grid.getChildAt(i)).getDrawable()).getBitmap().getPixel(1, 1));
		// Picks position 1, the green picture, whose path is paths.get(1).
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		assertTrue(album.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
		Intent result = shadowOf(album).getResultIntent();
		assertEquals(media.paths.get(1), result.getStringExtra("path"));

		// Hands the album's result intent back as the system would deliver it.
		shadowOf(centre).receiveResult(pick.intent, Activity.RESULT_OK, result);
		assertEquals(Color.GREEN, headIconColor(centre));

		// A new main screen must read the saved choice and show green again.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(again, R.id.id_tab_bottom_my);
		waitFor(() -> again.findViewById(R.id.head_icon) != null);
		assertEquals(Color.GREEN, headIconColor(again));
	}

	@Test
	public void albumWithoutPicturesSaysSoAndCancelHandsBackNothing() throws Exception {
		// No picture was inserted, so the grid has no items and shows its empty view.
		AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class).setup().get();
		// Runs pending main-looper work once so the views are in their final state before
		// visibility is checked.
		waitFor(() -> true);
		assertTrue(album.findViewById(R.id.myText).isShown());
		assertEquals("没有图片", text(album, R.id.myText));
		click(album, R.id.cancel);
		assertTrue(album.isFinishing());
		// Cancel gives RESULT_CANCELED and no path.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(album).getResultCode());
	}
}
