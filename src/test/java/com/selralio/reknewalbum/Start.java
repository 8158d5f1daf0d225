package com.selralio.reknewalbum;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.stripe.android.paymentsheet.PaymentSheetActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity under Robolectric as Android does, with a small photo library
 * in the media store, and relays one plug-in call as the web layer sends it, printing all that the
 * page gets back. The run plays a user who has given the app the photo library: it grants what
 * else is asked, agrees to consent screens, and closes an open payment sheet after 5 s. Not a test (surefire runs it only by name):
 *   mvn -q test -Dtest=Start -Dplugin=SystemBars -Dmethod=setTheme -Doptions='{"theme":"light"}'
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void relay() throws Exception {
    final var page = new WebLayer();
    new Library(page.activity);
    shadowOf(page.activity.getApplication())
      .grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
    final var callbackId = page.send(
      System.getProperty("plugin", "SystemBars"),
      System.getProperty("method", "setTheme"),
      System.getProperty("options", "{}")
    );
    final var deadline = System.currentTimeMillis() + 10_000;
    while (page.replies(callbackId).isEmpty() && System.currentTimeMillis() < deadline) {
      page.idle();
      final var permissions = page.pendingPermissions();
      if (permissions != null) page.answerPermissions(permissions.requestedPermissions);
      if (page.pendingConsent() != null) page.answerConsent(true);
      final var sheet = page.openStarted(PaymentSheetActivity.class);
      if (sheet != null) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        page.close(sheet);
      }
    }
    for (final var script : WebLayer.RecordingWebView.evaluated) {
      System.out.println(script);
    }
  }
}
