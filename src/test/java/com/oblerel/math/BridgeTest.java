/*
 * Exercises the OblerelApp bridge and the WebView download listener on top of the shared fixture.
 * Most tests first set the current page with open(): under another host, bridge calls return empty
 * strings and start nothing, while under APP_URL the same calls reach intents, the
 * DownloadManager, the in-app update or the activity. Outcomes are read back from Robolectric
 * shadows, such as started intents, queued download requests, toasts and registered receivers.
 */
package com.oblerel.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.SigningInfo;
import android.content.pm.Signature;
import java.security.MessageDigest;
import java.security.Permission;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowToast;

public class BridgeTest extends AppTestBase {
  /**
   * The activity's DownloadManager shadow, which records each enqueued request so it can be
   * counted and inspected.
   */
  private ShadowDownloadManager downloads() {
    return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
  }

  @Test
  public void trustedPageGetsDeviceInfoAndUntrustedGetsNothing() throws Exception {
    // Gives the installed package one signature made of the bytes {1, 2}, so signature() has a
    // known value.
    SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
    ((ShadowSigningInfo) Shadow.extract(signing)).setSignatures(new Signature[] {new Signature(new byte[] {1, 2})});
    shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signing;
    StringBuilder hex = new StringBuilder();
    // Expected signature(): the SHA-256 of the same two bytes, written as 64 lowercase hex digits.
    for (byte b : MessageDigest.getInstance("SHA-256").digest(new byte[] {1, 2})) hex.append(String.format("%02x", b));

    // With a foreign page current, each call below must be silent: empty strings back, no activity
    // started and no download queued.
    open("https://elsewhere.example/");
    assertEquals("", bridge.getDeviceId());
    assertEquals("", bridge.signature());
    bridge.openUrl("https://elsewhere.example/x");
    bridge.download("/files/a.pdf", "a.pdf");
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertEquals(0, downloads().getRequestCount());

    open(APP_URL);
    // "dev-" followed by 64 hex digits, the length of a SHA-256 hex digest.
    assertTrue(bridge.getDeviceId().matches("dev-[0-9a-f]{64}"));
    assertEquals("android-webview", bridge.platform());
    assertEquals("2.1.33", bridge.version());
    assertEquals(hex.toString(), bridge.signature());
  }

  @Test
  public void openUrlResolvesRelativeLinksAndMinimizeMovesTaskBack() {
    open(APP_URL);
    // The relative path resolves against content.example, not the portal host, as the expected URL
    // shows.
    bridge.openUrl("lessons/1");
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://content.example/lessons/1", view.getDataString());
    bridge.openUrl("javascript:alert(1)");
    assertNull(shadowOf(activity).getNextStartedActivity());
    bridge.minimize();
    assertTrue(shadowOf(activity).isTaskMovedToBack());
  }

  @Test
  public void exitFinishesTheActivity() {
    open(APP_URL);
    SecurityManager previous = System.getSecurityManager();
    // Turns any System.exit call into a SecurityException and allows everything else, so exit()
    // cannot end the test JVM. The finally block puts the previous manager back for later tests.
    System.setSecurityManager(new SecurityManager() {
      @Override public void checkPermission(Permission perm) {}
      @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
    });
    try {
      bridge.exit();
    } finally {
      System.setSecurityManager(previous);
    }
    assertTrue(activity.isFinishing());
  }

  @Test
  public void pageDownloadsAreQueuedOnlyFromTrustedUrls() {
    // No page is opened here; the outcome follows the host of the download URL.
    shadowOf(webView).getDownloadListener().onDownloadStart("https://elsewhere.example/a.pdf", "", "", "application/pdf", 10);
    assertEquals(0, downloads().getRequestCount());

    shadowOf(webView).getDownloadListener().onDownloadStart("https://content.example/files/Unit%3A1.pdf", "", "", "application/pdf", 10);
    assertEquals(1, downloads().getRequestCount());
    ShadowDownloadManager.ShadowRequest queued = shadowOf(downloads().getRequest(0));
    // %3A decodes to a colon, which is replaced, so "Unit:1.pdf" becomes the title "Unit_1.pdf".
    assertEquals("Unit_1.pdf", queued.getTitle().toString());
    assertEquals("application/pdf", queued.getMimeType().toString());
    // The toast text expected once a request is queued.
    assertEquals("بدأ التنزيل…", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void apkDownloadGoesToInAppUpdate() {
    open(APP_URL);
    // An .apk URL does not use DownloadManager but starts the in-app download, so the status
    // leaves "idle". apkCancel is called to stop it before the test ends.
    shadowOf(webView).getDownloadListener().onDownloadStart("https://content.example/app.apk", "", "", "", 10);
    assertEquals(0, downloads().getRequestCount());
    assertFalse(bridge.apkDownloadStatus().contains("\"idle\""));
    bridge.apkCancel();
  }

  @Test
  public void completionReceiverIsRegisteredIgnoresOtherIdsAndIsRemoved() {
    ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L);
    // Exactly one receiver is registered at launch. Id 7 was never queued by this activity, so it
    // produces no toast. After destroy the receiver is gone.
    assertEquals(1, app.getReceiversForIntent(done).size());
    app.getReceiversForIntent(done).get(0).onReceive(activity, done);
    assertEquals(0, ShadowToast.shownToastCount());
    controller.pause().stop().destroy();
    assertEquals(0, app.getReceiversForIntent(done).size());
  }
}
