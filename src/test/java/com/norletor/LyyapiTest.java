/*
 * Checks lyyapi against its native libraries under Robolectric. Most cases start from loggedIn(),
 * whose listener records each event as "type message" in events. Live streams are checked through
 * /proc/self/fd, and events arrive only once idle() runs the main looper.
 */
package com.norletor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The native libraries load once per JVM, so the failing-loader case runs first, by name.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LyyapiTest {
    // Event codes of the native stand-in, stubs/lyy_stub.c.
    private static final int EV_LOGIN = 1;
    private static final int EV_WIFI = 5;

    private final List<String> events = new ArrayList<>();

    /**
     * Login must return 0, so the later steps run on a live session.
     */
    private lyyapi loggedIn() {
        lyyapi lyy = new lyyapi();
        lyy.setOnInfoListener((type, msg) -> events.add(type + " " + msg));
        assertEquals(0, lyy.loginLyy("user-token", "", null));
        return lyy;
    }

    /**
     * A play path like lyy:7 maps to /proc/self/fd/7, a descriptor of this process that exists
     * only while the stream is open.
     */
    private static File playFd(lyyapi lyy) {
        File fd = new File(lyy.getLyyPlayPath().replace("lyy:", "/proc/self/fd/"));
        assertTrue(fd.exists());
        return fd;
    }

    /**
     * Connecting must return 0 and open the descriptor, and lyyDisConn must close it again.
     */
    private static void assertLiveUntilDisconnected(lyyapi lyy, int connected) {
        assertEquals(0, connected);
        File fd = playFd(lyy);
        lyy.lyyDisConn();
        assertFalse(fd.exists());
    }

    private List<String> idle() {
        shadowOf(Looper.getMainLooper()).idle();
        return events;
    }

    @Test
    public void aLoadLibrariesOnceStartsAgainAfterAFailedLoad() {
        List<String> loaded = new ArrayList<>();
        try {
            // The loader fails on the second name, so only two names are tried before the error
            // propagates.
            lyyapi.loadLibrariesOnce(name -> {
                loaded.add(name);
                if (name.equals("SDK_topvdn")) throw new UnsatisfiedLinkError(name);
            });
            fail();
        } catch (UnsatisfiedLinkError expected) {
        }
        assertEquals(Arrays.asList("CloudService", "SDK_topvdn"), loaded);
        loaded.clear();
        // A real load then tries all three names in order, so the failure marked nothing as
        // loaded.
        lyyapi.loadLibrariesOnce(name -> {
            loaded.add(name);
            System.loadLibrary(name);
        });
        assertEquals(Arrays.asList("CloudService", "SDK_topvdn", "lingyangyun"), loaded);
        loaded.clear();
        // Once the libraries are loaded, no loader is called again.
        lyyapi.loadLibrariesOnce(loaded::add);
        assertTrue(loaded.isEmpty());
    }

    @Test
    public void loginAndStop() {
        lyyapi lyy = loggedIn();
        lyy.lyyStop();
        // Stop ends the session, so connecting afterwards fails.
        assertTrue(lyy.connRtmpCam("rtmp://cam/live") < 0);
    }

    @Test
    public void liveViewOverRtmp() {
        lyyapi lyy = loggedIn();
        assertLiveUntilDisconnected(lyy, lyy.connRtmpCam("rtmp://cam/live"));
    }

    @Test
    public void liveViewOverP2P() {
        lyyapi lyy = loggedIn();
        assertLiveUntilDisconnected(lyy, lyy.connP2PCam("device-token", "127.0.0.1", 8000));
    }

    @Test
    public void pushedDataReachesThePlayPath() throws Exception {
        lyyapi lyy = loggedIn();
        assertEquals(0, lyy.connRtmpCam("rtmp://cam/live"));
        assertEquals(3, lyy.lyyPushData(new byte[]{1, 2, 3}));
        // A length of 2 pushes only 4 and 5, leaving 1..5 in the stream; null or empty input
        // returns -1.
        assertEquals(2, lyy.lyyPushData(new byte[]{4, 5, 6}, 2));
        assertEquals(-1, lyy.lyyPushData(null));
        assertEquals(-1, lyy.lyyPushData(new byte[0], 0));
        byte[] read = new byte[5];
        try (DataInputStream in = new DataInputStream(new FileInputStream(playFd(lyy)))) {
            in.readFully(read);
        }
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, read);
        lyy.lyyDisConn();
    }

    @Test
    public void recordedVideo() {
        lyyapi lyy = loggedIn();
        assertEquals(0, lyy.openVod("disk-info", "device-token", 100, 200, 0));
        // The vod path carries the start and end times.
        assertEquals("lyy://vod_100_200", lyy.getLyyVodPath());
        assertEquals(0, lyy.seekVod(150));
        // 150 lies within 100..200, while 300 is past the end.
        assertTrue(lyy.seekVod(300) < 0);
        assertTrue(lyy.openVod("disk-info", "device-token", 200, 100, 0) < 0);
        // A reversed range fails, and afterwards no vod path is reported.
        assertNull(lyy.getLyyVodPath());
    }

    @Test
    public void debugInfoFollowsTheState() {
        lyyapi lyy = new lyyapi();
        // Stopping first takes the baseline from the logged-out state.
        lyy.lyyStop();
        String loggedOut = lyy.getLyyDebugInfo();
        assertEquals(0, lyy.loginLyy("user-token", "", null));
        assertNotEquals(loggedOut, lyy.getLyyDebugInfo());
    }

    @Test
    public void wifiSettingsReachTheListener() {
        lyyapi lyy = loggedIn();
        lyy.cmsMSendWifiInfo("home-wifi", "secret", (byte) 0, "WPA2", 30, (short) 1);
        // Matches the form recorded by loggedIn(), for example an entry starting "5 " that names
        // the network.
        assertTrue(idle().stream().anyMatch(e -> e.startsWith(EV_WIFI + " ") && e.contains("home-wifi")));
    }

    @Test
    public void infoEventsReachTheListenerAndSurviveAThrowingOne() {
        lyyapi lyy = new lyyapi();
        lyy.setOnInfoListener((type, msg) -> {
            throw new IllegalStateException("listener fault");
        });
        // idle() delivers this event to the throwing listener without the exception reaching the
        // test.
        lyy.loginLyy("user-token", "", null);
        idle();
        loggedIn();
        // Login delivers nothing synchronously, and the event reaches the second listener only
        // through idle().
        assertTrue(events.isEmpty());
        assertTrue(idle().contains(EV_LOGIN + " logged in"));
    }
}
