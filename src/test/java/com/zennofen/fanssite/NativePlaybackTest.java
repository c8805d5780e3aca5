package com.zennofen.fanssite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.zennofen.fanssite.stubs.Phone;
import com.zennofen.fanssite.stubs.PhoneAudioOut;
import com.zennofen.fanssite.stubs.SiteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class NativePlaybackTest {
    private static final String Q = "\u0003", ITEM = "\u0002", F = "\u0001";
    private final Phone phone = new Phone();
    private final List<String> page = new ArrayList<>();
    private SiteServer site;
    private int seen; // what the page was told up to here is matched already

    @Before
    public void start() throws Exception {
        site = new SiteServer(0);
        // A fresh process: no error of an earlier test (on Robolectric's clock, which starts anew) is debounced.
        Field lastError = AudioPlaybackService.class.getDeclaredField("lastErrorAdvance");
        lastError.setAccessible(true);
        lastError.setLong(null, 0);
        phone.launch();
        phone.call("setHeartbeatMode", false);
        phone.call("cancelSleepStop");
        phone.call("setQueue", "2" + Q + "0" + Q + "-1" + Q);
    }

    @After
    public void end() {
        phone.close();
        site.stop();
    }

    @Test
    public void playsNativelyWithTheSessionCookieThroughTheCache() throws Exception {
        phone.call("playMedia", "", "x", "y");
        assertNull(phone.runningService());

        phone.login("tok");
        phone.call("playMedia", media("BV1aa411c7xA"), "星之所在", "阿梓");
        assertTrue(until(5, "__nativeIsPlaying(true)"));
        assertTrue(until(5, "__nativeProgress("));
        assertEquals("星之所在", phone.notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(site.log.get(0).startsWith("GET /api/media?id=BV1aa411c7xA&p=1 [azi_session yes]"));
        assertTrue(until(15, "detail: \"ended\""));

        phone.call("playMedia", media("BV1aa411c7xA"), "星之所在", "阿梓");
        assertTrue(until(5, "__nativeIsPlaying(true)"));
        assertEquals(1, site.log.size()); // the second play came from the cache
    }

    @Test
    public void restoresPausedAndFollowsPauseResumeSeek() throws Exception {
        phone.call("restoreMedia", media("BV1ee411c7xE"), "长夜", "阿梓", 30000L);
        phone.pass(2);
        assertFalse(AudioPlaybackService.isPlayingNow());
        assertEquals("阿梓（已暂停）", phone.notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        phone.call("resumeNative");
        assertTrue(until(3, "__nativeProgress(30"));
        phone.call("pauseNative");
        assertTrue(until(2, "__nativeIsPlaying(false)"));
        phone.call("seekToNative", 50000L);
        phone.call("resumeNative");
        assertTrue(until(3, "__nativeProgress(50"));
    }

    @Test
    public void playerErrorsHandEndedBackOncePerTwoSeconds() throws Exception {
        phone.call("playMedia", media("NOPE"), "坏", "阿梓");
        assertTrue(until(20, "detail: \"ended\""));
        phone.pass(2);
        // The site's JSON is no audio: these fail at once.
        phone.call("playMedia", site.origin() + "/api/heartbeat?exclude=a", "不是音频", "阿梓");
        assertTrue(until(3, "detail: \"ended\""));
        phone.call("playMedia", site.origin() + "/api/heartbeat?exclude=b", "不是音频", "阿梓");
        assertFalse(until(1, "detail: \"ended\""));
        phone.pass(2);
        phone.call("playMedia", site.origin() + "/api/heartbeat?exclude=c", "不是音频", "阿梓");
        assertTrue(until(3, "detail: \"ended\""));
    }

    @Test
    public void queuePlaysOnNativelyAndHandsItsEndsToThePage() throws Exception {
        phone.call("setQueue", "1" + Q + "5" + Q + "1" + Q + String.join(ITEM, item("BV1aa411c7xA", "星之所在"), item("BV1cc411c7xC", "小幸运")));
        assertEquals(6, phone.call("getQueueIndex"));
        for (String bad : new String[]{"3" + Q + "0" + Q + "0" + Q + "u", "2" + Q + "0" + Q + "0", "2" + Q + "0" + Q + "x" + Q + "u"}) {
            phone.call("setQueue", bad);
            assertEquals(6, phone.call("getQueueIndex"));
        }

        phone.call("setQueue", window(item("BV1aa411c7xA", "星之所在", "10"), item("BV1cc411c7xC", "小幸运", "11")));
        phone.call("playMedia", media("BV1aa411c7xA"), "星之所在", "阿梓");
        assertTrue(until(15, "__nativeAdvanced(11)"));
        assertEquals(11, phone.call("getQueueIndex"));
        assertEquals("小幸运", phone.call("getNowPlayingName"));
        List<MediaSessionCompat.QueueItem> sessionQueue = queueOf(phone.session());
        assertEquals("小幸运", sessionQueue.get(0).getDescription().getTitle().toString());
        assertEquals(11, sessionQueue.get(0).getQueueId());

        phone.key("next", 0);
        assertTrue(until(1, "detail: \"next\""));
        assertTrue(until(15, "detail: \"ended\""));
        phone.key("previous", 0);
        assertTrue(until(1, "__nativeAdvanced(10)"));
        phone.key("previous", 0);
        assertTrue(until(1, "detail: \"previous\""));
    }

    @Test
    public void mediaKeysAndButtonsReachThePageAndSkipsAreReported() throws Exception {
        phone.call("setQueue", window(item("BV1ee411c7xE", "长夜"), item("BV1aa411c7xA", "星之所在")));
        phone.call("playMedia", media("BV1ee411c7xE"), "长夜", "阿梓");
        assertTrue(until(5, "__nativeIsPlaying(true)"));
        phone.key("pause", 0);
        phone.key("play", 0);
        phone.button("暂停");
        phone.button("下一曲");
        phone.button("上一曲");
        phone.key("next", 0);
        phone.pass(1);
        List<String> actions = new ArrayList<>();
        for (String s : pageNow()) if (s.contains("media-action")) actions.add(s.replaceAll(".*detail: \"(\\w+)\".*", "$1"));
        assertEquals(List.of("pause", "play", "pause"), actions);
        List<String> advanced = new ArrayList<>();
        for (String s : page) if (s.contains("__nativeAdvanced(")) advanced.add(s.replaceAll(".*\\((\\d+)\\);", "$1"));
        assertEquals(List.of("1", "0", "1"), advanced);
        List<String> reported = new ArrayList<>();
        for (String line : site.log) if (line.startsWith("POST /api/client-info")) reported.add(line.replaceAll(".*mk:(\\S+) .*", "$1"));
        assertEquals(List.of("notif-next", "notif-prev", "next"), reported);

        phone.app.sendBroadcast(new Intent("com.zennofen.fanssite.AUDIO_ACTION").setPackage(phone.app.getPackageName()).putExtra("action", "favorite"));
        assertTrue(until(1, "detail: \"favorite\""));
    }

    @Test
    public void sleepTimerLetsTheTrackEndThenStops() throws Exception {
        phone.call("setQueue", window(item("BV1aa411c7xA", "星之所在"), item("BV1cc411c7xC", "小幸运")));
        phone.call("playMedia", media("BV1aa411c7xA"), "星之所在", "阿梓");
        assertTrue(until(5, "__nativeIsPlaying(true)"));
        phone.call("scheduleSleepStop", 1000L);
        assertTrue(until(15, "detail: \"sleepStopped\""));
        assertFalse(pageNow().stream().anyMatch(s -> s.contains("__nativeAdvanced")));
        Notification n = phone.notification();
        assertEquals("睡眠定时已到 · 已自动停止播放", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, n.actions.length);
        assertEquals("重新播放", n.actions[0].title.toString());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, phone.sessionState().getState());

        phone.call("setQueue", window(item("BV1aa411c7xA", "星之所在"), item("BV1cc411c7xC", "小幸运")));
        phone.call("playMedia", media("BV1aa411c7xA"), "星之所在", "阿梓");
        assertTrue(until(5, "__nativeIsPlaying(true)"));
        assertEquals(4, phone.notification().actions.length);
        phone.call("scheduleSleepStop", 1000L);
        phone.call("cancelSleepStop");
        assertTrue(until(15, "__nativeAdvanced(1)"));
    }

    @Test
    public void heartbeatModeFetchesTheNextSongFromTheSite() throws Exception {
        phone.login("tok");
        phone.call("setHeartbeatMode", true);
        phone.call("playMedia", media("BV1aa411c7xA"), "星之所在", "阿梓");
        assertTrue(until(15, "__nativeHeartbeatTrack(\"晚安喵\",\"晚安喵 (2024-06-01 直播)\",\"BV1bb411c7xB\",\"2\",\"2024-06-01\",\"2024-06-01\")"));
        assertTrue(site.log.contains("GET /api/heartbeat?exclude=星之所在 [azi_session yes]"));
        assertTrue(site.log.contains("GET /api/media?id=BV1bb411c7xB&p=2&date=2024-06-01 [azi_session yes]"));

        phone.call("scheduleSleepStop", 600000L);
        phone.key("next", 0);
        assertTrue(until(10, "__nativeHeartbeatTrack(\"月亮代表我的心\""));
        assertTrue(site.log.contains("POST /api/heartbeat {\"name\":\"晚安喵\",\"bvid\":\"BV1bb411c7xB\",\"date\":\"2024-06-01\"} [azi_session yes]"));
        assertTrue(site.log.contains("GET /api/heartbeat?exclude=星之所在,晚安喵&night=1 [azi_session yes]"));

        phone.key("next", 0); // 长夜, the last night song
        assertTrue(until(10, "__nativeHeartbeatTrack(\"长夜\""));
        phone.key("next", 0);
        assertTrue(until(60, "detail: \"ended\""));
        assertEquals(3, site.log.stream().filter(l -> l.startsWith("GET /api/heartbeat?exclude=星之所在,晚安喵,月亮代表我的心,长夜&")).count());

        phone.call("setHeartbeatMode", false);
        phone.call("cancelSleepStop");
        phone.call("setHeartbeatMode", true);
        phone.call("playMedia", site.origin() + "/api/heartbeat?exclude=none", "坏源", "阿梓");
        assertTrue(until(10, "__nativeHeartbeatTrack(\"星之所在\""));
        assertTrue(site.log.contains("GET /api/heartbeat?exclude=坏源 [azi_session yes]"));
    }

    @Test
    public void stalledPlayerIsRecoveredThenGivenUp() throws Exception {
        phone.call("setQueue", window(item("BV1ee411c7xE", "长夜"), item("BV1aa411c7xA", "星之所在")));
        phone.call("playMedia", media("BV1ee411c7xE"), "长夜", "阿梓");
        phone.pass(12);
        ShadowLog.clear();
        PhoneAudioOut.stalled = true;
        assertTrue(until(12, () -> recoveries().equals(List.of("try=1"))));
        assertTrue(AudioPlaybackService.isPlayingNow());
        assertTrue(until(18, () -> recoveries().equals(List.of("try=1", "try=2"))));
        assertTrue(until(34, () -> recoveries().equals(List.of("try=1", "try=2", "try=3"))));
        assertFalse(pageNow().stream().anyMatch(s -> s.contains("stallGaveUp")));
        assertTrue(until(34, "detail: \"stallGaveUp\""));
        assertTrue(until(1, "__nativeAdvanced(1)"));
    }

    private List<String> recoveries() {
        List<String> tries = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AziPlayback")) {
            if (item.msg.startsWith("[stall-recover]")) tries.add(item.msg.replaceAll(".* (try=\\d+) .*", "$1"));
        }
        return tries;
    }

    /** A version-2 queue window, playing its first item. */
    private static String window(String... items) { return "2" + Q + "0" + Q + "0" + Q + String.join(ITEM, items); }

    private String item(String id, String name, String... playlistIndex) {
        return media(id) + F + name + F + "阿梓" + (playlistIndex.length > 0 ? F + playlistIndex[0] : "");
    }

    private String media(String id) { return site.origin() + "/api/media?id=" + id + "&p=" + ("BV1bb411c7xB".equals(id) ? 2 : 1); }

    private List<String> pageNow() {
        page.addAll(phone.scripts());
        return page;
    }

    /** Lets the phone's time pass until the app has told the page something that holds the text. */
    private boolean until(double seconds, String text) {
        return until(seconds, () -> {
            List<String> now = pageNow();
            for (int i = seen; i < now.size(); i++) {
                if (now.get(i).contains(text)) { seen = i + 1; return true; }
            }
            return false;
        });
    }

    private boolean until(double seconds, BooleanSupplier done) {
        for (double t = 0; !done.getAsBoolean(); t += 0.25) {
            if (t >= seconds) return false;
            phone.pass(0.25);
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static List<MediaSessionCompat.QueueItem> queueOf(MediaSessionCompat session) throws Exception {
        return (List<MediaSessionCompat.QueueItem>) Phone.field(Phone.field(session, "mImpl"), "mQueue");
    }
}
