/*
 * Stand-in for the WebView provider's part of WebChromeClient.FileChooserParams.parseResult:
 * Robolectric has no WebView provider, so the tests that upload files install this shadow.
 */
package webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    /** Like the provider: the one data URI of a picker that answered OK, else null; clip data is not read. */
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return null;
        return new Uri[] {data.getData()};
    }
}
