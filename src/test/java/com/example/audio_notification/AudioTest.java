/*
 * Robolectric test for the Audio module: it serves a 32x32 PNG, shows the notification with a
 * title, singer and cover URL, and checks the posted views. It then sends each button broadcast
 * and checks the btn code the callback receives, checks the play icon after play and pause, and
 * hides and destroys the module.
 */
package com.example.audio_notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.taobao.weex.WXSDKInstance;
import com.valsavia.usb.host.Host;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioTest {

    /**
     * Checks that notification 1 uses normal_notification, then inflates its custom view onto a
     * new layout, so each call sees the latest posted state.
     */
    private View shown(Activity page) {
        NotificationManager manager = (NotificationManager) page.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals(R.layout.normal_notification, notification.contentView.getLayoutId());
        return notification.contentView.apply(page, new FrameLayout(page));
    }

    private int playIcon(Activity page) {
        ImageView play = shown(page).findViewById(R.id.iv_play);
        // The play button's image is told apart by the resource it was created from.
        return shadowOf(play.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showViewPostsTheNotificationAndReportsItsButtons() throws Exception {
        HttpServer server = Host.serve(Host.png(32, 32));
        Activity page = Host.page();
        Audio audio = new Audio();
        audio.mWXSDKInstance = new WXSDKInstance(page);
        Host.Callback taps = new Host.Callback();
        JSONObject options = new JSONObject();
        options.put("title", "Song");
        options.put("singer", "Singer");
        options.put("image", "http://127.0.0.1:" + server.getAddress().getPort() + "/cover.png");
        audio.showView(options, taps);

        View view = shown(page);
        assertEquals("Song", ((TextView) view.findViewById(R.id.title)).getText().toString());
        assertEquals("Singer", ((TextView) view.findViewById(R.id.desc)).getText().toString());
        // Polls up to 500 times, settling 10 each round, until the cover is a 32-pixel-wide
        // bitmap; the assertion after the loop fails if it never appears.
        for (int i = 0; i < 500; i++) {
            Host.settle(10);
            ImageView cover = shown(page).findViewById(R.id.image);
            if (cover.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 32) {
                break;
            }
        }
        assertEquals(32, ((BitmapDrawable) ((ImageView) shown(page).findViewById(R.id.image)).getDrawable()).getBitmap().getWidth());
        server.stop(0);

        // The same ONPLAY action must report 2 and then 1, so the code follows the state left by
        // the previous press; ONPRE gives 0, ONNEXT 3 and ONCLOSE 4.
        String[] actions = {"ONPLAY", "ONPLAY", "ONPRE", "ONNEXT", "ONCLOSE"};
        int[] codes = {2, 1, 0, 3, 4};
        for (int i = 0; i < actions.length; i++) {
            page.sendBroadcast(new Intent(actions[i]));
            // The count passed to await grows by one with each broadcast.
            assertEquals(codes[i], taps.await(i + 1).last().getIntValue("btn"));
        }

        audio.play();
        // play must show the pause icon, and pause the play icon.
        assertEquals(R.mipmap.pause, playIcon(page));
        audio.pause();
        assertEquals(R.mipmap.play, playIcon(page));

        audio.hideView();
        NotificationManager manager = (NotificationManager) page.getSystemService(Context.NOTIFICATION_SERVICE);
        // hideView must leave no notification posted at all.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        audio.destroy();
    }
}
