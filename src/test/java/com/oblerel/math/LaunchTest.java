/*
 * Checks the state right after launch: the app's own Application subclass, the start URL, the user
 * agent ending in the version taken from that URL, JavaScript on, file access off, and the bridge
 * in place.
 */
package com.oblerel.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class LaunchTest extends AppTestBase {
  @Test
  public void launchLoadsStartPageWithSettingsAndBridge() {
    assertTrue(activity.getApplication() instanceof Application);
    assertEquals(APP_URL, shadowOf(webView).getLastLoadedUrl());
    assertTrue(webView.getSettings().getUserAgentString().endsWith(" OblerelMathApp/2.1.33"));
    assertTrue(webView.getSettings().getJavaScriptEnabled());
    assertFalse(webView.getSettings().getAllowFileAccess());
    assertNotNull(bridge);
  }
}
