/*
 * Drives one lyyapi instance through the whole app flow in order and prints each return value. The
 * flow is login, live view over RTMP with pushed bytes, disconnect, live view over P2P, recorded
 * video opened and seeked, wifi settings, then stop. The debug text is printed before and after
 * stopping.
 */
package com.norletor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What an app does with the library, printing each result: mvn test -Dtest=LyyapiExample
 */
@RunWith(RobolectricTestRunner.class)
public class LyyapiExample {
    @Test
    public void run() {
        lyyapi lyy = new lyyapi();
        lyy.setOnInfoListener((type, msg) -> {
            System.out.println("event " + type + ": " + msg);
            return true;
        });
        System.out.println("loginLyy: " + lyy.loginLyy("user-token", "config", new byte[0]));
        System.out.println("connRtmpCam: " + lyy.connRtmpCam("rtmp://example.com/live/cam1"));
        System.out.println("getLyyPlayPath: " + lyy.getLyyPlayPath());
        System.out.println("lyyPushData: " + lyy.lyyPushData(new byte[]{1, 2, 3, 4}));
        lyy.lyyDisConn();
        System.out.println("connP2PCam: " + lyy.connP2PCam("device-token", "127.0.0.1", 8000));
        System.out.println("getLyyPlayPath: " + lyy.getLyyPlayPath());
        System.out.println("openVod: " + lyy.openVod("disk-info", "device-token", 1000, 2000, 0));
        System.out.println("getLyyVodPath: " + lyy.getLyyVodPath());
        System.out.println("seekVod: " + lyy.seekVod(1500));
        System.out.println("getLyyDebugInfo: " + lyy.getLyyDebugInfo());
        lyy.cmsMSendWifiInfo("home-wifi", "secret", (byte) 0, "WPA2", 30, (short) 1);
        lyy.lyyStop();
        System.out.println("getLyyDebugInfo: " + lyy.getLyyDebugInfo());
        // Info events are posted to the main looper, which Robolectric runs only when idled, so
        // the listener prints them all here, after every call has returned.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
