/*
 * Exposes video helpers to uni-app JavaScript: frame thumbnails as Base64 or as a file, media
 * info, compression with optional trimming and audio removal, cancelling that compression, and
 * file deletion. Every method reads its arguments from the options JSON, rejects a blank path
 * through the error callback, and answers by invoking the success or error callback. The two
 * thumbnail methods hand their work to a shared executor but then wait on its Future, so the
 * calling thread blocks until the frame is ready. compress starts an asynchronous transcode and
 * keeps its Future in transcodeFuture, which cancelCompression later reads and clears.
 */
package com.calrevik.video_compress;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;
import com.otaliastudios.transcoder.Transcoder;
import com.otaliastudios.transcoder.TranscoderListener;
import com.otaliastudios.transcoder.source.ClipDataSource;
import com.otaliastudios.transcoder.source.DataSource;
import com.otaliastudios.transcoder.source.UriDataSource;
import com.otaliastudios.transcoder.strategy.DefaultAudioStrategy;
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategy;
import com.otaliastudios.transcoder.strategy.RemoveTrackStrategy;
import com.otaliastudios.transcoder.strategy.TrackStrategy;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class VideoCompressModule extends UniModule {

	public static final String TAG = "VideoCompressModule";

	/**
	 * Holds only the most recent compress job, and a second compress call overwrites it. After
	 * that, cancelCompression can reach only the newer transcode.
	 */
	Future<Void> transcodeFuture;

	/**
	 * 获取base64缩略图
	 */
	@UniJSMethod(uiThread = true)
	public void getThumbnailBase64(JSONObject options, UniJSCallback successCallback, final UniJSCallback errorCallback) {
		final String path = options.getString("path");
		Log.i("TAG", "path: " + path);
		if (Utils.isBlankString(path)) {
			Utils.callFailWithMsg(errorCallback, "文件路径不能为空");
			return;
		}
		// Quality defaults to 100 and position to 0 when the keys are absent, and both go to
		// ThumbnailUtils unchanged.
		final int quality = (options.containsKey("quality")) ? options.getIntValue("quality") : 100;
		final long position = (options.containsKey("position")) ? options.getLongValue("position") : 0;
		Future<String> future = ExecutorServiceTools.getInstance().executeTaskWithCallable(new Callable<String>() {
			@Override
			public String call() throws Exception {
				return ThumbnailUtils.getBase64Thumbnail(path, quality, position);
			}
		});
		// future.get() waits for the executor task, so this method returns only once the thumbnail
		// is produced or the task throws. An exception thrown inside the task arrives wrapped in
		// ExecutionException.
		try {
			String frameBase64 = future.get();
			// A null result from the helper is reported as a failure instead of being passed to
			// the success callback.
			if (frameBase64 == null) {
				Utils.callFailWithMsg(errorCallback, "获取视频缩略图失败");
				return;
			}
			if (successCallback != null) {
				JSONObject data = new JSONObject();
				data.put("frameBase64", frameBase64);
				successCallback.invoke(data);
			}
		} catch (ExecutionException | InterruptedException e) {
			e.printStackTrace();
			Utils.callFailWithMsg(errorCallback, e.getMessage() != null ? e.getMessage() : "获取视频帧失败");
		}
	}

	/**
	 * 获取缩略图文件路径
	 */
	@UniJSMethod(uiThread = true)
	public void getThumbnailPath(JSONObject options, UniJSCallback successCallback, final UniJSCallback errorCallback) {
		final String path = options.getString("path");
		Log.i("TAG", "path: " + path);
		if (Utils.isBlankString(path)) {
			Utils.callFailWithMsg(errorCallback, "文件路径不能为空");
			return;
		}
		final int quality = (options.containsKey("quality")) ? options.getIntValue("quality") : 100;
		final long position = (options.containsKey("position")) ? options.getLongValue("position") : 0;
		// Same blocking pattern as getThumbnailBase64, except that the helper also receives the
		// instance Context.
		Future<String> future = ExecutorServiceTools.getInstance().executeTaskWithCallable(new Callable<String>() {
			@Override
			public String call() throws Exception {
				return ThumbnailUtils.getFileThumbnail(mUniSDKInstance.getContext(), path, quality, position);
			}
		});
		try {
			String filePath = future.get();
			if (filePath == null) {
				Utils.callFailWithMsg(errorCallback, "获取视频缩略图失败");
				return;
			}
			if (successCallback != null) {
				JSONObject data = new JSONObject();
				data.put("filePath", filePath);
				Log.i(TAG, "filePath: " + filePath);
				successCallback.invoke(data);
			}
		} catch (ExecutionException | InterruptedException e) {
			e.printStackTrace();
			Utils.callFailWithMsg(errorCallback, e.getMessage() != null ? e.getMessage() : "获取视频帧失败");
		}
	}

	@UniJSMethod(uiThread = true)
	public void getMediaInfo(JSONObject options, UniJSCallback successCallback, UniJSCallback errorCallback) {
		String path = options.getString("path");
		if (Utils.isBlankString(path)) {
			Utils.callFailWithMsg(errorCallback, "文件路径不能为空");
			return;
		}
		// The media info is built synchronously on the calling thread, and nothing is read at all
		// when no success callback is given.
		if (successCallback != null) {
			JSONObject data = Utils.getMediaInfoJson(mUniSDKInstance.getContext(), path);
			successCallback.invoke(data);
		}
	}

	/**
	 * 压缩视频
	 */
	@UniJSMethod(uiThread = true)
	public void compress(JSONObject options, UniJSCallback successCallback, UniJSCallback errorCallback) {

		String inPath = options.getString("inPath");
		Log.i(TAG, "compress: " + options.toJSONString());
		if (Utils.isBlankString(inPath)) {
			Utils.callFailWithMsg(errorCallback, "文件路径不能为空");
			return;
		}
		String outPath = options.getString("outPath");
		// quality picks a video strategy in the switch below. 2 (at most 640) is the default, and
		// any unlisted value falls back to the same setting.
		int quality = (options.containsKey("quality")) ? options.getIntValue("quality") : 2;
		final boolean deleteOrigin = (options.containsKey("deleteOrigin")) ? options.getBooleanValue("deleteOrigin") : false;
		double startTime = (options.containsKey("startTime")) ? options.getDoubleValue("startTime") : 0;
		Double duration = (options.containsKey("duration")) ? options.getDouble("duration") : null;
		boolean includeAudio = (options.containsKey("includeAudio")) ? options.getBooleanValue("includeAudio") : true;
		// fastjson's getIntValue returns 0 for a missing key, so both an absent and an explicit 0
		// frameRate become 30. The value only matters for quality 3.
		int frameRate = (options.getIntValue("frameRate") == 0) ? 30 : options.getIntValue("frameRate");


		String cacheDir = mUniSDKInstance.getContext().getExternalFilesDir("video_compress").getAbsolutePath();

		String timeStamp = new SimpleDateFormat("yyyy-MM-dd-hh-mm-ss").format(new Date());
		if (outPath == null) {
			// The default output name joins a timestamp with the input path's hash code, which may
			// be negative and then adds a minus sign. The file goes under the app's external
			// "video_compress" folder.
			outPath = cacheDir + File.separator + "VID_" + timeStamp + inPath.hashCode() + ".mp4";
		}

		DefaultVideoStrategy.Builder builder;
		switch (quality) {
			case 1:
				// With one argument the strategy bounds the shorter side of the video, here to 360
				// pixels.
				builder = DefaultVideoStrategy.atMost(360);
				break;
			case 2:
				builder = DefaultVideoStrategy.atMost(640);
				break;
			case 3:
				// Unlike the other cases, this one sets no size limit. It fixes the bit rate at
				// 3600 * 1024 = 3,686,400 bps with a key frame every 3 seconds.
				builder = new DefaultVideoStrategy.Builder()
						.keyFrameInterval(3f)
						.bitRate(3600 * 1024)
						.frameRate(frameRate);
				break;
			case 4:
				builder = DefaultVideoStrategy.atMost(480, 640);
				break;
			case 5:
				builder = DefaultVideoStrategy.atMost(540, 960);
				break;
			case 6:// 高质量 （默认720P）
				builder = DefaultVideoStrategy.atMost(720, 1280);
				break;
			case 7:// 超高清 （默认1080P）
				builder = DefaultVideoStrategy.atMost(1080, 1920);
				break;
			default:
				builder = DefaultVideoStrategy.atMost(640);
				break;
		}

		TrackStrategy audioTrackStrategy;
		// When audio is kept, its channel count and sample rate follow the input. Otherwise
		// RemoveTrackStrategy drops the audio track from the output.
		if (includeAudio) {
			audioTrackStrategy = DefaultAudioStrategy.builder()
					.channels(DefaultAudioStrategy.CHANNELS_AS_INPUT)
					.sampleRate(DefaultAudioStrategy.SAMPLE_RATE_AS_INPUT)
					.build();
		} else {
			audioTrackStrategy = new RemoveTrackStrategy();
		}

		File file = new File(inPath);
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(mUniSDKInstance.getContext(), Uri.fromFile(file));
		String videoLength = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION); // 播放时长单位为毫秒
		// release() is wrapped so that a failure while freeing the retriever cannot stop the
		// compression.
		try {
			retriever.release();
		} catch (Exception ignored) {
		}
		if (videoLength == null) {
			Utils.callFailWithMsg(errorCallback, "无法读取视频时长");
			return;
		}
		// Converts the retriever's milliseconds to microseconds, the unit the clip bounds use, so
		// "8000" becomes 8,000,000.
		long videoDurationUs = Long.parseLong(videoLength) * 1000L;

		DataSource dataSource;
		// startTime is applied only when duration is given. Without duration the whole file is
		// transcoded.
		if (duration != null) {
			UriDataSource uriDataSource = new UriDataSource(mUniSDKInstance.getContext(), Uri.parse(inPath));
			// Seconds become microseconds, and the end is clamped to the file length. With
			// startTime 2.5 and duration 10 on an 8000 ms video, start is 2,500,000 and end is
			// 12,500,000, which exceeds 8,000,000, so the clip ends at 8,000,000.
			long durationUs = (long) (duration * 1000 * 1000);
			long trimStartUs = (long) (startTime * 1000 * 1000);
			long trimEndUs = durationUs + trimStartUs;
			if (trimEndUs >= videoDurationUs) {
				dataSource = new ClipDataSource(uriDataSource, trimStartUs, videoDurationUs);
			} else {
				dataSource = new ClipDataSource(uriDataSource, trimStartUs, trimEndUs);
			}
		} else {
			dataSource = new UriDataSource(mUniSDKInstance.getContext(), Uri.parse(inPath));
		}
		// The listener needs an effectively final copy because outPath may be reassigned above.
		final String finalOutPath = outPath;
		transcodeFuture = Transcoder.into(outPath)
				.addDataSource(dataSource)
				.setAudioTrackStrategy(audioTrackStrategy)
				.setVideoTrackStrategy(builder.build())
				.setListener(new TranscoderListener() {
					@Override
					public void onTranscodeProgress(double progress) {
					}

					@Override
					public void onTranscodeCompleted(int successCode) {
						// Logs the output size in whole megabytes using integer division, so
						// 5,000,000 bytes logs as 4.
						Log.i(TAG, "compressed fileSize: " + new File(finalOutPath).length() / 1024 / 1024);
						if (successCallback != null) {
							JSONObject data = new JSONObject();
							data.put("progress", 1.0);
							data.put("done", true);
							data.put("outPath", finalOutPath);
							successCallback.invoke(data);
						}
						// The source is deleted after the success callback has fired. A failed
						// delete therefore sends an error callback to a caller that already
						// received success.
						if (deleteOrigin) {
							boolean deleteOk = new File(inPath).delete();
							if (!deleteOk) {
								Utils.callFailWithMsg(errorCallback, "删除源文件失败");
							}
						}

					}

					@Override
					public void onTranscodeCanceled() {
						// Runs when the transcoder reports a cancellation, such as after
						// cancelCompression cancels the Future.
						Utils.callFailWithMsg(errorCallback, "取消压缩");
					}

					@Override
					public void onTranscodeFailed(@NonNull Throwable exception) {
						Utils.callFailWithMsg(errorCallback, exception.getMessage() != null ? exception.getMessage() : "压缩失败");
					}
				}).transcode();

	}

	/**
	 * 取消压缩
	 */
	@UniJSMethod(uiThread = true)
	public void cancelCompression(JSONObject options, UniJSCallback successCallback, UniJSCallback errorCallback) {
		// A job that finished, failed or was already cancelled counts as no task, so the caller
		// gets an error instead of a second cancel.
		if (transcodeFuture == null || transcodeFuture.isCancelled() || transcodeFuture.isDone()) {
			Utils.callFailWithMsg(errorCallback, "没有压缩任务");
			return;
		}
		// cancel(true) allows the transcode thread to be interrupted. Clearing the field
		// afterwards makes a repeated call report no task.
		transcodeFuture.cancel(true);
		transcodeFuture = null;
		Utils.callSuccessWithMsg(successCallback, "取消压缩成功");
	}


	/**
	 * 删除视频文件
	 */
	@UniJSMethod(uiThread = true)
	public void deleteVideo(JSONObject options, UniJSCallback successCallback, UniJSCallback errorCallback) {
		Log.e("VideoCompress", "options:" + options.toString());
		String path = options.getString("path");
		if (Utils.isBlankString(path)) {
			Utils.callFailWithMsg(errorCallback, "文件路径不能为空");
			return;
		}
		File file = new File(path);
		// Directories and missing paths both fail this check and are reported as a nonexistent
		// file.
		if (file.isFile() && file.exists()) {
			boolean deleteOk = file.delete();
			if (deleteOk) {
				Utils.callSuccessWithMsg(successCallback, "删除成功");
			} else {
				Utils.callFailWithMsg(errorCallback, "删除失败");
			}
		} else {
			Utils.callFailWithMsg(errorCallback, "文件不存在");
		}
	}
}
