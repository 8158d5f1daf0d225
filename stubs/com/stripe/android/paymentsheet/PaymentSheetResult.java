// Stand-in for Stripe's Android SDK (billing service): the sheet's outcome. See README.md.
package com.stripe.android.paymentsheet;

public abstract class PaymentSheetResult {
  private PaymentSheetResult() {}

  public static final class Completed extends PaymentSheetResult {}

  public static final class Canceled extends PaymentSheetResult {}
}
