// Stand-in for Stripe's Android SDK, which no registry here serves: a billing service, not rebuilt.
// It holds only what StripePaymentsPlugin calls. See README.md.
package com.stripe.android;

import android.content.Context;

public final class PaymentConfiguration {
  private static String publishableKey;

  private PaymentConfiguration() {}

  public static void init(Context context, String publishableKey) {
    PaymentConfiguration.publishableKey = publishableKey;
  }

  public static String getPublishableKey() {
    return publishableKey;
  }
}
