/*
 * Shows a music-control notification for a Weex page and reports its button taps back to
 * JavaScript. showView must run first: it builds the shared RemoteViews, builder and manager,
 * starts the cover download, wires four buttons to broadcasts and registers one receiver for them.
 * The receiver turns each tap into a numeric btn code sent through the kept-alive callback. play,
 * pause and the async cover load all edit the same RemoteViews and re-post it under notification
 * id 1. hideView or destroy unregisters the receiver, and a non-null controlReceiver marks it as
 * still registered.
 */
package com.example.audio_notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Audio extends WXSDKEngine.DestroyableModule {

    /**
     * Built in showView and shared by setPlayStatus and the cover loader; a change to it shows
     * only once the notification is rebuilt and re-posted.
     */
    private RemoteViews mRemoteViews;
    private NotificationManager mNotificationManager;
    private Notification.Builder mBuilder;
    /**
     * Set only by showView, so play, pause, hideView and setPlayStatus need showView to have run
     * first.
     */
    private Context mContext;

    private BroadcastReceiver controlReceiver = null;//控制通知的广播
    private int status = 0;// 0 暂停 1 播放
    /**
     * Written on the download thread by setImage; the value that task returns, not this field, is
     * what reaches the notification.
     */
    private Bitmap bitmap = null;
    
    /**
     * Options supply title, singer and image URL; the callback is kept alive so every later button
     * tap can reuse it.
     */
    @JSMethod(uiThread = true)
    public void showView(JSONObject options, final JSCallback jsCallback) {
        mContext = mWXSDKInstance.getContext();
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new Notification.Builder(mContext);

        // Channels exist from Android O on; older versions post through the builder without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("1", "乱七八糟的其他信息", NotificationManager.IMPORTANCE_MIN);
            mNotificationManager.createNotificationChannel(channel);
            mBuilder.setChannelId("1");
        }

        String title = options.getString("title");
        String singer = options.getString("singer");
        String imageUrl = options.getString("image");

        mRemoteViews = new RemoteViews(mContext.getPackageName(), R.layout.normal_notification);
        // The download runs asynchronously, so the cover arrives after the first notify below and
        // triggers its own re-post.
        setImage(imageUrl);
        mRemoteViews.setTextViewText(R.id.title, title);
        mRemoteViews.setTextViewText(R.id.desc, singer);
        mBuilder.setContent(mRemoteViews);
        mBuilder.setSmallIcon(R.mipmap.banner);
        mBuilder.setOngoing(true);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.banner));
        //设置点击通知后自动消失
        mBuilder.setAutoCancel(true);

        //发送广播处理事件
        Intent audioIntent = new Intent();
        audioIntent.setAction("ONPLAY");
        audioIntent.putExtra("name", "iv_play");
        // All four PendingIntents use request code 1, but their differing actions keep them
        // distinct, so FLAG_UPDATE_CURRENT refreshes each one's extras without touching the
        // others.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 1, audioIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mRemoteViews.setOnClickPendingIntent(R.id.iv_play, pendingIntent);

        Intent nextIntent = new Intent();
        nextIntent.setAction("ONNEXT");
        nextIntent.putExtra("name", "iv_next");
        PendingIntent nextPendingIntent = PendingIntent.getBroadcast(mContext, 1, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mRemoteViews.setOnClickPendingIntent(R.id.iv_next, nextPendingIntent);

        Intent preIntent = new Intent();
        preIntent.setAction("ONPRE");
        preIntent.putExtra("name", "iv_pre");
        PendingIntent prePendingIntent = PendingIntent.getBroadcast(mContext, 1, preIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mRemoteViews.setOnClickPendingIntent(R.id.iv_pre, prePendingIntent);

        Intent closeIntent = new Intent();
        closeIntent.setAction("ONCLOSE");
        closeIntent.putExtra("name", "iv_close");
        PendingIntent closePendingIntent = PendingIntent.getBroadcast(mContext, 1, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mRemoteViews.setOnClickPendingIntent(R.id.iv_close, closePendingIntent);

        // Reused across calls so that hideView and destroy unregister the same object that was
        // registered.
        if (controlReceiver == null) {
            controlReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    int type = 0;

                    if ("ONPLAY".equals(action)) {
                        // Toggles on the current state: when paused (status 0) the tap reports 2
                        // and switches to the pause icon; when playing it reports 1 and shows the
                        // play icon.
                        if (status == 0) {
                            type = 2;
                            setPlayStatus("PLAY");
                        }else {
                            type = 1;
                            setPlayStatus("PAUSE");
                        }
                    }else if ("ONPRE".equals(action)) {
                        // 上一首：type 保持 0
                    } else if("ONNEXT".equals(action)) {
                        type = 3;
                    } else if("ONCLOSE".equals(action)) {
                        type = 4;
                    }

                    // The name extra comes from the intents built above, e.g. iv_next for ONNEXT,
                    // and is only logged.
                    String name = intent.getStringExtra("name");
                    Log.i(action, name);
                    //callback
                    final JSONObject data = new JSONObject();
                    // Codes sent: 0 for ONPRE, 1 when ONPLAY pauses, 2 when it plays, 3 for
                    // ONNEXT, 4 for ONCLOSE.
                    data.put("btn", type);
                    jsCallback.invokeAndKeepAlive(data);
                }

            };
        }

        IntentFilter onplay = new IntentFilter("ONPLAY");
        IntentFilter onnext = new IntentFilter("ONNEXT");
        IntentFilter onpre = new IntentFilter("ONPRE");
        IntentFilter onclose = new IntentFilter("ONCLOSE");
        // One receiver under four filters, so each of the four actions reaches the same onReceive.
        mContext.registerReceiver(controlReceiver, onplay);
        mContext.registerReceiver(controlReceiver, onnext);
        mContext.registerReceiver(controlReceiver, onpre);
        mContext.registerReceiver(controlReceiver, onclose);

        /*使用builder.build()构建通知*/
        Notification notification = mBuilder.build();
        // Id 1 is shared with setPlayStatus and the cover loader, so each later post replaces this
        // notification instead of adding another.
        mNotificationManager.notify(1, notification);
    }

    @JSMethod(uiThread = true)
    public void play() {
        setPlayStatus("PLAY");
    }

    @JSMethod(uiThread = true)
    public void pause() {
        setPlayStatus("PAUSE");
    }

    @JSMethod(uiThread = true)
    public void hideView() {
        // Needs a prior showView; Android throws IllegalArgumentException when unregistering a
        // receiver that is not registered.
        mContext.unregisterReceiver(controlReceiver);
        // 已注销，避免 destroy 时重复注销
        controlReceiver = null;
        // cancelAll removes every notification this app posted, not only id 1.
        mNotificationManager.cancelAll();
    }

    /**
     * Any string other than PLAY or PAUSE leaves status and the icon as they are but still
     * re-posts the notification.
     */
    public void setPlayStatus(String type) {
        if ("PLAY".equals(type)) {
            status = 1;
            mRemoteViews.setImageViewResource(R.id.iv_play, R.mipmap.pause);
        }else if("PAUSE".equals(type)) {
            status = 0;
            mRemoteViews.setImageViewResource(R.id.iv_play, R.mipmap.play);
        }
        Notification notification = mBuilder.build();
        mNotificationManager.notify(1, notification);
    }

    public void setImage(String imageUrl) {
        new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... params) {
                try {
                    // params[0] is the image option; a malformed URL ends in MalformedURLException
                    // and a null result.
                    URL url = new URL(params[0]);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // Only connecting is limited to 6 seconds; no read timeout is set here.
                    conn.setConnectTimeout(6 * 1000);//设置超时
                    conn.setDoInput(true);
                    conn.setUseCaches(false);//不缓存
                    conn.connect();
                    int responseCode = conn.getResponseCode();
                    if(responseCode == HttpURLConnection.HTTP_OK) {
                        try (InputStream is = conn.getInputStream()) {
                            // decodeStream yields null when the data is not a decodable image,
                            // which onPostExecute then ignores.
                            bitmap = BitmapFactory.decodeStream(is);
                        }
                    }
                    conn.disconnect();
                    // A non-200 response gives no cover, not the previous song's.
                    return responseCode == HttpURLConnection.HTTP_OK ? bitmap : null;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                if(bitmap != null){
                    mRemoteViews.setImageViewBitmap(R.id.image, bitmap);
                    mNotificationManager.notify(1, mBuilder.build());
                }
            }
        }.execute(imageUrl);
    }

    @Override
    public void destroy() {
        // 未显示过或已通过 hideView 注销时不再注销
        if (controlReceiver != null) {
            mContext.unregisterReceiver(controlReceiver);
        }
    }
}
