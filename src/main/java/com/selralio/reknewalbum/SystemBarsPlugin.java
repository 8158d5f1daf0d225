/*
 * Makes the activity draw edge to edge behind transparent system bars and reports the bar and
 * cutout sizes to the web layer. setTheme sets light or dark bar icons, clears backgrounds that
 * would paint under the bars, and resolves with the current insets. On its first run it also
 * attaches a decor-view listener that sends an insetsChanged event each time insets are applied.
 * All inset values are divided by display density to turn pixels into density-independent units.
 */
package com.selralio.reknewalbum;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SystemBars")
public class SystemBarsPlugin extends Plugin {
  /**
   * Ensures the insets listener is attached only once per plugin instance, however often setTheme
   * runs.
   */
  private boolean insetsListenerInstalled = false;

  @PluginMethod
  public void setTheme(PluginCall call) {
    // Any value other than "light" (case ignored), including a missing one, selects dark.
    final var light = "light".equalsIgnoreCase(call.getString("theme", "dark"));
    final var activity = getActivity();

    if (activity == null) {
      call.reject("System bars are unavailable");
      return;
    }

    activity.runOnUiThread(() -> {
      final var window = activity.getWindow();
      installInsetsListener(activity);

      // The content view and its first child are made transparent so nothing opaque sits under the
      // transparent bars.
      final ViewGroup content = activity.findViewById(android.R.id.content);
      if (content != null) {
        content.setBackgroundColor(Color.TRANSPARENT);
        if (content.getChildCount() > 0) {
          content.getChildAt(0).setBackgroundColor(Color.TRANSPARENT);
        }
      }
      window.getDecorView().setBackgroundColor(Color.TRANSPARENT);

      // Stops the window from being padded for the bars, so the web layer must pad itself using
      // the reported insets.
      WindowCompat.setDecorFitsSystemWindows(window, false);
      window.setStatusBarColor(Color.TRANSPARENT);
      window.setNavigationBarColor(Color.TRANSPARENT);
      // The contrast-enforcement setters exist only from API 29 (Q).
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        window.setStatusBarContrastEnforced(false);
        window.setNavigationBarContrastEnforced(false);
      }

      final var insetsController = WindowCompat.getInsetsController(window, window.getDecorView());
      // true gives dark icons meant for light backgrounds, and false gives light icons.
      insetsController.setAppearanceLightStatusBars(light);
      insetsController.setAppearanceLightNavigationBars(light);

      final var webView = getBridge().getWebView();
      if (webView != null) {
        webView.setBackgroundColor(Color.TRANSPARENT);
      }

      final var snapshot = new JSObject().put("theme", light ? "light" : "dark");
      final var rootInsets = ViewCompat.getRootWindowInsets(window.getDecorView());
      // Root insets are null while the decor view is unattached. In that case the snapshot carries
      // only the theme.
      if (rootInsets != null) {
        final var insets = rootInsets.getInsets(
          WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
        );
        final var density = activity.getResources().getDisplayMetrics().density;
        // Example: a 72 px top inset at density 3.0 is reported as 24.
        snapshot
          .put("top", insets.top / density)
          .put("right", insets.right / density)
          .put("bottom", insets.bottom / density)
          .put("left", insets.left / density);
      }

      call.resolve(snapshot);
    });
  }

  private void installInsetsListener(Activity activity) {
    if (insetsListenerInstalled) {
      return;
    }

    final var decorView = activity.getWindow().getDecorView();
    ViewCompat.setOnApplyWindowInsetsListener(decorView, (view, windowInsets) -> {
      publishInsets(activity, windowInsets);
      // Returning the insets unchanged lets the rest of the view tree still receive them.
      return windowInsets;
    });
    insetsListenerInstalled = true;
    // Asks for a fresh insets pass so the listener fires right away rather than waiting for the
    // next change.
    ViewCompat.requestApplyInsets(decorView);
  }

  private void publishInsets(Activity activity, WindowInsetsCompat windowInsets) {
    final var insets = windowInsets.getInsets(
      WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
    );
    final var density = activity.getResources().getDisplayMetrics().density;
    notifyListeners("insetsChanged", new JSObject()
      .put("top", insets.top / density)
      .put("right", insets.right / density)
      .put("bottom", insets.bottom / density)
      .put("left", insets.left / density));
  }
}
