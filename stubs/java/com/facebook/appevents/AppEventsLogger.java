/* Stand-in for the Facebook SDK's event logger (the SDK does not start here): purchases are logged under the tag "FacebookEvents". */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logPurchase(BigDecimal amount, Currency currency, Bundle parameters) {
        Log.i("FacebookEvents", "logPurchase " + amount + " " + currency.getCurrencyCode() + " " + parameters.getString("fb_content_id"));
    }
}
