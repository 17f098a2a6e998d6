package com.calrevik.video_compress;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A video's frame at a position (ms), as a JPEG of the given quality (0-100).
 */
public class ThumbnailUtils {

	/** The frame as base64 JPEG; null when the video has no frame there. */
	public static String getBase64Thumbnail(String path, int quality, long position) {
		byte[] jpeg = getJpeg(path, quality, position);
		return jpeg == null ? null : Base64.encodeToString(jpeg, Base64.NO_WRAP);
	}

	/** The frame saved as a JPEG file in the app's files; its path, or null. */
	public static String getFileThumbnail(Context context, String path, int quality, long position) throws IOException {
		byte[] jpeg = getJpeg(path, quality, position);
		if (jpeg == null) {
			return null;
		}
		File dir = new File(context.getFilesDir(), "thumbnails");
		// Null when the folder can't be made; a failed write throws IOException instead.
		if (!dir.exists() && !dir.mkdirs()) {
			return null;
		}
		File file = new File(dir, "THUMB_" + System.currentTimeMillis() + ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(jpeg);
		}
		return file.getAbsolutePath();
	}

	private static byte[] getJpeg(String path, int quality, long position) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			// Milliseconds to microseconds: position 2000 asks for 2,000,000 µs;
			// OPTION_CLOSEST_SYNC takes the sync frame nearest to it.
			Bitmap frame = retriever.getFrameAtTime(position * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
			if (frame == null) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			frame.compress(Bitmap.CompressFormat.JPEG, quality, out);
			return out.toByteArray();
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception ignored) {
			}
		}
	}
}
