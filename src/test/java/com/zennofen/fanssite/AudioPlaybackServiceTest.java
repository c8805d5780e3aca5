/*
 * Tests AudioPlaybackService by driving it through the page's bridge calls on a Phone harness,
 * then reading back the foreground notification, the MediaSession's state and metadata, audio
 * focus requests and the ambient screen. Each test launches the main activity first, because the
 * bridge lives on its WebView. Every phone.call settles the main looper before it returns, so the
 * next assertion sees the service's reaction. The @After method closes the phone, so no activity
 * or service is carried into the next test.
 */
package com.zennofen.fanssite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zennofen.fanssite.stubs.Phone;
import com.zennofen.fanssite.stubs.SiteServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackServiceTest {
    private final Phone phone = new Phone();

    @After
    public void end() { phone.close(); }

    @Test
    public void backgroundServiceRunsInTheForegroundUntilStopped() throws Exception {
        phone.launch();
        phone.call("startBackgroundService");
        phone.call("updatePlaybackState", false);
        // While paused, the notification holds four actions: favourite, previous, play and next.
        // Index 2 shows the play label until the state turns to playing.
        assertEquals(Arrays.asList("收藏", "上一曲", "播放", "下一曲"), actions());
        MediaSessionCompat session = phone.session();
        // The session is held in a local variable so that, once the service is gone, it can still
        // be checked for deactivation.
        assertTrue(session.isActive());

        phone.call("stopBackgroundService");
        assertNull(phone.runningService());
        assertFalse(session.isActive());
    }

    @Test
    public void notificationAndSessionMirrorThePagesPlayer() throws Exception {
        phone.launch();
        phone.call("startBackgroundService");
        phone.call("updateTrackInfo", "星之所在", "阿梓");
        phone.call("updatePlaybackState", true);
        // Position and duration are in milliseconds: the position shows up in the session state
        // and the duration in the metadata.
        phone.call("updatePlaybackProgress", 65000L, 200000L);
        assertEquals("星之所在", text(Notification.EXTRA_TITLE));
        assertEquals("阿梓", text(Notification.EXTRA_TEXT));
        assertEquals("暂停", actions().get(2));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, phone.sessionState().getState());
        assertEquals(65000, phone.sessionState().getPosition());
        assertEquals("星之所在", phone.sessionMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals(200000, phone.sessionMetadata().getLong(MediaMetadataCompat.METADATA_KEY_DURATION));

        phone.call("updatePlaybackState", false);
        // In the paused state, the test expects the notification text to be the artist followed by
        // a paused suffix, and the centre action to switch back to play.
        assertEquals("阿梓（已暂停）", text(Notification.EXTRA_TEXT));
        assertEquals("播放", actions().get(2));
        assertEquals(PlaybackStateCompat.STATE_PAUSED, phone.sessionState().getState());

        // Empty title and artist strings are expected to fall back to fixed default texts, and the
        // paused suffix is still appended.
        phone.call("updateTrackInfo", "", "");
        assertEquals("510房间", text(Notification.EXTRA_TITLE));
        assertEquals("阿梓 Azusa（已暂停）", text(Notification.EXTRA_TEXT));
        assertEquals("阿梓 Azusa", phone.sessionMetadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
    }

    @Test
    public void favouriteFollowsThePageAndTheHeartTellsThePage() throws Exception {
        phone.launch();
        phone.call("startBackgroundService");
        phone.call("setFavorite", true);
        // The heart is expected as the first notification action. A favourite is mirrored in four
        // places: the action's title, its filled icon, the heart rating in the metadata and the
        // first custom action of the session.
        Notification.Action heart = phone.notification().actions[0];
        assertEquals("取消收藏", heart.title.toString());
        assertEquals(R.drawable.ic_heart_filled, heart.getIcon().getResId());
        assertTrue(phone.sessionMetadata().getRating(MediaMetadataCompat.METADATA_KEY_USER_RATING).hasHeart());
        assertEquals("取消收藏", phone.sessionState().getCustomActions().get(0).getName().toString());

        // Drains the scripts that ran earlier, so the next list holds only the ones caused by the
        // button and the key below.
        phone.scripts();
        phone.button("取消收藏");
        phone.key("rating", 0);
        String favorite = "window.dispatchEvent(new CustomEvent('media-action', { detail: \"favorite\" }));";
        // Both the notification's heart button and a rating key are expected to send the same
        // favorite event, even though the rating carries no heart. So the page, not the service,
        // decides whether to add or remove.
        assertEquals(Arrays.asList(favorite, favorite), phone.scripts());

        phone.call("setFavorite", false);
        assertEquals("收藏", phone.notification().actions[0].title.toString());
        assertEquals(R.drawable.ic_heart_outline, phone.notification().actions[0].getIcon().getResId());
        assertFalse(phone.sessionMetadata().getRating(MediaMetadataCompat.METADATA_KEY_USER_RATING).hasHeart());
    }

    @Test
    public void audioFocusFlagReachesTheRunningAndTheNextPlayer() throws Exception {
        SiteServer site = new SiteServer(0);
        try {
            phone.launch();
            AudioManager audio = (AudioManager) phone.app.getSystemService(Context.AUDIO_SERVICE);
            String song = site.origin() + "/api/media?id=BV1ee411c7xE&p=1";
            phone.call("setAudioFocusHandling", false);
            phone.call("playMedia", song, "长夜", "阿梓");
            // One second lets the player start, so that isPlayingNow can be true.
            phone.pass(1);
            assertTrue(phone.runningService() != null && AudioPlaybackService.isPlayingNow());
            // With focus handling off, starting playback must not request audio focus.
            assertNull(shadowOf(audio).getLastAudioFocusRequest());

            // Turning the flag on while a player runs is expected to request focus at once,
            // without waiting for the next track.
            phone.call("setAudioFocusHandling", true);
            Object first = shadowOf(audio).getLastAudioFocusRequest();
            assertNotNull(first);

            phone.call("stopBackgroundService");
            phone.call("playMedia", song, "长夜", "阿梓");
            phone.pass(1);
            // A new player after the stop makes its own request, so the last request is a
            // different object.
            assertNotSame(first, shadowOf(audio).getLastAudioFocusRequest());
        } finally {
            // The flag is turned off again even when an assertion above fails.
            phone.call("setAudioFocusHandling", false);
            site.stop();
        }
    }

    @Test
    public void ambientPageFollowsTheServiceShiftsAndClosesOnATap() throws Exception {
        phone.launch();
        phone.call("startBackgroundService");
        phone.call("updateTrackInfo", "星之所在", "阿梓");
        phone.call("updatePlaybackState", true);
        phone.call("updatePlaybackProgress", 65000L, 200000L);
        phone.call("startAmbientMode");
        List<String> texts = phone.ambientTexts();
        // The first text is a clock in the form HH:MM, so only its shape is checked.
        assertTrue(texts.get(0).matches("\\d\\d:\\d\\d"));
        // The progress text is minutes:seconds of both values: 65000 ms gives 01:05 and 200000 ms
        // gives 03:20.
        assertEquals(Arrays.asList("星之所在", "阿梓", "播放中", "01:05 / 03:20"), texts.subList(1, 5));
        // Walks from the content view to the ambient root, then to its first child. That child's
        // second child is expected to be an image that has a drawable.
        ViewGroup root = (ViewGroup) ((ViewGroup) phone.ambient.get().findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup block = (ViewGroup) root.getChildAt(0);
        assertNotNull(((ImageView) block.getChildAt(1)).getDrawable());

        phone.call("updatePlaybackState", false);
        assertEquals("已暂停", phone.ambientTexts().get(3));

        float density = phone.app.getResources().getDisplayMetrics().density;
        phone.pass(3);
        // After 3 s the block is expected to be shifted 10 dp, which is converted to pixels with
        // the screen density, within half a pixel.
        assertEquals(10 * density, block.getTranslationX(), 0.5);
        phone.pass(45);
        // After a further 45 s, 48 s in all, the shift is expected to be 4 dp.
        assertEquals(4 * density, block.getTranslationX(), 0.5);

        // A zero duration is expected to leave the progress line empty rather than show 00:00 /
        // 00:00.
        phone.call("updatePlaybackProgress", 0L, 0L);
        phone.pass(1);
        assertEquals("", phone.ambientTexts().get(4));

        phone.tap();
        // The tap finishes the ambient activity, and Phone.settle then destroys it and sets the
        // field to null.
        assertNull(phone.ambient);
    }

    /**
     * Reads one text extra of the last foreground notification; it fails if the notification or
     * the extra is missing.
     */
    private String text(String key) { return phone.notification().extras.getCharSequence(key).toString(); }

    private List<String> actions() {
        List<String> titles = new ArrayList<>();
        for (Notification.Action a : phone.notification().actions) titles.add(a.title.toString());
        return titles;
    }
}
