/*
 * Holds a named ImageItem list plus a count field that is kept separately from the list.
 */
package com.bramerel.util;

import java.util.List;

/**
 * 一个相册的内容
 */

public class ImageBucket {
	public int count = 0;
	public String bucketName;
	public List<ImageItem> imageList;
}
