/*
 * Holds one picture's file path, filled from the media store's DATA column.
 */
package com.bramerel.util;

/**
 * 一张图片
 */

public class ImageItem {
	public String imagePath;
}
