/*
 * Starts MainActivity through WebLayer and checks that its bridge holds the three plug-ins, then
 * drives SystemBars.setTheme as the page would. Each setTheme reply, and the event sent to an
 * insetsChanged listener registered beforehand, must carry insets in dp: 24 on top and 48 at the
 * bottom, matching the bars that WebLayer adds, and 0 at the sides. The window's insets controller
 * is read directly to check which bar appearance each theme sets.
 */
package com.selralio.reknewalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.core.view.WindowCompat;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start, and SystemBars.setTheme; at xxhdpi a pixel is a third of a dp. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class AppTest {
  @Test
  public void launchesWithTheThreePlugins() {
    final var page = new WebLayer();
    for (final var plugin : List.of("PhotoLibrary", "StripePayments", "SystemBars")) {
      // Each id doubles as the failure message, so a missing plug-in is named.
      assertNotNull(plugin, page.activity.getBridge().getPlugin(plugin));
    }
  }

  @Test
  public void setThemeGivesInsetsInDpAndTellsListeners() throws Exception {
    final var page = new WebLayer();
    // Sent without waiting. Events for the listener come back on this callbackId, so its first
    // reply is read below as the insetsChanged event.
    final var listener = page.send("SystemBars", "addListener", "{\"eventName\":\"insetsChanged\"}");
    final var window = page.activity.getWindow();
    final var bars = WindowCompat.getInsetsController(window, window.getDecorView());

    final var light = page.call("SystemBars", "setTheme", "{\"theme\":\"light\"}").getJSONObject("data");
    assertInsets("light", light);
    assertTrue(bars.isAppearanceLightStatusBars());
    assertTrue(bars.isAppearanceLightNavigationBars());
    final var event = page.reply(listener).getJSONObject("data");
    assertEquals(24, event.getDouble("top"), 0);
    assertEquals(48, event.getDouble("bottom"), 0);

    // Empty options must give the dark theme, which clears the light appearance on both bars.
    assertInsets("dark", page.call("SystemBars", "setTheme", "{}").getJSONObject("data"));
    assertFalse(bars.isAppearanceLightStatusBars());
    assertFalse(bars.isAppearanceLightNavigationBars());
  }

  private static void assertInsets(String theme, JSONObject data) throws Exception {
    assertEquals(theme, data.getString("theme"));
    assertEquals(24, data.getDouble("top"), 0);
    assertEquals(0, data.getDouble("right"), 0);
    assertEquals(48, data.getDouble("bottom"), 0);
    assertEquals(0, data.getDouble("left"), 0);
  }
}
