package com.oblerel.math;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.HttpsURLConnection;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The update server content.example is a local HTTPS MockWebServer; the hosts file in surefire's argLine points the name here. */
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UpdateTest extends AppTestBase {
  /**
   * The URI the install intent must carry; ApkProvider serves the cache file behind it.
   */
  private static final String APK_URI = "content://com.oblerel.math.apkprovider/oblerel-update.apk";
  /**
   * JUnit builds a new instance for each test, so each test gets its own server and queued
   * responses never carry over.
   */
  private final MockWebServer server = new MockWebServer();
  private String url;

  @Before
  public void startServer() throws Exception {
    // The server presents a certificate for content.example, and the default HttpsURLConnection
    // factory is replaced with one that accepts that certificate, so the app's download runs over
    // real TLS to the local server.
    HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("content.example").build();
    server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory());
    HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
    server.start();
    url = "https://content.example:" + server.getPort() + "/oblerel.apk";
  }

  @After
  public void stopServer() {
    server.close();
  }

  /**
   * A real zip holding one 70,000-byte entry of random data from Random(1), so the bytes repeat
   * from run to run. Random data hardly compresses, so at 1024 bytes per 100 ms the throttled
   * reply takes about seven seconds, which leaves time to cancel.
   */
  private static byte[] zip() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ZipOutputStream z = new ZipOutputStream(out)) {
      z.putNextEntry(new ZipEntry("classes.dex"));
      byte[] data = new byte[70000];
      new Random(1).nextBytes(data);
      z.write(data);
    }
    return out.toByteArray();
  }

  /**
   * Enqueues the same body a given number of times; the failure test queues three per start,
   * matching the three requests it sees for one failing download.
   */
  private void serve(byte[] body, int times) {
    for (int i = 0; i < times; i++) server.enqueue(new MockResponse.Builder().body(new Buffer().write(body)).build());
  }

  private String finish() throws Exception {
    long deadline = System.currentTimeMillis() + 30000;
    while (bridge.apkDownloadStatus().contains("\"running\"") && System.currentTimeMillis() < deadline) Thread.sleep(50);
    shadowOf(Looper.getMainLooper()).idle();
    return bridge.apkDownloadStatus();
  }

  @Test
  public void goodDownloadIsInstalledThroughTheProvider() throws Exception {
    byte[] apk = zip();
    serve(apk, 1);
    // With unknown-source installs allowed, the finished download goes straight to the install
    // intent without a dialog.
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    open(APP_URL);
    bridge.apkDownloadStart(url, "oblerel.apk");
    // Complete download: bytes and total both equal the body length, and error is empty.
    assertEquals("{\"state\":\"done\",\"bytes\":" + apk.length + ",\"total\":" + apk.length + ",\"error\":\"\"}", finish());
    assertEquals(apk.length, new File(activity.getCacheDir(), "oblerel-update.apk").length());
    // Cancelling after completion leaves the state at done.
    bridge.apkCancel();
    assertTrue(bridge.apkDownloadStatus().contains("\"state\":\"done\""));

    Intent install = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals(APK_URI, install.getDataString());
    assertEquals("application/vnd.android.package-archive", install.getType());
    // The read grant lets the installer open the content URI.
    assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    // Reading through the content resolver reaches ApkProvider.openFile and returns exactly the
    // served bytes.
    assertArrayEquals(apk, read(activity.getContentResolver().openInputStream(Uri.parse(APK_URI))));
  }

  @Test
  public void missingInstallPermissionAsksThenInstallsOnResume() throws Exception {
    serve(zip(), 1);
    open(APP_URL);
    bridge.apkDownloadStart(url, "oblerel.apk");
    assertTrue(finish().contains("\"done\""));
    // Without install permission, the finished download shows a dialog. Its positive button opens
    // the unknown-sources settings screen.
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());

    // Once permission is granted, pausing and resuming starts the install of the kept file.
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    controller.pause().resume();
    assertEquals(APK_URI, shadowOf(activity).getNextStartedActivity().getDataString());
  }

  @Test
  public void failedDownloadsReportTheirError() throws Exception {
    open(APP_URL);
    // Three 404 replies for one start, which ends with bytes 0, total -1 and the error "HTTP 404".
    for (int i = 0; i < 3; i++) server.enqueue(new MockResponse.Builder().code(404).build());
    bridge.apkDownloadStart(url, "oblerel.apk");
    assertTrue(finish().contains("\"state\":\"error\",\"bytes\":0,\"total\":-1,\"error\":\"HTTP 404\""));
    assertEquals(3, server.getRequestCount());

    // 70,000 zero bytes are not a zip, so the check after the download reports "bad apk", no final
    // file is left and no install starts.
    byte[] notZip = new byte[70000];
    serve(notZip, 3);
    bridge.apkDownloadStart(url, "oblerel.apk");
    assertTrue(finish().contains("\"error\":\"bad apk\""));
    assertFalse(new File(activity.getCacheDir(), "oblerel-update.apk").exists());
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void cancelStopsTheDownload() throws Exception {
    open(APP_URL);
    // Throttled to 1024 bytes per 100 ms so the download is still running when the cancel arrives.
    server.enqueue(new MockResponse.Builder().body(new Buffer().write(zip())).throttleBody(1024, 100, TimeUnit.MILLISECONDS).build());
    bridge.apkDownloadStart(url, "oblerel.apk");
    // The .part file appears once writing has begun; waiting for it makes sure the cancel hits a
    // running download.
    File part = new File(activity.getCacheDir(), "oblerel-update.apk.part");
    long deadline = System.currentTimeMillis() + 10000;
    while (!part.exists() && System.currentTimeMillis() < deadline) Thread.sleep(20);
    bridge.apkCancel();
    while (part.exists() && System.currentTimeMillis() < deadline) Thread.sleep(20);
    assertTrue(finish().contains("\"state\":\"cancelled\""));
    assertFalse(part.exists());
    assertFalse(new File(activity.getCacheDir(), "oblerel-update.apk").exists());
    // Only one request: a cancelled download is not retried.
    assertEquals(1, server.getRequestCount());
  }

  @Test
  public void untrustedPageGetsNothing() throws Exception {
    open("https://elsewhere.example/");
    bridge.apkDownloadStart(url, "oblerel.apk");
    // From a foreign page the start is ignored and the status is the bare "{}". Back on APP_URL
    // the state is still "idle" and the server saw no request.
    assertEquals("{}", bridge.apkDownloadStatus());
    open(APP_URL);
    assertNotNull(bridge.apkDownloadStatus());
    assertTrue(bridge.apkDownloadStatus().contains("\"idle\""));
    assertEquals(0, server.getRequestCount());
  }
}
