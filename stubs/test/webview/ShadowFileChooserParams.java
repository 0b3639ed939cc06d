/*
 * Stand-in for the WebView provider's part of WebChromeClient.FileChooserParams.parseResult:
 * Robolectric has no WebView provider, so the tests that upload files install this shadow.
 */
package webview;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    /** The files chosen in the picker when it answered OK; otherwise null. */
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) return null;
        ClipData clip = data.getClipData();
        if (clip == null) return data.getData() == null ? null : new Uri[] {data.getData()};
        Uri[] chosen = new Uri[clip.getItemCount()];
        for (int i = 0; i < chosen.length; i++) chosen[i] = clip.getItemAt(i).getUri();
        return chosen;
    }
}
