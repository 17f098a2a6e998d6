/*
 * Helpers for the video module: a null-or-blank string test, reporting a success flag and message
 * to a JS callback, and gathering a file's size with its duration, width, height, rotation and
 * bitrate metadata into one JSON object.
 */
package com.calrevik.video_compress;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.alibaba.fastjson.JSONObject;

import java.io.File;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

public class Utils {

	public static boolean isBlankString(String str) {
		return str == null || str.trim().isEmpty();
	}

	public static void callFailWithMsg(UniJSCallback callback, String msg) {
		callWithMsg(callback, false, msg);
	}

	public static void callSuccessWithMsg(UniJSCallback callback, String msg) {
		callWithMsg(callback, true, msg);
	}

	/**
	 * A null callback is skipped, so callers need not check for one.
	 */
	private static void callWithMsg(UniJSCallback callback, boolean success, String msg) {
		if (callback != null) {
			JSONObject data = new JSONObject();
			data.put("success", success);
			data.put("msg", msg);
			callback.invoke(data);
		}
	}

	/**
	 * The file's size and the metadata that MediaMetadataRetriever gives for it.
	 */
	public static JSONObject getMediaInfoJson(Context context, String path) {
		File file = new File(path);
		JSONObject data = new JSONObject();
		data.put("path", path);
		// File.length gives 0 for a missing file, so filesize is 0 there instead of an error.
		data.put("filesize", file.length());
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(context, Uri.fromFile(file));
			data.put("duration", toLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
			data.put("width", toLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));
			data.put("height", toLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
			data.put("rotation", toLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)));
			data.put("bitrate", toLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)));
		} catch (RuntimeException e) {
			data.put("error", e.getMessage());
		} finally {
			try {
				retriever.release();
			} catch (Exception ignored) {
			}
		}
		return data;
	}

	private static Long toLong(String value) {
		try {
			// Missing or non-numeric values become null: " 5000 " gives 5000 and "abc" gives null.
			return value == null ? null : Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
