/*
 * Runs the app as one full-screen WebView that opens the start page and exposes an AppBridge
 * object to page scripts, most of whose methods act only while the current page is on a trusted
 * host. Static files under approved paths on two of the hosts are answered from bundled assets,
 * with support for a single byte range; main-frame failures swap in a bundled offline page; links
 * to other sites go to external apps. APK downloads run on a background thread into the cache
 * directory, are checked, and then go to the system installer, possibly after a permission detour
 * that onResume completes, while other files go through DownloadManager. The apk* fields are
 * written by the download thread and read by the bridge; pageTrusted is set by page callbacks and
 * read by bridge calls. The window code keeps an edge-to-edge layout, hides bars on request and
 * pads the WebView by system bar and keyboard insets.
 */
package com.oblerel.math;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class MainActivity extends Activity {

  /**
   * Appended to the user agent, to the start URL query and to the APK request's User-Agent, and
   * returned by the bridge's version().
   */
  private static final String APP_VERSION = "2.1.33";
  private static final String WORKER_HOST = "portal.example";
  private static final String PAGES_HOST = "content.example";
  private static final String APP_WORKER_HOST = "relay.example";

  // الجسر AppBridge لا يُتاح إلا لصفحات https من هذه النطاقات الثلاثة.
  private static final Set<String> TRUSTED_HOSTS = new HashSet<>(Arrays.asList(WORKER_HOST, PAGES_HOST, APP_WORKER_HOST));
  /**
   * Extensions that serveLocalAsset may answer from bundled assets; any other extension goes to
   * the network, and mimeForExtension maps every entry here.
   */
  private static final Set<String> STATIC_EXT = new HashSet<>(Arrays.asList("js","css","json","svg","woff2","woff","ttf","otf","png","jpg","jpeg","webp","gif","mp3","ogg","wav"));
  /**
   * Image subset that may also be served from the /road/, /road- and /interactive/ path prefixes,
   * in addition to the approved folders.
   */
  private static final Set<String> IMAGE_EXT = new HashSet<>(Arrays.asList("png","jpg","jpeg","webp","gif","svg"));

  /**
   * Start page, and also the base URL of the offline page, so relative links there resolve against
   * the worker host.
   */
  private static final String APP_URL = "https://" + WORKER_HOST + "/native-app?v=" + APP_VERSION;
  /**
   * Opaque ARGB color shared by the window, the WebView and the navigation bar, so no other color
   * shows between layers.
   */
  private static final int APP_BG = 0xFF070D1A;
  private WebView webView;
  private String stableDeviceId;

  /**
   * -1 means no DownloadManager update is awaited; the completion receiver acts only on an id
   * equal to this.
   */
  private long pendingUpdateDownloadId = -1;
  private BroadcastReceiver downloadReceiver;
  /**
   * Install target saved while the install-apps permission is missing; onResume consumes it once
   * the permission is granted.
   */
  private Uri pendingInstallUri;

  /**
   * The installer is always given this content URI rather than the cache file path;
   * installDownloadedApk checks the cache file but launches with this URI.
   */
  private static final String APK_PROVIDER_URI = "content://com.oblerel.math.apkprovider/oblerel-update.apk";

  /**
   * Download state is volatile because the download thread writes it while bridge calls read it on
   * another thread.
   */
  private volatile boolean apkDownloadCancelled = false;
  /**
   * Takes the values idle, running, done, error and cancelled.
   */
  private volatile String apkState = "idle";
  private volatile long apkBytes = 0L;
  /**
   * -1 while the size is unknown; set from the response's content length, or from the final file
   * size.
   */
  private volatile long apkTotal = -1L;
  private volatile String apkError = "";

  /**
   * Set while the offline page is shown; stops repeated errors from reloading it and makes Back
   * leave the activity.
   */
  private boolean showingOfflinePage = false;
  /**
   * Makes the next onPageFinished mark the page trusted without checking its URL, so the offline
   * page's buttons can reach the bridge.
   */
  private boolean loadingOfflinePage = false;
  /**
   * Written on the UI thread by page callbacks and read on the thread that runs bridge calls,
   * hence volatile.
   */
  private volatile boolean pageTrusted = false;
  /**
   * Chosen by the bridge; selects between full immersive mode and status-bar-only hiding, and
   * changes how the WebView is padded.
   */
  private boolean systemBarsHidden = false;
  /**
   * True while the black backdrop is in effect; the next page start turns it off.
   */
  private boolean exitCurtainBackdrop = false;
  /**
   * Inset values cached from the last insets dispatch; the top inset is always stored as 0.
   */
  private int insetLeft = 0;
  private int insetTop = 0;
  private int insetRight = 0;
  private int insetBottom = 0;
  private int insetImeBottom = 0;

  /**
   * The cutout mode and window background are set before setContentView, and the WebView gets its
   * settings, bridge and clients before the final loadUrl, so the first page already has asset
   * interception and the bridge.
   */
  @SuppressLint({"SetJavaScriptEnabled","AddJavascriptInterface","SetWorldReadable","SetWorldWritable"})
  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    configureCutoutMode();
    try {
      getWindow().setBackgroundDrawable(new ColorDrawable(APP_BG));
    } catch (Throwable ignored) {}
    setContentView(R.layout.activity_main);
    // Computed once; the bridge returns this cached value.
    stableDeviceId = getStableDeviceId();
    webView = findViewById(R.id.webView);
    try {
      webView.setVerticalScrollBarEnabled(false);
      webView.setHorizontalScrollBarEnabled(false);
      webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    } catch (Throwable ignored) {}
    // Installed before the first load so the WebView is padded before content appears.
    installWindowInsets();
    try { webView.setBackgroundColor(APP_BG); } catch (Throwable ignored) {}

    WebSettings s = webView.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setCacheMode(WebSettings.LOAD_DEFAULT);
    s.setSupportZoom(true);
    s.setBuiltInZoomControls(true);
    s.setDisplayZoomControls(false);
    s.setTextZoom(100);
    s.setUseWideViewPort(true);
    s.setLoadWithOverviewMode(true);
    s.setMediaPlaybackRequiresUserGesture(false);
    s.setUserAgentString(s.getUserAgentString() + " OblerelMathApp/" + APP_VERSION);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    s.setAllowFileAccessFromFileURLs(false);
    s.setAllowUniversalAccessFromFileURLs(false);
    // An https page cannot load http subresources.
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

    // The bridge is attached to every page the WebView loads; each gated method checks trusted()
    // itself.
    webView.addJavascriptInterface(new AppBridge(), "OblerelApp");

    // الروابط الموثوقة تُحمَّل داخل الـ WebView، وأي رابط آخر لا يُحمَّل فيه؛
    // روابط المخططات المعروفة تُحال إلى تطبيق خارجي.
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // With no usable URL, the WebView handles the navigation itself.
        if (request == null || request.getUrl() == null) return false;
        String u = request.getUrl().toString();
        String scheme = request.getUrl().getScheme();
        String s = scheme == null ? "" : scheme.toLowerCase(Locale.US);
        // about: and blob: URLs stay in the WebView.
        if ("about".equals(s) || "blob".equals(s)) return false;
        if (isTrustedUrl(u)) return false;
        // Everything else is blocked in the WebView: for example, an https link to another host
        // opens externally, while a file: or intent: link is dropped.
        if ("http".equals(s) || "https".equals(s) || "tel".equals(s) || "mailto".equals(s) || "sms".equals(s) || "whatsapp".equals(s)) {
          openExternalUrl(u);
        }
        // Returning true also covers the schemes that were just handed to openExternalUrl.
        return true;
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(WebView viewRef, WebResourceRequest request) {
        // Bundled assets are tried first; null falls through to the normal network load.
        WebResourceResponse local = serveLocalAsset(request);
        if (local != null) return local;
        return super.shouldInterceptRequest(viewRef, request);
      }

      @Override
      public void onPageStarted(WebView viewRef, String url, Bitmap favicon) {
        // Trust is recomputed when loading starts, so the bridge is closed before an untrusted
        // page's scripts run.
        pageTrusted = isTrustedUrl(url);
        // The exit curtain does not carry over to a new page.
        if (exitCurtainBackdrop) {
          applyExitCurtainBackdrop(false);
        }
        super.onPageStarted(viewRef, url, favicon);
      }

      @Override public void onPageFinished(WebView viewRef, String url) {
        // The offline page's own load finishing is trusted and consumes the flag, and
        // showingOfflinePage stays set.
        if (loadingOfflinePage) {
          pageTrusted = true;
          loadingOfflinePage = false;
          return;
        }
        pageTrusted = isTrustedUrl(url);
        // A finished http(s) page means the connection works again, so later errors may show the
        // offline page again.
        if (url != null && url.startsWith("http")) showingOfflinePage = false;
      }
      // Only main-frame failures of http(s) URLs show the offline page; subresource errors are
      // ignored.
      @Override public void onReceivedError(WebView viewRef, WebResourceRequest request, WebResourceError error) { if (request != null && request.isForMainFrame() && (request.getUrl() != null ? request.getUrl().toString() : "").startsWith("http")) showOfflinePage(); }
      @SuppressWarnings("deprecation")
      @Override public void onReceivedError(WebView viewRef, int code, String description, String failingUrl) { if (Build.VERSION.SDK_INT < 23 && failingUrl != null && failingUrl.startsWith("http")) showOfflinePage(); }
      // Only 5xx main-frame responses count as outages; 4xx pages are shown as served.
      @Override public void onReceivedHttpError(WebView viewRef, WebResourceRequest request, WebResourceResponse response) { if (request != null && request.isForMainFrame() && response != null && response.getStatusCode() >= 500) showOfflinePage(); }
    });
    webView.setWebChromeClient(new WebChromeClient());
    webView.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // The content length and user agent are not used; the URL is resolved and checked inside
        // startDownload.
        startDownload(url, contentDisposition, mimeType);
      }
    });

    // Registered before any download can start, so no completion broadcast is missed.
    registerDownloadReceiver();
    applySystemBarStyle();
    webView.loadUrl(APP_URL);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Bar state is reapplied because returning to the activity can restore system bars.
    applyWindowBarState();
    // On API 26+ the deferred install starts only if permission is now granted; otherwise the URI
    // stays pending for the next resume.
    if (pendingInstallUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      try {
        if (getPackageManager().canRequestPackageInstalls()) {
          Uri u = pendingInstallUri;
          pendingInstallUri = null;
          startInstallerActivity(u);
        }
      } catch (Throwable ignored) {}
    } else if (pendingInstallUri != null) {
      Uri u = pendingInstallUri;
      pendingInstallUri = null;
      startInstallerActivity(u);
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Regaining focus, for example after a dialog or the shade, can bring bars back, so the state
    // is reapplied.
    if (hasFocus) applyWindowBarState();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    applyWindowBarState();
    // Rotation changes bar sizes, so insets are re-dispatched to recompute the WebView padding.
    if (webView != null) webView.requestApplyInsets();
  }

  @Override
  protected void onDestroy() {
    if (downloadReceiver != null) {
      try { unregisterReceiver(downloadReceiver); } catch (Throwable ignored) {}
      // Cleared so a later registration or destroy does not reuse a dead receiver.
      downloadReceiver = null;
    }
    super.onDestroy();
  }

  // ================= أصول محلية =================
  private WebResourceResponse serveLocalAsset(WebResourceRequest request) {
    if (request == null) return null;
    try {
      Uri u = request.getUrl();
      if (u == null || u.getScheme() == null || !"https".equalsIgnoreCase(u.getScheme())) return null;
      String host = u.getHost();
      if (host == null) return null;
      // The host is lowercased before comparison, so letter case in the URL does not matter.
      host = host.toLowerCase(Locale.US);
      if (!WORKER_HOST.equals(host) && !PAGES_HOST.equals(host)) return null;
      String path = u.getPath();
      // ".." is rejected so the asset path cannot leave the web/ folder, and a trailing slash
      // names a directory rather than a file.
      if (path == null || path.length() < 2 || path.indexOf("..") >= 0 || path.endsWith("/")) return null;
      String lowerPath = path.toLowerCase(Locale.US);
      // HTML and the app's entry pages always come from the network.
      if (lowerPath.endsWith(".html") || lowerPath.endsWith(".htm") || path.equals("/native-app") || path.equals("/app.html") || path.equals("/admin.html")) return null;
      int dot = lowerPath.lastIndexOf('.');
      // A path without a dot has no extension to serve.
      if (dot < 0) return null;
      String ext = lowerPath.substring(dot + 1);
      if (!STATIC_EXT.contains(ext)) return null;
      boolean approvedFolder = path.startsWith("/games/") || path.startsWith("/images/") || path.startsWith("/fonts/") || path.startsWith("/audio/") || path.startsWith("/vendor/");
      boolean contentImage = approvedFolder || (IMAGE_EXT.contains(ext) && (path.startsWith("/road/") || path.startsWith("/road-") || path.startsWith("/interactive/")));
      if (!contentImage) return null;

      // Assets mirror URL paths under the web folder.
      String assetPath = "web" + path;
      String mime = mimeForExtension(ext);
      // Text types are decoded as UTF-8, while binary types get a null encoding.
      String enc = ("js".equals(ext) || "css".equals(ext) || "json".equals(ext) || "svg".equals(ext)) ? "utf-8" : null;
      Map<String, String> headers = new HashMap<>();
      headers.put("Cache-Control", "public, max-age=31536000, immutable");
      headers.put("Access-Control-Allow-Origin", "*");
      headers.put("X-Content-Type-Options", "nosniff");
      headers.put("Accept-Ranges", "bytes");

      // The header map may be case-sensitive, so both spellings of Range are tried.
      Map<String, String> rh = request.getRequestHeaders();
      String range = rh != null ? rh.get("Range") : null;
      if (range == null && rh != null) range = rh.get("range");
      // Range requests read the whole asset into memory and return a slice, e.g. "bytes=0-99" of a
      // 1000-byte file yields 206 with Content-Range "bytes 0-99/1000" and length 100.
      if (range != null && range.startsWith("bytes=")) {
        byte[] data = readAssetBytes(assetPath);
        if (data == null) return null;
        int[] r = parseRange(range, data.length);
        // An unsatisfiable range falls back to the network instead of returning 416.
        if (r == null) return null;
        int start = r[0], end = r[1], chunkLength = end - start + 1;
        headers.put("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        headers.put("Content-Length", String.valueOf(chunkLength));
        return new WebResourceResponse(mime, enc, 206, "Partial Content", headers, new ByteArrayInputStream(data, start, chunkLength));
      }
      // A missing asset throws here and the catch returns null, so the request goes to the
      // network.
      InputStream in = getAssets().open(assetPath);
      return new WebResourceResponse(mime, enc, 200, "OK", headers, in);
    } catch (Throwable ignored) {
      return null;
    }
  }

  /**
   * Reads an asset fully into memory; returns null on any failure.
   */
  private byte[] readAssetBytes(String assetPath) {
    InputStream in = null;
    try {
      in = getAssets().open(assetPath);
      // available() is only a sizing hint; the buffer starts at 1024 bytes or more and grows as
      // needed.
      ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(1024, in.available()));
      byte[] buf = new byte[16384];
      int n;
      while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
      return out.toByteArray();
    } catch (Throwable ignored) {
      return null;
    } finally {
      if (in != null) try { in.close(); } catch (Throwable ignored) {}
    }
  }

  /**
   * Returns the inclusive [start, end] of the first range only, clamped to the data. For length
   * 1000: "bytes=0-499" gives [0,499], "bytes=500-" gives [500,999], "bytes=-200" gives [800,999],
   * "bytes=900-5000" gives [900,999], and "bytes=1000-" gives null.
   */
  private int[] parseRange(String header, int length) {
    if (length <= 0) return null;
    try {
      String spec = header.substring("bytes=".length()).trim();
      int comma = spec.indexOf(',');
      // With several ranges, only the first is kept.
      if (comma >= 0) spec = spec.substring(0, comma).trim();
      int dash = spec.indexOf('-');
      if (dash < 0) return null;
      String sStart = spec.substring(0, dash).trim();
      String sEnd = spec.substring(dash + 1).trim();
      int start;
      int end;
      // Suffix form: the last N bytes, which is the whole file when N is at least the length.
      if (sStart.isEmpty()) {
        int suffix = Integer.parseInt(sEnd);
        // "bytes=-0" or a negative suffix selects nothing.
        if (suffix <= 0) return null;
        start = Math.max(0, length - suffix);
        end = length - 1;
      } else {
        start = Integer.parseInt(sStart);
        end = sEnd.isEmpty() ? length - 1 : Integer.parseInt(sEnd);
      }
      if (start < 0) start = 0;
      if (end >= length) end = length - 1;
      if (start > end || start >= length) return null;
      return new int[]{start, end};
    } catch (Throwable e) {
      return null;
    }
  }

  /**
   * Covers every entry of STATIC_EXT; anything else becomes a generic binary type.
   */
  private String mimeForExtension(String ext) {
    if ("js".equals(ext)) return "application/javascript";
    if ("css".equals(ext)) return "text/css";
    if ("json".equals(ext)) return "application/json";
    if ("svg".equals(ext)) return "image/svg+xml";
    if ("woff2".equals(ext)) return "font/woff2";
    if ("woff".equals(ext)) return "font/woff";
    if ("ttf".equals(ext)) return "font/ttf";
    if ("otf".equals(ext)) return "font/otf";
    if ("png".equals(ext)) return "image/png";
    if ("jpg".equals(ext) || "jpeg".equals(ext)) return "image/jpeg";
    if ("webp".equals(ext)) return "image/webp";
    if ("gif".equals(ext)) return "image/gif";
    if ("mp3".equals(ext)) return "audio/mpeg";
    if ("ogg".equals(ext)) return "audio/ogg";
    if ("wav".equals(ext)) return "audio/wav";
    return "application/octet-stream";
  }

  // ================= صفحة بلا إنترنت =================
  private void showOfflinePage() {
    // Ignores repeated error callbacks while the offline page is up or already loading.
    if (webView == null || showingOfflinePage) return;
    showingOfflinePage = true;
    try {
      InputStream in = getAssets().open("offline.html");
      BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder();
      String line;
      while ((line = r.readLine()) != null) sb.append(line).append('\n');
      r.close();
      // Set just before loading so onPageFinished knows this load is the offline page.
      loadingOfflinePage = true;
      // The base URL is the start URL, so relative references in the offline page resolve against
      // the worker host.
      webView.loadDataWithBaseURL(APP_URL, sb.toString(), "text/html", "UTF-8", null);
    } catch (Throwable ignored) {
      // If the offline asset cannot be read, a blank page replaces the failed one.
      try { webView.loadUrl("about:blank"); } catch (Throwable ignored2) {}
    }
  }

  // ================= التنزيلات والتحديث =================
  private void registerDownloadReceiver() {
    // Registered at most once; the receiver ignores every completion except the recorded update
    // id.
    if (downloadReceiver == null) {
      downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          if (intent == null) return;
          if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) return;
          long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
          // The id is cleared before querying, so a duplicate broadcast for the same download is
          // ignored.
          if (id <= 0 || id != pendingUpdateDownloadId) return;
          pendingUpdateDownloadId = -1;
          DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
          if (dm == null) return;
          DownloadManager.Query q = new DownloadManager.Query().setFilterById(id);
          Cursor c = null;
          try {
            c = dm.query(q);
            if (c != null && c.moveToFirst()) {
              int status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
              // Any status other than success, including paused or pending, is reported as a
              // failed update.
              if (status == DownloadManager.STATUS_SUCCESSFUL) {
                Uri fileUri = dm.getUriForDownloadedFile(id);
                if (fileUri != null) {
                  Toast.makeText(MainActivity.this, "تم تنزيل التحديث، جارٍ فتح المثبّت…", Toast.LENGTH_SHORT).show();
                  launchInstaller(fileUri);
                } else {
                  // لا Uri للملف المنزَّل: نطلب من المستخدم فتحه يدوياً.
                  Toast.makeText(MainActivity.this, "تم تنزيل التحديث. افتح الإشعار أو مجلد التنزيلات لتثبيته.", Toast.LENGTH_LONG).show();
                }
              } else {
                Toast.makeText(MainActivity.this, "فشل تنزيل التحديث. تحقق من الإنترنت وحاول مجدداً.", Toast.LENGTH_LONG).show();
              }
            }
          } catch (Throwable ignored) {
            Toast.makeText(MainActivity.this, "تم تنزيل التحديث. افتح الإشعار أو مجلد التنزيلات لتثبيته.", Toast.LENGTH_LONG).show();
          } finally {
            if (c != null) try { c.close(); } catch (Throwable ignored) {}
          }
        }
      };
      IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
      try {
        // On API 33+ the registration goes through ApiHelper so the not-exported flag is passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          ApiHelper.registerReceiver(this, downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
          registerReceiver(downloadReceiver, filter);
        }
      } catch (Throwable ignored) { downloadReceiver = null; }
    }
  }

  /*
   * يفتح مثبّت أندرويد، أو يطلب أولاً إذن تثبيت التطبيقات ويؤجّل التثبيت
   * حتى العودة إلى التطبيق (onResume).
   */
  private void launchInstaller(Uri uri) {
    if (uri == null) return;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      try {
        // Without permission, the URI is remembered and a dialog is shown; onResume continues the
        // install once the user grants permission.
        if (!getPackageManager().canRequestPackageInstalls()) {
          pendingInstallUri = uri;
          showInstallPermissionDialog();
          return;
        }
      } catch (Throwable ignored) {}
    }
    pendingInstallUri = null;
    startInstallerActivity(uri);
  }

  /**
   * Builds the installer intent with a read grant; for content URIs the URI is also set as
   * ClipData so the grant travels with the intent. If no activity handles it, a toast is shown.
   */
  private void startInstallerActivity(Uri uri) {
    Intent install = new Intent(Intent.ACTION_VIEW);
    install.setDataAndType(uri, "application/vnd.android.package-archive");
    install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    if ("content".equalsIgnoreCase(uri.getScheme())) {
      try { install.setClipData(ClipData.newRawUri("apk", uri)); } catch (Throwable ignored) {}
    }
    try {
      startActivity(install);
    } catch (Throwable ignored) {
      Toast.makeText(this, "تم تنزيل التحديث. افتحه من مدير الملفات لتثبيته.", Toast.LENGTH_LONG).show();
    }
  }

  // ====================== تحديث التطبيق المباشر (APK) ======================
  private File apkDownloadFile() {
    // Fixed cache path, so each new APK download replaces the previous one.
    return new File(getCacheDir(), "oblerel-update.apk");
  }

  /*
   * ينزّل APK من رابط موثوق في خيط خلفي إلى ذاكرة التطبيق المؤقتة، عبر ملف
   * .part يُسمّى نهائياً بعد التحقق، مع حتى ثلاث محاولات.
   */
  private void startApkDownload(String rawUrl, String fileName) {
    // The caller's page must be trusted and the resolved URL must be on a trusted https host; only
    // one download thread may run at a time.
    if (!pageTrusted) return;
    final String apk = resolveUrl(rawUrl);
    if (apk == null || !isTrustedUrl(apk)) return;
    if (apkDownloadThread != null && apkDownloadThread.isAlive()) return;

    // State is reset before the thread starts, so a status poll immediately reports running with 0
    // bytes.
    apkDownloadCancelled = false;
    apkState = "running";
    apkBytes = 0;
    apkTotal = -1;
    apkError = "";

    final File target = apkDownloadFile();
    final String finalName = (fileName == null || fileName.trim().isEmpty()) ? "oblerel-math-update.apk" : fileName.trim();
    Thread t = new Thread(new Runnable() {
      @Override public void run() { downloadApkToFile(apk, target, finalName); }
    }, "oblerel-apk-download");
    // A daemon thread does not keep the process alive.
    t.setDaemon(true);
    apkDownloadThread = t;
    t.start();
  }

  /**
   * Checked to reject a second start while a download runs.
   */
  private volatile Thread apkDownloadThread;
  /**
   * Exposed so cancelApkDownload can disconnect and unblock a read in progress.
   */
  private volatile HttpURLConnection apkConnection;

  /**
   * Tries up to three times and waits 1 s, 2 s and then 3 s after each failed attempt. Each
   * attempt restarts from zero into a .part file, then checks length, ZIP header and package name
   * before renaming it to the target and asking the UI thread to install.
   */
  private void downloadApkToFile(String rawUrl, File target, String suggestedName) {
    File part = new File(target.getPath() + ".part");
    Throwable lastError = null;

    for (int attempt = 1; attempt <= 3; attempt++) {
      if (apkDownloadCancelled) break;
      // A leftover partial file is removed; downloads are never resumed.
      try { if (part.exists()) part.delete(); } catch (Throwable ignored) {}

      HttpURLConnection conn = null;
      InputStream in = null;
      BufferedOutputStream out = null;
      try {
        URL url = new URL(rawUrl);
        conn = (HttpURLConnection) url.openConnection();
        apkConnection = conn;
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(45000);
        conn.setInstanceFollowRedirects(true);
        conn.setUseCaches(false);
        conn.setRequestProperty("Accept", "*/*");
        // Identity encoding keeps the received byte count comparable to Content-Length.
        conn.setRequestProperty("Accept-Encoding", "identity");
        conn.setRequestProperty("User-Agent", "OblerelMathApp/" + APP_VERSION);

        int code = conn.getResponseCode();
        // A 206 response is accepted as success alongside 200.
        if (code != 200 && code != 206) throw new IOException("HTTP " + code);

        long total = -1;
        try {
          // The long variant needs API 24; either call returns -1 when the length is unknown.
          total = Build.VERSION.SDK_INT >= 24 ? conn.getContentLengthLong() : conn.getContentLength();
        } catch (Throwable ignored) {}
        apkTotal = total;

        in = conn.getInputStream();
        out = new BufferedOutputStream(new FileOutputStream(part), 65536);
        byte[] buf = new byte[65536];
        long read = 0;
        long lastProgressFlush = 0;
        int n;
        while ((n = in.read(buf)) > 0) {
          // Cancellation is checked on every chunk; cancel also disconnects, so a blocked read
          // fails as well.
          if (apkDownloadCancelled) throw new IOException("cancelled");
          out.write(buf, 0, n);
          read += n;
          apkBytes = read;
          // flush كل ~512KB
          if (read - lastProgressFlush >= 512 * 1024) {
            out.flush();
            lastProgressFlush = read;
          }
        }
        out.flush();
        out.close(); out = null;
        in.close(); in = null;

        if (apkDownloadCancelled) throw new IOException("cancelled");
        // Length is checked only when the server declared a size; an undeclared size skips this
        // check.
        if (total > 0 && part.length() != total) throw new IOException("incomplete");
        // APKs are ZIP archives, so the file must start with the local-header signature.
        if (!isZipArchive(part)) throw new IOException("bad apk");
        String archivePackage = archivePackageName(part);
        // A readable archive for a different package is rejected; an archive the package manager
        // cannot parse gives null and passes this check.
        if (archivePackage != null && !archivePackage.equals(getPackageName())) throw new IOException("wrong package");

        try { if (target.exists()) target.delete(); } catch (Throwable ignored) {}
        // If rename fails, the file is copied and the part file removed; a copy failure throws
        // into the retry loop.
        if (!part.renameTo(target)) {
          copyFile(part, target);
          try { part.delete(); } catch (Throwable ignored) {}
        }
        apkBytes = target.length();
        // If the size was unknown, the final file size becomes the total so progress reads as
        // complete.
        if (apkTotal <= 0) apkTotal = apkBytes;
        apkState = "done";
        // Installation needs the UI thread for the toast and the activity start.
        runOnUiThread(new Runnable() {
          @Override public void run() { installDownloadedApk(); }
        });
        return;
      } catch (Throwable t) {
        lastError = t;
      } finally {
        if (out != null) try { out.close(); } catch (Throwable ignored) {}
        if (in != null) try { in.close(); } catch (Throwable ignored) {}
        if (conn != null) try { conn.disconnect(); } catch (Throwable ignored) {}
        apkConnection = null;
      }

      // A cancel stops further retries.
      if (apkDownloadCancelled) break;
      try { Thread.sleep(1000L * attempt); } catch (Throwable ignored) {}
    }

    // After all attempts, no partial file is left behind.
    try { if (part.exists()) part.delete(); } catch (Throwable ignored) {}
    if (apkDownloadCancelled) {
      apkState = "cancelled";
      apkError = "";
    } else {
      apkState = "error";
      // The status reports the last attempt's message, for example "HTTP 404", "incomplete" or
      // "wrong package"; a null message becomes "network".
      apkError = lastError == null ? "network" : (lastError.getMessage() != null ? lastError.getMessage() : "network");
    }
  }

  /**
   * True only if the first four bytes are 'P', 'K', 3, 4; a shorter file or a read error gives
   * false.
   */
  private boolean isZipArchive(File file) {
    InputStream in = null;
    try {
      in = new FileInputStream(file);
      byte[] h = new byte[4];
      int n = in.read(h);
      return n == 4 && h[0] == 'P' && h[1] == 'K' && h[2] == 3 && h[3] == 4;
    } catch (Throwable ignored) {
      return false;
    } finally {
      if (in != null) try { in.close(); } catch (Throwable ignored) {}
    }
  }

  /**
   * Returns the package name the package manager reads from the archive, or null when it cannot
   * parse it.
   */
  private String archivePackageName(File file) {
    try {
      PackageInfo info = getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
      return info == null ? null : info.packageName;
    } catch (Throwable ignored) {
      return null;
    }
  }

  /**
   * Streams source to target in 64 KiB chunks; I/O errors propagate to the caller.
   */
  private void copyFile(File source, File target) throws IOException {
    InputStream in = new FileInputStream(source);
    OutputStream out = new FileOutputStream(target);
    try {
      byte[] b = new byte[65536];
      int n;
      while ((n = in.read(b)) > 0) out.write(b, 0, n);
      out.flush();
    } finally {
      try { in.close(); } catch (Throwable ignored) {}
      try { out.close(); } catch (Throwable ignored) {}
    }
  }

  /*
   * يُستدعى من UI thread فقط (بعد اكتمال التنزيل أو من AppBridge.apkInstall).
   */
  private void installDownloadedApk() {
    File f = apkDownloadFile();
    // A file smaller than 64 KiB (65536 bytes) is treated as missing and reported through the
    // status fields.
    if (!f.exists() || f.length() < 64 * 1024) {
      apkState = "error";
      apkError = "missing";
      return;
    }
    Toast.makeText(this, "تم تنزيل التحديث، جارٍ فتح المثبّت…", Toast.LENGTH_SHORT).show();
    Uri uri = Uri.parse(APK_PROVIDER_URI);
    launchInstaller(uri);
  }

  private void cancelApkDownload() {
    // Only a running download is cancelled; an idle, finished or failed state is kept. The flag is
    // set before disconnecting, so the worker sees the cancel when its read fails and skips
    // further retries.
    if (!"running".equals(apkState)) return;
    apkDownloadCancelled = true;
    HttpURLConnection c = apkConnection;
    if (c != null) { try { c.disconnect(); } catch (Throwable ignored) {} }
    apkState = "cancelled";
  }

  /**
   * The positive button opens the settings page and leaves the pending install for onResume; the
   * negative button drops it.
   */
  private void showInstallPermissionDialog() {
    try {
      new AlertDialog.Builder(this)
        .setTitle("إذن التثبيت مطلوب")
        .setMessage("اسمح لـ Oblerel Math بتثبيت التطبيقات، ثم اضغط زر التحديث مرة أخرى.")
        .setPositiveButton("فتح الإعدادات", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface d, int w) { openUnknownSourcesSettings(); }
        })
        .setNegativeButton("إلغاء", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface d, int w) { pendingInstallUri = null; }
        })
        .show();
    } catch (Throwable ignored) {}
  }

  private void openUnknownSourcesSettings() {
    // The per-app setting exists only from API 26; if the package-specific screen fails, the
    // general list is opened.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    try {
      startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())));
    } catch (Throwable ignored) {
      try { startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)); } catch (Throwable ignored2) {}
    }
  }

  /*
   * يُستدعى من أي thread؛ طلب DownloadManager يُنشأ على UI thread.
   */
  private void enqueueDownload(final String rawUrl, String suggestedName, final boolean updateApk) {
    // Blank URLs are ignored; for APKs on API 26+ without install permission, only the permission
    // dialog is shown.
    if (rawUrl == null || rawUrl.trim().isEmpty()) return;
    if (updateApk && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      try {
        if (!getPackageManager().canRequestPackageInstalls()) {
          showInstallPermissionDialog();
          return;
        }
      } catch (Throwable ignored) {}
    }

    String safeName = suggestedName;
    if (safeName == null || safeName.trim().isEmpty()) safeName = updateApk ? "oblerel-math-update.apk" : "download";
    // Path and reserved characters become underscores, e.g. "a/b:c.pdf" becomes "a_b_c.pdf".
    safeName = safeName.replaceAll("[\\\\/:*?\"<>|]", "_");
    if (updateApk) {
      if (!safeName.toLowerCase().endsWith(".apk")) safeName += ".apk";
      // A timestamp is inserted before .apk, e.g. "update.apk" becomes "update-<millis>.apk", so
      // repeated downloads do not collide.
      safeName = safeName.substring(0, safeName.length() - 4) + "-" + System.currentTimeMillis() + ".apk";
    }
    final String finalName = safeName;

    runOnUiThread(new Runnable() {
      @Override public void run() {
        try {
          DownloadManager.Request req = new DownloadManager.Request(Uri.parse(rawUrl));
          req.setTitle(updateApk ? "Oblerel Math update" : finalName);
          req.setDescription("Oblerel Math");
          req.setMimeType(updateApk ? "application/vnd.android.package-archive" : guessMime(finalName));
          req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
          req.setAllowedOverMetered(true);
          req.setAllowedOverRoaming(true);
          // APKs prefer the app's external files directory and other files the public Downloads
          // folder, each falling back to the other.
          if (updateApk) {
            try {
              req.setDestinationInExternalFilesDir(MainActivity.this, Environment.DIRECTORY_DOWNLOADS, finalName);
            } catch (Throwable ignored) {
              req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, finalName);
            }
          } else {
            try {
              req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, finalName);
            } catch (Throwable ignored) {
              req.setDestinationInExternalFilesDir(MainActivity.this, Environment.DIRECTORY_DOWNLOADS, finalName);
            }
          }
          DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
          // Without DownloadManager, or on any error below, the URL is handed to an external app.
          if (dm == null) {
            openExternalUrl(rawUrl);
            return;
          }
          long id = dm.enqueue(req);
          if (updateApk) {
            // Recorded so the completion receiver can pick out this download.
            pendingUpdateDownloadId = id;
            Toast.makeText(MainActivity.this, "بدأ تنزيل التحديث… سيُفتح المثبّت تلقائياً بعد الانتهاء.", Toast.LENGTH_LONG).show();
          } else {
            Toast.makeText(MainActivity.this, "بدأ التنزيل…", Toast.LENGTH_SHORT).show();
          }
        } catch (Throwable t) {
          openExternalUrl(rawUrl);
        }
      }
    });
  }

  /**
   * A download counts as an APK if any of three signals matches, e.g. a URL containing ".apk"
   * anywhere, even with an unrelated file name.
   */
  private boolean isApkDownload(String url, String fileName, String mimeType) {
    String f = (fileName == null ? "" : fileName).toLowerCase();
    String u = (url == null ? "" : url).toLowerCase();
    String m = (mimeType == null ? "" : mimeType).toLowerCase();
    return f.endsWith(".apk") || u.contains(".apk") || m.contains("android.package-archive");
  }

  /**
   * Maps a few common extensions; anything else is a generic binary type.
   */
  private String guessMime(String name) {
    String n = name == null ? "" : name.toLowerCase();
    if (n.endsWith(".pdf")) return "application/pdf";
    if (n.endsWith(".zip")) return "application/zip";
    if (n.endsWith(".mp3")) return "audio/mpeg";
    if (n.endsWith(".mp4")) return "video/mp4";
    if (n.endsWith(".webp")) return "image/webp";
    if (n.endsWith(".png")) return "image/png";
    if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
    return "application/octet-stream";
  }

  // ================= روابط =================
  private String resolveUrl(String rawUrl) {
    if (rawUrl == null) return null;
    String s = rawUrl.trim();
    if (s.isEmpty()) return null;
    if (s.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
      String scheme = s.substring(0, s.indexOf(':')).toLowerCase(Locale.US);
      return ("http".equals(scheme) || "https".equals(scheme) ||
        "tel".equals(scheme) || "mailto".equals(scheme) ||
        "sms".equals(scheme) || "whatsapp".equals(scheme)) ? s : null;
    }
    if (s.startsWith("//")) return "https:" + s;
    if (s.startsWith("/")) return "https://" + PAGES_HOST + s;
    return "https://" + PAGES_HOST + "/" + s;
  }

  /**
   * Trusted means the https scheme and a host in TRUSTED_HOSTS compared case-insensitively; port,
   * path and query are not checked.
   */
  private static boolean isTrustedUrl(String rawUrl) {
    if (rawUrl == null) return false;
    try {
      Uri u = Uri.parse(rawUrl);
      String scheme = u.getScheme();
      if (scheme == null || !"https".equalsIgnoreCase(scheme)) return false;
      String host = u.getHost();
      return host != null && TRUSTED_HOSTS.contains(host.toLowerCase(Locale.US));
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   * Falls back to the original URL when the current one is null; any error counts as untrusted.
   */
  private boolean isTrustedPage() {
    try {
      if (webView == null) return false;
      String current = webView.getUrl();
      if (current == null) current = webView.getOriginalUrl();
      return isTrustedUrl(current);
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   * Rechecks the scheme allow-list because callers may pass unresolved strings, then starts the
   * activity on the UI thread and shows a toast if no app handles it.
   */
  private void openExternalUrl(String rawUrl) {
    if (rawUrl == null) return;
    final String url = rawUrl.trim();
    String scheme;
    try {
      Uri parsed = Uri.parse(url);
      scheme = parsed.getScheme() == null ? "" : parsed.getScheme().toLowerCase(Locale.US);
    } catch (Throwable ignored) {
      return;
    }
    if (!("http".equals(scheme) || "https".equals(scheme) ||
      "tel".equals(scheme) || "mailto".equals(scheme) ||
      "sms".equals(scheme) || "whatsapp".equals(scheme))) return;
    runOnUiThread(new Runnable() {
      @Override public void run() {
        try {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Throwable ignored) {
          Toast.makeText(MainActivity.this, "تعذّر فتح رابط التحديث.", Toast.LENGTH_LONG).show();
        }
      }
    });
  }

  /*
   * تنزيلات الـ WebView من روابط موثوقة فقط: ملفات APK (حسب الاسم أو الرابط
   * أو الـ mimeType) تُنزَّل مباشرة داخل التطبيق، وبقية الملفات عبر DownloadManager.
   */
  private void startDownload(String rawUrl, String contentDisposition, String mimeType) {
    if (rawUrl == null) return;
    String resolved = resolveUrl(rawUrl);
    if (resolved == null || !isTrustedUrl(resolved)) return;
    String name = "download";
    try {
      String path = Uri.parse(resolved).getLastPathSegment();
      if (path != null && !path.trim().isEmpty()) name = path;
    } catch (Throwable ignored) {}
    if (isApkDownload(resolved, name, mimeType)) {
      if (!name.toLowerCase(Locale.US).endsWith(".apk")) name = "oblerel-math-update.apk";
      startApkDownload(resolved, name);
    } else {
      enqueueDownload(resolved, name, false);
    }
  }

  // ================= هوية الجهاز =================
  private String getStableDeviceId() {
    try {
      String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
      return "dev-" + sha256Hex("oblerel-math|" + (androidId == null ? "" : androidId) + "|" + getPackageName());
    } catch (Throwable fallback) {
      SharedPreferences prefs = getSharedPreferences("oblerel_native", MODE_PRIVATE);
      String id = prefs.getString("stable_device_id", "");
      if (id != null && id.length() >= 16) return id;
      id = "dev-" + UUID.randomUUID().toString();
      prefs.edit().putString("stable_device_id", id).apply();
      return id;
    }
  }

  /**
   * Gives 64 lowercase hex characters; without SHA-256 it falls back to the hex of
   * String.hashCode.
   */
  private String sha256Hex(String input) {
    try {
      byte[] bytes = MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder();
      for (byte b : bytes) sb.append(String.format("%02x", b));
      return sb.toString();
    } catch (Throwable t) {
      return Integer.toHexString(input.hashCode());
    }
  }

  /**
   * SHA-256 of the first signing certificate, read through signingInfo on API 28+ and the older
   * signatures field before that; "" on any failure.
   */
  private String getSignatureSha256() {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
        Signature[] sigs = (info.signingInfo == null) ? null : info.signingInfo.getApkContentsSigners();
        if (sigs != null && sigs.length > 0) return sha256HexBytes(sigs[0].toByteArray());
      } else {
        @SuppressWarnings("deprecation")
        PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
        if (info.signatures != null && info.signatures.length > 0) return sha256HexBytes(info.signatures[0].toByteArray());
      }
    } catch (Throwable ignored) {}
    return "";
  }

  /**
   * Lowercase hex SHA-256 of raw bytes, or "" if the digest is unavailable.
   */
  private String sha256HexBytes(byte[] bytes) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
      StringBuilder sb = new StringBuilder();
      for (byte b : digest) sb.append(String.format("%02x", b));
      return sb.toString();
    } catch (Throwable t) {
      return "";
    }
  }

  // ================= Insets =================
  /*
   * الحافة السفلية هي الأكبر بين شريط التنقل ولوحة المفاتيح (وليس مجموعهما)
   * لأن اللوحة تغطي شريط التنقل عند ظهورها. الحشو يُطبَّق على الـ WebView
   * نفسه فينكمش الـ viewport ويبقى حقل الإدخال مرئياً.
   */
  private void installWindowInsets() {
    try {
      View content = findViewById(android.R.id.content);
      if (content == null) return;
      content.setOnApplyWindowInsetsListener((v, insets) -> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
          insetLeft = bars.left;
          // The top inset is forced to 0 because the status bar is hidden in both bar modes.
          insetTop = 0;
          insetRight = bars.right;
          insetBottom = bars.bottom;
          insetImeBottom = insets.getInsets(WindowInsets.Type.ime()).bottom;
        } else {
          insetLeft = insets.getSystemWindowInsetLeft();
          insetTop = 0;
          insetRight = insets.getSystemWindowInsetRight();
          insetBottom = insets.getSystemWindowInsetBottom();
          // Before API 30 the keyboard height is not read separately.
          insetImeBottom = 0;
        }
        applyWebViewInsets();
        // Insets are returned unconsumed so child views still receive them.
        return insets;
      });
      content.requestApplyInsets();
    } catch (Throwable ignored) {}
  }

  /**
   * With bars hidden only the keyboard pads the bottom; otherwise the bottom is the larger of bar
   * and keyboard, e.g. bar 48 and keyboard 300 gives 300.
   */
  private void applyWebViewInsets() {
    if (webView == null) return;
    if (systemBarsHidden) {
      webView.setPadding(0, 0, 0, Math.max(0, insetImeBottom));
    } else {
      webView.setPadding(insetLeft, 0, insetRight, Math.max(insetBottom, insetImeBottom));
    }
  }

  private void configureCutoutMode() {
    // API 30+ always draws into the cutout; API 28 and 29 use short edges; older versions change
    // nothing.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return;
    try {
      Window window = getWindow();
      if (window == null) return;
      WindowManager.LayoutParams params = window.getAttributes();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        ApiHelper.setCutoutMode(params, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS);
      } else {
        ApiHelper.setCutoutMode(params, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
      }
      // The modified attributes take effect only once they are set back on the window.
      window.setAttributes(params);
    } catch (Throwable ignored) {}
  }

  /**
   * Paints the window, decor, content, WebView and navigation bar the same color so no layer shows
   * through.
   */
  private void applyExitCurtainBackdrop(boolean enabled) {
    exitCurtainBackdrop = enabled;
    int color = enabled ? android.graphics.Color.BLACK : APP_BG;
    try {
      Window window = getWindow();
      if (window != null) {
        window.setBackgroundDrawable(new ColorDrawable(color));
        View decor = window.getDecorView();
        if (decor != null) decor.setBackgroundColor(color);
        window.setNavigationBarColor(color);
      }
    } catch (Throwable ignored) {}
    try {
      View content = findViewById(android.R.id.content);
      if (content != null) content.setBackgroundColor(color);
    } catch (Throwable ignored) {}
    try {
      if (webView != null) webView.setBackgroundColor(color);
    } catch (Throwable ignored) {}
  }

  /**
   * Lays content behind the system bars with a transparent status bar; the navigation bar color
   * follows the curtain state.
   */
  private void applyFullscreenEdgeToEdge() {
    Window window = getWindow();
    if (window == null) return;
    configureCutoutMode();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      try { window.setDecorFitsSystemWindows(false); } catch (Throwable ignored) {}
    }
    try {
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.setStatusBarColor(android.graphics.Color.TRANSPARENT);
      window.setNavigationBarColor(exitCurtainBackdrop ? android.graphics.Color.BLACK : APP_BG);
    } catch (Throwable ignored) {}
  }

  /**
   * Hides only the status bar and keeps navigation visible; before API 30 this uses layout flags,
   * on newer versions the insets controller.
   */
  private void hideStatusBar(Window window) {
    if (window == null) return;
    View decor = window.getDecorView();
    if (decor == null) return;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      decor.setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_FULLSCREEN
      );
      // The legacy flags path is complete, so the controller path is skipped.
      return;
    }

    try {
      WindowInsetsController controller = decor.getWindowInsetsController();
      if (controller != null) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsets.Type.statusBars());
        controller.show(WindowInsets.Type.navigationBars());
      }
    } catch (Throwable ignored) {}
  }

  /**
   * Full immersive mode with both bars hidden; a swipe shows them temporarily.
   */
  private void applyHiddenSystemBars() {
    Window window = getWindow();
    if (window == null) return;
    applyFullscreenEdgeToEdge();
    View decor = window.getDecorView();
    if (decor == null) return;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      decor.setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
      );
      return;
    }

    try {
      WindowInsetsController controller = decor.getWindowInsetsController();
      if (controller != null) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsets.Type.systemBars());
      }
    } catch (Throwable ignored) {}
  }

  /**
   * Default mode: edge-to-edge with the status bar hidden, then padding and insets are refreshed
   * so the layout matches.
   */
  private void applySystemBarStyle() {
    Window window = getWindow();
    if (window == null) return;
    applyFullscreenEdgeToEdge();
    hideStatusBar(window);
    applyWebViewInsets();
    if (webView != null) {
      webView.requestApplyInsets();
      webView.requestLayout();
    }
    View decor = window.getDecorView();
    if (decor != null) decor.requestApplyInsets();
  }

  /**
   * Reapplies whichever bar mode the bridge last selected.
   */
  private void applyWindowBarState() {
    if (systemBarsHidden) {
      applyHiddenSystemBars();
      applyWebViewInsets();
    } else {
      applySystemBarStyle();
    }
  }

  @Override public void onBackPressed() {
    // On the offline page, Back leaves instead of returning to the failed page.
    if (showingOfflinePage) {
      super.onBackPressed();
    } else if (webView != null && webView.canGoBack()) {
      webView.goBack();
    } else {
      super.onBackPressed();
    }
  }

  // ================= AppBridge =================
  public class AppBridge {
    /*
     * إذا لم تكن الصفحة الحالية من نطاق موثوق، تعيد دوال الجسر قيماً فارغة
     * ولا تنفّذ شيئاً.
     */
    private boolean trusted() {
      return pageTrusted;
    }

    @JavascriptInterface
    public String getDeviceId() { return trusted() ? stableDeviceId : ""; }

    @JavascriptInterface
    public String platform() { return "android-webview"; }

    @JavascriptInterface
    public String version() { return APP_VERSION; }

    @JavascriptInterface
    public String signature() { return trusted() ? getSignatureSha256() : ""; }

    @JavascriptInterface
    public void exit() {
      if (!trusted()) return;
      runOnUiThread(new Runnable() {
        @Override public void run() {
          try { finishAndRemoveTask(); } catch (Throwable ignored) {}
          try { finishAffinity(); } catch (Throwable ignored) {}
          try { System.exit(0); } catch (Throwable ignored) {}
        }
      });
    }

    @JavascriptInterface
    public void openUrl(String url) {
      if (!trusted()) return;
      String u = resolveUrl(url);
      if (u != null) openExternalUrl(u);
    }

    // ملفات APK تُنزَّل وتُثبَّت مباشرة، وأي ملف آخر عبر DownloadManager.
    @JavascriptInterface
    public void download(String url, String fileName) {
      if (!trusted()) return;
      String u = resolveUrl(url);
      if (u == null || !isTrustedUrl(u)) return;
      if (isApkDownload(u, fileName, "")) {
        startApkDownload(u, fileName);
      } else {
        enqueueDownload(u, fileName, false);
      }
    }

    @JavascriptInterface
    public void apkDownloadStart(String url, String fileName) {
      if (!trusted()) return;
      startApkDownload(url, fileName);
    }

    @JavascriptInterface
    public String apkDownloadStatus() {
      if (!trusted()) return "{}";
      String safeError = apkError == null ? "" : apkError.replace('"', '\'');
      return "{\"state\":\"" + apkState + "\",\"bytes\":" + apkBytes + ",\"total\":" + apkTotal + ",\"error\":\"" + safeError + "\"}";
    }

    @JavascriptInterface
    public void apkInstall() {
      if (!trusted()) return;
      runOnUiThread(new Runnable() {
        @Override public void run() { installDownloadedApk(); }
      });
    }

    @JavascriptInterface
    public void apkCancel() {
      if (!trusted()) return;
      cancelApkDownload();
    }

    @JavascriptInterface
    public void retry() {
      // Clears the offline flag so that if the reload fails the offline page can show again.
      if (!trusted()) return;
      runOnUiThread(new Runnable() {
        @Override public void run() {
          showingOfflinePage = false;
          if (webView != null) webView.loadUrl(APP_URL);
        }
      });
    }

    @JavascriptInterface
    public void networkSettings() {
      if (!trusted()) return;
      runOnUiThread(new Runnable() {
        @Override public void run() {
          try { startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS)); } catch (Throwable ignored) {}
        }
      });
    }

    @JavascriptInterface
    public void hideSystemBars() {
      if (!trusted()) return;
      runOnUiThread(() -> {
        systemBarsHidden = true;
        applyHiddenSystemBars();
        applyWebViewInsets();
        if (webView != null) {
          webView.requestApplyInsets();
          webView.requestLayout();
        }
      });
    }

    @JavascriptInterface
    public void minimize() {
      if (!trusted()) return;
      runOnUiThread(() -> moveTaskToBack(true));
    }

    @JavascriptInterface
    public void showSystemBars() {
      if (!trusted()) return;
      runOnUiThread(() -> {
        systemBarsHidden = false;
        applySystemBarStyle();
      });
    }

    @JavascriptInterface
    public void setExitCurtain(boolean enabled) {
      if (!trusted()) return;
      runOnUiThread(() -> applyExitCurtainBackdrop(enabled));
    }

    // يقبل "landscape" و"portrait"؛ وأي قيمة أخرى تعيد الاتجاه غير المحدد.
    @JavascriptInterface
    public void setOrientation(final String mode) {
      if (!trusted()) return;
      runOnUiThread(() -> {
        // Landscape follows the sensor in either direction, while portrait is fixed upright.
        if ("landscape".equals(mode)) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        else if ("portrait".equals(mode)) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
      });
    }
  }
}
