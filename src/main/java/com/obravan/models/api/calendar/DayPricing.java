/*
 * Describes one calendar day as parsed by Gson: its status string, 1-based day number, currency
 * and prices. It answers availability and formatted-price queries for CalendarData, and each query
 * applies only when the asked day equals this entry's dayCount.
 */
package com.obravan.models.api.calendar;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.obravan.main.R;
import com.obravan.utility.Utility;

import java.util.Locale;

class DayPricing {
    @SerializedName(value = "s")
    String availabilityStatus;

    @SerializedName(value = "day")
    int dayCount;


    @SerializedName(value = "curr")
    String currency;

    @SerializedName(value = "rp")
    int regularPrice;

    @SerializedName(value = "dp")
    int discountPrice;

    @SerializedName(value = "dt")
    String discountType;

    @SerializedName(value = "dper")
    int discountPricing;



    /**
     * True when the status is missing or empty, or when day is not this entry's dayCount.
     * Otherwise it needs an exact, case-sensitive match with the available key.
     */
    public boolean isAvailable(Context context, int day) {
        boolean result = true;

        if (this.availabilityStatus != null && !this.availabilityStatus.isEmpty()) {

            if (day == this.dayCount)
                result = this.availabilityStatus.equals(context.getString(R.string.key_day_available));
        }

        return result;
    }

    /**
     * Null unless the day matches, a currency is set and the regular price is positive; otherwise
     * returns the currency, a space, then the formatted number.
     */
    public String priceOnDay(int day) {
        String priceOnDay = null;

        if (this.dayCount == day && this.currency != null && this.regularPrice > 0)
            priceOnDay = String.format(Locale.getDefault(), "%s %s", this.currency, Utility.getNumberFormatted(this.regularPrice));

        return priceOnDay;
    }
}
