/*
 * Drives the WebViewClient directly with requests built by request(). The tests cover which
 * navigations stay in the WebView, go out as ACTION_VIEW intents or are dropped, and which
 * content.example URLs are answered from bundled assets, including byte ranges. They also cover
 * how main-frame failures swap in an offline page whose retry and settings buttons call the
 * bridge, and how back behaves on that page.
 */
package com.oblerel.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebResourceResponse;
import java.io.ByteArrayOutputStream;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class WebClientTest extends AppTestBase {
  /**
   * An HTTPS image URL answered from the asset web/images/placeholder.png, as the test below
   * compares.
   */
  private static final String IMAGE = "https://content.example/images/placeholder.png";

  /**
   * True means the client took over the navigation; the request is main-frame with no range.
   */
  private boolean overrides(String url) {
    return client.shouldOverrideUrlLoading(webView, request(url, true, null));
  }

  @Test
  public void navigationKeepsTrustedPagesAndSendsOtherLinksOut() {
    // relay.example, about:blank and blob: stay in the WebView. Another https host and tel: go out
    // as VIEW intents. file: and intent: are taken over but start nothing.
    assertFalse(overrides("https://relay.example/lesson"));
    assertFalse(overrides("about:blank"));
    assertFalse(overrides("blob:https://portal.example/1"));
    assertTrue(overrides("https://elsewhere.example/page"));
    assertEquals("https://elsewhere.example/page", shadowOf(activity).getNextStartedActivity().getDataString());
    assertTrue(overrides("tel:123"));
    assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    assertTrue(overrides("file:///sdcard/a.html"));
    assertTrue(overrides("intent://x#Intent;end"));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void bundledAssetIsServedWithTypeAndCacheHeaders() throws Exception {
    WebResourceResponse r = client.shouldInterceptRequest(webView, request(IMAGE, false, null));
    assertEquals(200, r.getStatusCode());
    assertEquals("image/png", r.getMimeType());
    // Served with a one-year immutable cache header.
    assertEquals("public, max-age=31536000, immutable", r.getResponseHeaders().get("Cache-Control"));
    byte[] file = read(activity.getAssets().open("web/images/placeholder.png"));
    assertEquals(file.length, read(r.getData()).length);

    // The suffix range "bytes=-10" asks for the last ten bytes. For an N-byte file the reply is
    // 206 with Content-Range "bytes N-10-N-1/N"; with N = 500 that is "bytes 490-499/500".
    WebResourceResponse part = client.shouldInterceptRequest(webView, request(IMAGE, false, "bytes=-10"));
    assertEquals(206, part.getStatusCode());
    assertEquals("bytes " + (file.length - 10) + "-" + (file.length - 1) + "/" + file.length, part.getResponseHeaders().get("Content-Range"));
    assertEquals(10, read(part.getData()).length);
  }

  @Test
  public void assetsOutsideTheRulesGoToTheNetwork() {
    // Each is refused: not an image type, a path containing "..", a folder outside images, a file
    // missing from assets, and plain http.
    String[] urls = {
      "https://content.example/images/page.html",
      "https://content.example/images/../placeholder.png",
      "https://content.example/private/placeholder.png",
      "https://content.example/images/missing.png",
      "http://content.example/images/placeholder.png",
    };
    for (String url : urls) assertNull(url, client.shouldInterceptRequest(webView, request(url, false, null)));
    // An open range starting at byte 5000 gets no local answer either.
    assertNull(client.shouldInterceptRequest(webView, request(IMAGE, false, "bytes=5000-")));
  }

  @Test
  public void mainFrameErrorShowsOfflinePageWhoseButtonsWork() {
    // An error on a sub-resource request leaves the page alone.
    client.onReceivedError(webView, request("https://portal.example/lesson.png", false, null), null);
    assertNull(shadowOf(webView).getLastLoadDataWithBaseURL());

    // A main-frame error loads the offline HTML with APP_URL as its base URL, and its buttons call
    // retry() and networkSettings().
    client.onReceivedError(webView, request(APP_URL, true, null), null);
    ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
    assertEquals(APP_URL, page.baseUrl);
    assertTrue(page.data.contains("OblerelApp.retry()") && page.data.contains("OblerelApp.networkSettings()"));

    // Once the offline page has finished under about:blank, back finishes the activity instead of
    // going back, even though history exists.
    client.onPageFinished(webView, "about:blank");
    bridge.networkSettings();
    assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    shadowOf(webView).setCanGoBack(true);
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
    assertEquals(0, shadowOf(webView).getGoBackInvocations());
  }

  @Test
  public void retryReloadsStartPageAndServerErrorShowsOfflinePage() {
    // A 404 on the main frame keeps the server's page; a 503 replaces it with the offline page.
    client.onReceivedHttpError(webView, request(APP_URL, true, null), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
    assertNull(shadowOf(webView).getLastLoadDataWithBaseURL());
    client.onReceivedHttpError(webView, request(APP_URL, true, null), new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null));
    assertEquals(APP_URL, shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);

    client.onPageFinished(webView, "about:blank");
    // retry() loads APP_URL again, even though about:blank is the current page.
    webView.loadUrl("about:blank");
    bridge.retry();
    assertEquals(APP_URL, shadowOf(webView).getLastLoadedUrl());
  }
}
