/*
 * Launches MainActivity as the app joins it and hands tests its WebView, client, download listener
 * and "OblerelApp" bridge.
 */
package com.oblerel.math;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Each test gets a fresh MainActivity taken through its whole start-up by setup(), with the fields
 * below read from it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
  /**
   * The start page the activity must load. Tests also pass it to open() to act as the app's own
   * page, and the version after v= is the one that version() and the user agent report.
   */
  static final String APP_URL = "https://portal.example/native-app?v=2.1.33";

  ActivityController<MainActivity> controller;
  MainActivity activity;
  WebView webView;
  WebViewClient client;
  MainActivity.AppBridge bridge;

  @Before
  public void launch() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    webView = activity.findViewById(R.id.webView);
    // Both come from the WebView's shadow, so tests call the instances the activity registered.
    client = shadowOf(webView).getWebViewClient();
    bridge = (MainActivity.AppBridge) shadowOf(webView).getJavascriptInterface("OblerelApp");
  }

  /** The page's load starts, which decides whether the bridge answers. */
  void open(String url) {
    // Nothing is loaded and no network is used; only the client's callback runs, so a test can
    // switch the current page between APP_URL and another host.
    client.onPageStarted(webView, url, null);
  }

  static byte[] read(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    // Copies in 8 KB chunks until read returns -1 (or 0), then closes the stream, so callers pass
    // a freshly opened stream and must not use it again.
    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    in.close();
    return out.toByteArray();
  }

  /**
   * A minimal GET request. A non-null range becomes its only header, for example "bytes=-10" for
   * the last ten bytes. isRedirect and hasGesture are always false.
   */
  static WebResourceRequest request(final String url, final boolean mainFrame, final String range) {
    final Map<String, String> headers = new HashMap<>();
    if (range != null) headers.put("Range", range);
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return headers; }
    };
  }
}
