/*
 * Checks window handling driven by the bridge and by system callbacks: the WebView's bottom
 * padding from system-bar and keyboard insets, orientation requests, the exit curtain's background
 * and the back key. Synthetic WindowInsets are dispatched to the content view, and the padding is
 * read back from the WebView.
 */
package com.oblerel.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.WindowInsets;
import org.junit.Test;

public class WindowTest extends AppTestBase {
  /**
   * Idles the main looper so pending setup has run, then dispatches a bottom bar inset and a
   * keyboard inset in pixels and returns the WebView's bottom padding.
   */
  private int bottomPaddingFor(int bar, int keyboard) {
    shadowOf(Looper.getMainLooper()).idle();
    activity.findViewById(android.R.id.content).dispatchApplyWindowInsets(new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 0, 0, bar))
        .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, keyboard)).build());
    return webView.getPaddingBottom();
  }

  @Test
  public void insetsPadTheWebViewByBarsAndKeyboard() {
    open(APP_URL);
    assertEquals(48, bottomPaddingFor(48, 0));
    // The keyboard wins: 48 and 300 give 300, not their sum of 348.
    assertEquals(300, bottomPaddingFor(48, 300));
    bridge.hideSystemBars();
    // With the bars hidden the bar inset is dropped, but a keyboard still pads the view.
    assertEquals(0, bottomPaddingFor(48, 0));
    assertEquals(300, bottomPaddingFor(48, 300));
    bridge.showSystemBars();
    assertEquals(48, bottomPaddingFor(48, 0));
  }

  @Test
  public void setOrientationLocksOrReleases() {
    open(APP_URL);
    bridge.setOrientation("landscape");
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    bridge.setOrientation("portrait");
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    // An unknown name releases the lock instead of keeping the last one.
    bridge.setOrientation("sideways");
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
  }

  @Test
  public void exitCurtainPaintsBlackUntilTheNextPageStarts() {
    open(APP_URL);
    bridge.setExitCurtain(true);
    // The curtain paints the decor view black; the next page start brings back the colour checked
    // below.
    assertEquals(Color.BLACK, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
    open(APP_URL);
    assertEquals(0xFF070D1A, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
  }

  @Test
  public void backGoesBackInHistoryFirst() {
    // With history present, back calls goBack once and the activity stays open.
    shadowOf(webView).setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, shadowOf(webView).getGoBackInvocations());
    assertFalse(activity.isFinishing());
  }
}
