package kz.calmerix.media;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView loads nothing and has no postUrl: this records what the app posts. */
@Implements(WebView.class)
public class ShadowPostWebView extends ShadowWebView {

    public String postUrl;
    public byte[] postData;

    @Implementation
    protected void postUrl(String url, byte[] data) {
        postUrl = url;
        postData = data;
    }
}
