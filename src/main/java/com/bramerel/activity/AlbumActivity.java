/*
 * Lets the user pick one picture from the device's external media store and hands its file path
 * back to the caller. onCreate reads every image's DATA column into dataList once, and an
 * anonymous adapter turns each entry into a thumbnail cell through Utils.getBitmapFromPath.
 * Tapping a cell returns RESULT_OK with the path under the extra "path", while the cancel view
 * returns RESULT_CANCELED with no data.
 */
package com.bramerel.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bramerel.util.ImageItem;
import com.bravatro.R;
import com.bravatro.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册：列出手机里的图片，选中一张后把路径（"path"）返回
 */
public class AlbumActivity extends Activity {
	
	private GridView gridView;
	/**
	 * Filled only in onCreate before the adapter is set, so the adapter's count and items never
	 * change afterwards.
	 */
	private List<ImageItem> dataList = new ArrayList<ImageItem>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plugin_camera_album);
		
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		// A null cursor leaves the list empty, and the grid then shows its empty view.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ImageItem item = new ImageItem();
				// Column 0 is DATA, the only column the projection asks for.
				item.imagePath = cursor.getString(0);
				dataList.add(item);
			}
			cursor.close();
		}
		
		gridView = (GridView) findViewById(R.id.myGrid);
		// Shown in place of the grid whenever the adapter reports zero items.
		gridView.setEmptyView(findViewById(R.id.myText));
		gridView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return dataList.size();
			}
			
			@Override
			public Object getItem(int position) {
				return dataList.get(position);
			}
			
			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView imageView = (ImageView) convertView;
				if (imageView == null) {
					imageView = new ImageView(AlbumActivity.this);
					// Cell height is 100 dp in pixels, which is 200 px at density 2 and matches
					// the size Utils.getBitmapFromPath samples down towards.
					imageView.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT,
							(int) (100 * getResources().getDisplayMetrics().density)));
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
				// Decodes on the UI thread every time a cell is bound, recycled cells included.
				imageView.setImageBitmap(Utils.getBitmapFromPath(AlbumActivity.this, dataList.get(position).imagePath));
				return imageView;
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// Position indexes dataList directly, consistent with getItemId returning the
				// position.
				intent.putExtra("path", dataList.get(position).imagePath);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
