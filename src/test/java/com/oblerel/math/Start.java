/*
 * Starts the app from the command line under Robolectric, Android's stand-in here: the real
 * Application and MainActivity, then prints what the app did. Run by `mvn -q test-compile exec:exec`.
 */
package com.oblerel.math;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
  public static void main(String[] args) {
    System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
  }

  @Test
  public void start() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView webView = activity.findViewById(R.id.webView);
    System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());
    System.out.println("user agent: " + webView.getSettings().getUserAgentString());
    System.out.println("bridge OblerelApp: " + shadowOf(webView).getJavascriptInterface("OblerelApp"));
  }
}
