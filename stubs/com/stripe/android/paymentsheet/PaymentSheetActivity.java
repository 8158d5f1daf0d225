// Stand-in for Stripe's Android SDK (billing service): the payment sheet, an empty screen that takes
// no payment. Closed, it leaves Activity.RESULT_CANCELED. See README.md.
package com.stripe.android.paymentsheet;

import android.app.Activity;

public class PaymentSheetActivity extends Activity {}
