/*
 * Drives StripePayments.present and dismiss through the bridge. WebLayer opens the
 * PaymentSheetActivity that MainActivity starts for a result, and closes it to hand the result
 * back. While the sheet is resumed, the plug-in sends rkaStripeSheetActive window events, which
 * are counted here as fake time passes on the main looper. Closing with RESULT_OK resolves the
 * call as completed, and any other result as canceled. A dismiss with the matching checkoutId
 * finishes the sheet, at once or when it next resumes.
 */
package com.selralio.reknewalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.stripe.android.paymentsheet.PaymentSheetActivity;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StripePaymentsTest {
  /**
   * A test key in the sandbox environment, with a payment secret that fits the payment kind. The
   * tests below change one part at a time to break the config.
   */
  private static final String PAYMENT =
    "{\"publishableKey\":\"pk_test_1\",\"clientSecret\":\"pi_1_secret_2\",\"environment\":\"sandbox\","
      + "\"kind\":\"payment\",\"currencyCode\":\"HKD\",\"checkoutId\":\"c1\"}";

  private final WebLayer page = new WebLayer();

  @Test
  public void presentOpensTheSheetTellsThePageAndResolvesCanceled() throws Exception {
    // Sent without waiting, because the call resolves only when the sheet closes.
    final var present = page.send("StripePayments", "present", PAYMENT);
    final var sheet = openSheet();
    assertEquals("payment", sheet.getIntent().getStringExtra("kind"));
    assertEquals("pi_1_secret_2", sheet.getIntent().getStringExtra("clientSecret"));
    assertEquals("pk_test_1", sheet.getIntent().getStringExtra("publishableKey"));
    // The sandbox environment must map to the Test environment for Google Pay.
    assertEquals("Test", sheet.getIntent().getStringExtra("googlePayEnvironment"));
    assertEquals("HKD", sheet.getIntent().getStringExtra("currencyCode"));

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    var ticks = page.windowEvents("rkaStripeSheetActive");
    // In the first 2 s there are two events; only the first has resumed set.
    assertEquals(2, ticks.size());
    assertEquals("c1", ticks.get(0).getString("checkoutId"));
    assertTrue(ticks.get(0).getBoolean("resumed"));
    assertFalse(ticks.get(1).getBoolean("resumed"));

    // Paused, the sheet is not reported; resumed again, it is, and the count starts anew.
    sheet.pause();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    assertEquals(2, page.windowEvents("rkaStripeSheetActive").size());
    sheet.resume();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
    ticks = page.windowEvents("rkaStripeSheetActive");
    // No events while paused for 10 s, then 30 more in the 120 s after resuming, for 32 in all.
    assertEquals(32, ticks.size());
    // The first event after the second resume has resumed set again.
    assertTrue(ticks.get(2).getBoolean("resumed"));

    page.close(sheet);
    // The sheet set no result, so closing gives the default cancelled result.
    assertEquals("canceled", data(present).getString("status"));
  }

  @Test
  public void aSheetThatTheTestSetsPaidResolvesCompleted() throws Exception {
    final var present = page.send("StripePayments", "present", PAYMENT);
    final var sheet = openSheet();
    sheet.get().setResult(Activity.RESULT_OK);
    page.close(sheet);
    assertEquals("completed", data(present).getString("status"));
  }

  @Test
  public void dismissClosesTheOpenSheetAsCompleted() throws Exception {
    final var present = page.send("StripePayments", "present", PAYMENT);
    final var sheet = openSheet();
    // Matching checkoutId: the call reports requested, and the sheet starts finishing. The present
    // call still resolves only on close.
    assertTrue(page.call("StripePayments", "dismiss", "{\"checkoutId\":\"c1\"}").getJSONObject("data").getBoolean("requested"));
    assertTrue(sheet.get().isFinishing());
    page.close(sheet);
    assertEquals("completed", data(present).getString("status"));
  }

  @Test
  public void dismissOfAPausedSheetWaitsForItsResume() throws Exception {
    final var present = page.send("StripePayments", "present", PAYMENT);
    final var sheet = openSheet();
    sheet.pause();
    assertTrue(page.call("StripePayments", "dismiss", "{\"checkoutId\":\"c1\"}").getJSONObject("data").getBoolean("requested"));
    // While the sheet is paused, dismiss is held back rather than finishing it.
    assertFalse(sheet.get().isFinishing());
    sheet.resume();
    // The held dismiss takes effect on resume.
    assertTrue(sheet.get().isFinishing());
    page.close(sheet);
    assertEquals("completed", data(present).getString("status"));
  }

  @Test
  public void dismissWithAnotherOrNoCheckoutIdLeavesTheSheetOpen() throws Exception {
    page.send("StripePayments", "present", PAYMENT);
    final var sheet = openSheet();
    for (final var options : new String[] { "{\"checkoutId\":\"c2\"}", "{}" }) {
      // A different checkoutId, or none at all, leaves the sheet open and reports requested false.
      assertFalse(page.call("StripePayments", "dismiss", options).getJSONObject("data").getBoolean("requested"));
    }
    assertFalse(sheet.get().isFinishing());
  }

  @Test
  public void presentRejectsWrongKeysAndASecondSheet() throws Exception {
    // Each break — a live key, setup kind with a payment secret, or production environment — must
    // reject as PAYMENT_CONFIG.
    assertError("PAYMENT_CONFIG", page.call("StripePayments", "present", PAYMENT.replace("pk_test_", "pk_live_")));
    assertError("PAYMENT_CONFIG", page.call("StripePayments", "present", PAYMENT.replace("\"payment\"", "\"setup\"")));
    assertError("PAYMENT_CONFIG", page.call("StripePayments", "present", PAYMENT.replace("\"sandbox\"", "\"production\"")));
    // No sheet may have been started by the rejected calls.
    assertNull(shadowOf(page.activity).getNextStartedActivityForResult());

    // Setup kind with a setup-intent secret is a valid config and opens a sheet of that kind.
    page.send("StripePayments", "present", PAYMENT.replace("\"payment\"", "\"setup\"").replace("pi_", "seti_"));
    assertEquals("setup", openSheet().getIntent().getStringExtra("kind"));
    // A second present while that sheet is open rejects as PAYMENT_BUSY.
    assertError("PAYMENT_BUSY", page.call("StripePayments", "present", PAYMENT));
  }

  private ActivityController<PaymentSheetActivity> openSheet() {
    // Runs the looper until MainActivity has started the sheet, and fails if it never does.
    return page.await(() -> page.openStarted(PaymentSheetActivity.class));
  }

  private JSONObject data(String callbackId) throws Exception {
    final var reply = page.reply(callbackId);
    assertTrue(reply.toString(), reply.getBoolean("success"));
    // Unlike the photo tests' helper, this one requires a data object.
    return reply.getJSONObject("data");
  }

  private static void assertError(String code, JSONObject reply) throws Exception {
    assertFalse(reply.getBoolean("success"));
    assertEquals(code, reply.getJSONObject("error").getString("code"));
  }
}
