/*
 * Lets the web layer open a payment sheet and learn how it ended. The present method checks the
 * keys, saves the call and opens the sheet, and only one sheet can be open at a time. onResult
 * settles that saved call. The dismiss method lets the web layer close the open sheet by matching
 * its checkoutId. An app-wide lifecycle listener finds the sheet's activity in this task, tracks
 * whether it is resumed and starts or stops periodic "still open" events. present and dismiss
 * switch to the UI thread, where the lifecycle callbacks and the handler also run, so the shared
 * fields are used from one thread.
 */
package com.selralio.reknewalbum;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.paymentsheet.PaymentSheet;
import com.stripe.android.paymentsheet.PaymentSheetResult;

import java.lang.ref.WeakReference;

@CapacitorPlugin(name = "StripePayments")
public class StripePaymentsPlugin extends Plugin {
  /**
   * Created once in load, with onResult as its result callback.
   */
  private PaymentSheet paymentSheet;
  /**
   * Non-null while a sheet is open. This makes present reject further calls with PAYMENT_BUSY.
   */
  private PluginCall pendingCall;
  /**
   * Set by a matching dismiss. It makes finishVerifiedSheet close the sheet and makes onResult
   * report "completed" whatever the sheet result was.
   */
  private boolean verifiedDismissal;
  private boolean sheetResumed;
  /**
   * Starts empty, so get() returns null until the sheet activity is seen.
   */
  private WeakReference<Activity> sheetActivity = new WeakReference<>(null);

  private final Handler confirmationHandler = new Handler(Looper.getMainLooper());
  /**
   * Reset to 0 on each resume. The first tick after a resume sends resumed=true and later ticks
   * send false. The cap of 30 at 2 s each gives about a minute of events per resume.
   */
  private int confirmationTicks;
  // Tells the web layer every 2 s, at most 30 times, that the resumed sheet is still open.
  private final Runnable confirmationTick = new Runnable() {
    @Override
    public void run() {
      // Ends the chain without rescheduling once the call has settled, the sheet has paused, a
      // dismissal was requested or the cap was reached.
      if (pendingCall == null || !sheetResumed || verifiedDismissal || confirmationTicks >= 30) {
        return;
      }
      getBridge().triggerWindowJSEvent(
        "rkaStripeSheetActive",
        new JSObject()
          .put("checkoutId", pendingCall.getString("checkoutId"))
          .put("resumed", confirmationTicks == 0)
          .toString()
      );
      confirmationTicks++;
      confirmationHandler.postDelayed(this, 2_000);
    }
  };

  private final Application.ActivityLifecycleCallbacks sheetLifecycle =
    new Application.ActivityLifecycleCallbacks() {
      @Override
      public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Records an activity only while a payment is pending, only if it is in this app's task,
        // and only if its class name is the sheet's.
        if (
          pendingCall != null
            && activity.getTaskId() == getActivity().getTaskId()
            && activity.getClass().getName().equals("com.stripe.android.paymentsheet.PaymentSheetActivity")
        ) {
          sheetActivity = new WeakReference<>(activity);
        }
      }

      @Override public void onActivityResumed(Activity activity) {
        if (activity == sheetActivity.get()) {
          sheetResumed = true;
          confirmationTicks = 0;
          // Removing any queued tick before posting keeps at most one tick chain running across
          // repeated resumes.
          confirmationHandler.removeCallbacks(confirmationTick);
          Log.i("RkaStripe", "sheet resumed checkout=" + (pendingCall == null
            ? "none"
            : pendingCall.getString("checkoutId")));
          // A dismissal requested while the sheet was paused could not close it, so it is carried
          // out here once the sheet is back in front.
          finishVerifiedSheet();
          confirmationHandler.post(confirmationTick);
        }
      }

      @Override public void onActivityPaused(Activity activity) {
        if (activity == sheetActivity.get()) {
          sheetResumed = false;
          confirmationHandler.removeCallbacks(confirmationTick);
        }
      }

      @Override public void onActivityDestroyed(Activity activity) {
        if (activity == sheetActivity.get()) {
          sheetActivity.clear();
          sheetResumed = false;
          confirmationHandler.removeCallbacks(confirmationTick);
        }
      }
      @Override public void onActivityStarted(Activity activity) {}
      @Override public void onActivityStopped(Activity activity) {}
      @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    };

  @Override
  public void load() {
    // The sheet is bound to the activity present later opens it from, and the listener stays
    // registered until handleOnDestroy.
    paymentSheet = new PaymentSheet(getActivity(), this::onResult);
    getActivity().getApplication().registerActivityLifecycleCallbacks(sheetLifecycle);
    Log.i("RkaStripe", "loaded revision=sheet-resume-v2");
  }

  @PluginMethod
  public void present(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      if (pendingCall != null) {
        call.reject("A payment is already open", "PAYMENT_BUSY");
        return;
      }

      // The "" defaults make missing values fail the prefix check below instead of throwing.
      final var publishableKey = call.getString("publishableKey", "");
      final var clientSecret = call.getString("clientSecret", "");
      final var isSandbox = "sandbox".equals(call.getString("environment"));
      final var isSetupIntent = "setup".equals(call.getString("kind"));
      // Example: environment "sandbox" with kind "setup" needs a key starting pk_test_ and a
      // secret starting seti_. Any other environment needs pk_live_, and any other kind needs pi_.
      final var keyPrefix = isSandbox ? "pk_test_" : "pk_live_";
      final var secretPrefix = isSetupIntent ? "seti_" : "pi_";
      if (!publishableKey.startsWith(keyPrefix) || !clientSecret.startsWith(secretPrefix)) {
        call.reject("Invalid payment configuration", "PAYMENT_CONFIG");
        return;
      }

      try {
        PaymentConfiguration.init(getContext(), publishableKey);
        final var googlePay = new PaymentSheet.GooglePayConfiguration(
          isSandbox
            ? PaymentSheet.GooglePayConfiguration.Environment.Test
            : PaymentSheet.GooglePayConfiguration.Environment.Production,
          "HK",
          call.getString("currencyCode", "USD")
        );
        final var configuration = new PaymentSheet.Configuration.Builder("ReKnew Album")
          .googlePay(googlePay)
          .allowsDelayedPaymentMethods(false)
          .build();
        // Set before presenting so the lifecycle listener accepts the sheet activity while it is
        // being created.
        pendingCall = call;
        verifiedDismissal = false;
        Log.i("RkaStripe", "present checkout=" + call.getString("checkoutId"));
        // Saving keeps the call alive after this method returns, until onResult or the catch block
        // releases it.
        getBridge().saveCall(call);
        if (isSetupIntent) {
          paymentSheet.presentWithSetupIntent(clientSecret, configuration);
        } else {
          paymentSheet.presentWithPaymentIntent(clientSecret, configuration);
        }
      } catch (Exception e) {
        // Clearing the pending call here keeps a failed open from leaving the plugin busy.
        pendingCall = null;
        getBridge().releaseCall(call);
        call.reject("Unable to open payment sheet", "PAYMENT_FAILED");
      }
    });
  }

  @PluginMethod
  public void dismiss(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      final var checkoutId = call.getString("checkoutId", "");
      // With no open sheet, or an empty or non-matching checkoutId, this resolves requested=false
      // and changes no state.
      if (
        pendingCall == null
          || checkoutId.isEmpty()
          || !checkoutId.equals(pendingCall.getString("checkoutId"))
      ) {
        call.resolve(new JSObject().put("requested", false));
        return;
      }

      verifiedDismissal = true;
      Log.i("RkaStripe", "verified dismissal requested checkout=" + checkoutId);
      // Closes the sheet now if it is resumed. Otherwise the next resume closes it.
      finishVerifiedSheet();
      call.resolve(new JSObject().put("requested", true));
    });
  }

  private void finishVerifiedSheet() {
    final var activity = sheetActivity.get();
    if (!verifiedDismissal || pendingCall == null || !sheetResumed || activity == null || activity.isFinishing()) {
      return;
    }
    Log.i("RkaStripe", "closing verified sheet checkout=" + pendingCall.getString("checkoutId"));
    // Whatever result then reaches onResult is reported as completed, because verifiedDismissal is
    // set.
    activity.setResult(Activity.RESULT_CANCELED);
    activity.finish();
  }

  private void onResult(PaymentSheetResult result) {
    // Taking and clearing the call first means a later result with no pending call returns early
    // at the null check.
    final var call = pendingCall;
    pendingCall = null;
    confirmationHandler.removeCallbacks(confirmationTick);
    if (call == null) return;
    Log.i(
      "RkaStripe",
      "result=" + result.getClass().getSimpleName()
        + " verified=" + verifiedDismissal
        + " checkout=" + call.getString("checkoutId")
    );
    // verifiedDismissal takes priority over the result type. Any result other than Completed or
    // Canceled is rejected with PAYMENT_FAILED.
    if (verifiedDismissal || result instanceof PaymentSheetResult.Completed) {
      call.resolve(new JSObject().put("status", "completed"));
    } else if (result instanceof PaymentSheetResult.Canceled) {
      call.resolve(new JSObject().put("status", "canceled"));
    } else {
      call.reject("Payment failed. Please try again.", "PAYMENT_FAILED");
    }
    // Resetting these after settling readies the plugin for the next present.
    verifiedDismissal = false;
    sheetResumed = false;
    sheetActivity.clear();
    getBridge().releaseCall(call);
  }

  @Override
  protected void handleOnDestroy() {
    // Unregisters the app-wide listener so it does not outlive the plugin, and stops any pending
    // ticks.
    getActivity().getApplication().unregisterActivityLifecycleCallbacks(sheetLifecycle);
    confirmationHandler.removeCallbacks(confirmationTick);
    sheetActivity.clear();
  }
}
