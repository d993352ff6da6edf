/*
 * Starts JumpWebViewActivity with a page address in its URL extra and checks, through
 * Robolectric's shadow WebView, that the last URL loaded into the wv_jump view is that exact
 * address.
 */
package com.wellelio.nutapp.ui.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.wellelio.nutapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JumpWebViewActivityTest {
    @Test
    public void opensThePageOfItsUrl() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JumpWebViewActivity.class)
                .putExtra("URL", "http://localhost:8080/news/1");
        JumpWebViewActivity activity = Robolectric.buildActivity(JumpWebViewActivity.class, intent).setup().get();

        WebView webView = activity.findViewById(R.id.wv_jump);
        assertEquals("http://localhost:8080/news/1", shadowOf(webView).getLastLoadedUrl());
    }
}
