// Stand-in for Stripe's Android SDK (billing service): it opens PaymentSheetActivity for a result
// from the host activity and hands that result to the callback. It answers unpaid: only a sheet
// closed with Activity.RESULT_OK gives Completed, and nothing here sets that. See README.md.
package com.stripe.android.paymentsheet;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.stripe.android.PaymentConfiguration;

/**
 * Packs the publishable key, intent kind, client secret and configuration as extras, then opens
 * them through a launcher registered on the host activity. Stripe's SDK loads the intent from
 * Stripe with the client secret, but this stub sends the values only to an empty screen.
 */
public class PaymentSheet {
  private final ComponentActivity activity;
  private final ActivityResultLauncher<Intent> launcher;

  public interface ResultCallback {
    void onResult(PaymentSheetResult result);
  }

  public PaymentSheet(ComponentActivity activity, ResultCallback callback) {
    this.activity = activity;
    // Any result code other than RESULT_OK becomes Canceled, so this stub never gives the Failed
    // result that Stripe's SDK reports on an error.
    this.launcher = activity.registerForActivityResult(
      new ActivityResultContracts.StartActivityForResult(),
      result -> callback.onResult(
        result.getResultCode() == Activity.RESULT_OK
          ? new PaymentSheetResult.Completed()
          : new PaymentSheetResult.Canceled()
      )
    );
  }

  public void presentWithPaymentIntent(String clientSecret, Configuration configuration) {
    present("payment", clientSecret, configuration);
  }

  public void presentWithSetupIntent(String clientSecret, Configuration configuration) {
    present("setup", clientSecret, configuration);
  }

  private void present(String kind, String clientSecret, Configuration configuration) {
    final var intent = new Intent(activity, PaymentSheetActivity.class)
      .putExtra("publishableKey", PaymentConfiguration.getPublishableKey())
      .putExtra("kind", kind)
      .putExtra("clientSecret", clientSecret)
      .putExtra("merchantDisplayName", configuration.merchantDisplayName)
      .putExtra("allowsDelayedPaymentMethods", configuration.allowsDelayedPaymentMethods);
    if (configuration.googlePay != null) {
      intent
        .putExtra("googlePayEnvironment", configuration.googlePay.environment.name())
        .putExtra("countryCode", configuration.googlePay.countryCode)
        .putExtra("currencyCode", configuration.googlePay.currencyCode);
    }
    launcher.launch(intent);
  }

  public static final class Configuration {
    final String merchantDisplayName;
    final GooglePayConfiguration googlePay;
    final boolean allowsDelayedPaymentMethods;

    private Configuration(Builder builder) {
      merchantDisplayName = builder.merchantDisplayName;
      googlePay = builder.googlePay;
      allowsDelayedPaymentMethods = builder.allowsDelayedPaymentMethods;
    }

    public static final class Builder {
      private final String merchantDisplayName;
      private GooglePayConfiguration googlePay;
      private boolean allowsDelayedPaymentMethods;

      public Builder(String merchantDisplayName) {
        this.merchantDisplayName = merchantDisplayName;
      }

      public Builder googlePay(GooglePayConfiguration googlePay) {
        this.googlePay = googlePay;
        return this;
      }

      public Builder allowsDelayedPaymentMethods(boolean allowsDelayedPaymentMethods) {
        this.allowsDelayedPaymentMethods = allowsDelayedPaymentMethods;
        return this;
      }

      public Configuration build() {
        return new Configuration(this);
      }
    }
  }

  public static final class GooglePayConfiguration {
    public enum Environment { Test, Production }

    final Environment environment;
    final String countryCode;
    final String currencyCode;

    public GooglePayConfiguration(Environment environment, String countryCode, String currencyCode) {
      this.environment = environment;
      this.countryCode = countryCode;
      this.currencyCode = currencyCode;
    }
  }
}
