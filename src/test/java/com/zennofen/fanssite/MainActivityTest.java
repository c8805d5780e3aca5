package com.zennofen.fanssite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zennofen.fanssite.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheSiteWithTheNativeBridge() {
        Phone phone = new Phone();
        MainActivity activity = phone.launch();
        assertSame(activity, MainActivity.getInstance());
        assertTrue(shadowOf(phone.webView()).getJavascriptInterface("AndroidNativeBridge") instanceof NativeBridge);
        assertEquals("https://app.example", shadowOf(phone.webView()).getLastLoadedUrl());
        assertEquals("https://app.example", MainActivity.serverOrigin());
    }
}
