/*
 * Two static wrappers: registerReceiver passes the exported flag to Activity.registerReceiver and
 * returns its result, while setCutoutMode only writes the mode into the given LayoutParams, which
 * the caller must set back on the window.
 */
package com.oblerel.math;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.WindowManager;

/**
 * Framework calls that exist only on newer API levels; MainActivity calls them
 * only behind the matching SDK checks.
 */
final class ApiHelper {
  @TargetApi(33)
  static Intent registerReceiver(Activity a, BroadcastReceiver r, IntentFilter f, int exported) {
    return a.registerReceiver(r, f, exported);
  }

  @TargetApi(28)
  static void setCutoutMode(WindowManager.LayoutParams params, int mode) {
    params.layoutInDisplayCutoutMode = mode;
  }

  private ApiHelper() {}
}
