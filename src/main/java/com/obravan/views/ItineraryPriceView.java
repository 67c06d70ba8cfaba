/*
 * Shows a stay's price breakdown from a Pricing object. Construction inflates one layout, caches
 * its TextViews and strikes through the three "was" price fields once. Then each update call
 * chooses one of two blocks: a single special-offer subtotal, or nightly rate times nights plus
 * guest and cleaning fees. Service fee and total rows are filled in both cases. Every amount is
 * shown as the currency followed by Utility.getNumberFormatted's text.
 */
package com.obravan.views;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obravan.main.R;
import com.obravan.models.api.Pricing;
import com.obravan.utility.Utility;

import java.util.Locale;

public class ItineraryPriceView extends RelativeLayout {

    private Context context;
    //Special Offer Views
    private View specialOfferView;
    private TextView labelSpecialOffer;
    private TextView specialOfferDisplayPrice;
    private TextView specialOfferStrikeOffDisplayPrice;

    //NightlyPriceView
    private View nightlyPriceView;
    private TextView strikeOffPriceOfStay;
    private TextView actualOffPriceOfStay;
    private TextView totalPriceOfStay;
    private TextView labelAdditionalGuestFee;
    private TextView additionalGuestFee;
    private TextView labelCleaningFee;
    private TextView cleaningFee;
    private TextView labelPromoCode;
    private TextView promoCode;

    //Common Fees View
    private TextView labelServiceFee;
    private TextView serviceFee;

    //Total Fees Views
    private TextView labelTotalFees;
    private TextView totalStrikeOffFees;
    private TextView totalFees;

    public ItineraryPriceView(Context context) {
        super(context);
        this.context = context;
        updateAttrs(context, null);
    }

    public ItineraryPriceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        updateAttrs(context, attrs);
    }

    public ItineraryPriceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        updateAttrs(context, attrs);
    }

    /**
     * The layout must contain every id looked up here; the three strike-price views are
     * dereferenced at once, so a missing one throws during construction.
     */
    private void updateAttrs(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.itinerary_details_layout, this, true);

        //Special offer Layout View Init
        specialOfferView = findViewById(R.id.special_offer_price_layout);
        labelSpecialOffer = (TextView) findViewById(R.id.label_special_price);
        specialOfferDisplayPrice = (TextView) findViewById(R.id.actual_subtotal_display_price);
        specialOfferStrikeOffDisplayPrice = (TextView) findViewById(R.id.strike_off_subtotal_display_price);
        // The strike-through flag is OR-ed into the existing paint flags, keeping the other flags,
        // and stays set for the view's lifetime, so update only sets text and visibility.
        specialOfferStrikeOffDisplayPrice.setPaintFlags(specialOfferStrikeOffDisplayPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        //Nightly offer Layout View Init
        nightlyPriceView = findViewById(R.id.nightly_price_layout);
        strikeOffPriceOfStay = (TextView) findViewById(R.id.strike_off_price_of_stay);
        strikeOffPriceOfStay.setPaintFlags(strikeOffPriceOfStay.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        actualOffPriceOfStay = (TextView) findViewById(R.id.actual_price_of_stay);
        totalPriceOfStay = (TextView) findViewById(R.id.total_price_of_stay);
        labelAdditionalGuestFee = (TextView) findViewById(R.id.label_additional_guest_fees);
        additionalGuestFee = (TextView) findViewById(R.id.additional_guest_fees);
        labelCleaningFee = (TextView) findViewById(R.id.label_cleaning_fees);
        cleaningFee = (TextView) findViewById(R.id.cleaning_fees);
        labelPromoCode = (TextView) findViewById(R.id.label_promo_code_discount);
        promoCode = (TextView) findViewById(R.id.promo_code_discount);

        //Common Fees Layout View Init
        labelServiceFee = (TextView) findViewById(R.id.label_service_fees);
        serviceFee = (TextView) findViewById(R.id.service_fees);

        //Total Fees Layout View Init
        labelTotalFees = (TextView) findViewById(R.id.label_total_fees);
        totalStrikeOffFees = (TextView) findViewById(R.id.strike_off_total_fee);
        totalStrikeOffFees.setPaintFlags(totalStrikeOffFees.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        totalFees = (TextView) findViewById(R.id.total_fees);
    }

    /**
     * GONE rather than INVISIBLE, so hidden rows take no space and the rows around them close up.
     */
    private void makeVisible(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Call only after construction. Every visible field is rewritten on each call, so a view can
     * be reused for new pricing.
     */
    public void update(Pricing pricing, boolean isServiceFeeWrapped) {
        // Exactly one block is visible. Rows inside the hidden block are not updated and may keep
        // values from an earlier call.
        makeVisible(specialOfferView, pricing.isSpecialPrice);
        makeVisible(nightlyPriceView, !pricing.isSpecialPrice);

        if (pricing.isSpecialPrice) {
            labelSpecialOffer.setText(context.getString(R.string.SPECIAL_PRICE));
            specialOfferDisplayPrice.setText(String.format(Locale.getDefault(), "%s %s", pricing.currency, Utility.getNumberFormatted(pricing.subTotalDisplayPrice)));

            // The old subtotal is shown only when positive; a zero or negative strike price hides
            // it.
            makeVisible(specialOfferStrikeOffDisplayPrice, pricing.subtotalStrikePrice > 0);
            if (pricing.subtotalStrikePrice > 0) {
                specialOfferStrikeOffDisplayPrice.setText(String.format(Locale.getDefault(), "%s %s", pricing.currency, Utility.getNumberFormatted(pricing.subtotalStrikePrice)));
            }
        } else {
            // Uses the discounted nightly rate when positive, otherwise the regular rate. The
            // plural resource picks its form from nights and also substitutes nights as the count,
            // giving for example "USD 120 x 3 nights".
            String totalNights = String.format(Locale.getDefault(), "%s %s x %s", pricing.currency, Utility.getNumberFormatted((pricing.discountedNightlyPrice > 0) ? pricing.discountedNightlyPrice : pricing.regularNightlyPrice), getResources().getQuantityString(R.plurals.PLURALS_NIGHT, pricing.nights, pricing.nights));

            actualOffPriceOfStay.setText(totalNights);

            // The struck-out regular rate appears only when a discount exists and is really lower.
            // For example, regular 150 and discounted 120 show 150 struck and 120 as the rate. If
            // the discount is 0, or the regular rate is 150 and the discount 160, nothing is
            // struck.
            if (pricing.discountedNightlyPrice > 0 && pricing.regularNightlyPrice > pricing.discountedNightlyPrice) {
                makeVisible(strikeOffPriceOfStay, true);
                strikeOffPriceOfStay.setText(String.format(Locale.getDefault(), "%s %s", pricing.currency, Utility.getNumberFormatted(pricing.regularNightlyPrice)));
            } else {
                makeVisible(strikeOffPriceOfStay, false);
            }

            totalPriceOfStay.setText(String.format(Locale.getDefault(), "%s %s", pricing.currency, Utility.getNumberFormatted(pricing.totalNightlyPrice)));

            //For Additional guest Fee
            makeVisible(additionalGuestFee, pricing.additionalGuestsFee > 0);
            makeVisible(labelAdditionalGuestFee, pricing.additionalGuestsFee > 0);
            if (pricing.additionalGuestsFee > 0) {
                labelAdditionalGuestFee.setText(context.getString(R.string.ADDITIONAL_GUEST_FEES_AMN));
                additionalGuestFee.setText(String.format(Locale.getDefault(), "%s %s", pricing.currency, Utility.getNumberFormatted(pricing.additionalGuestsFee)));
            }

            //For Cleaning Fees
            makeVisible(cleaningFee, pricing.cleaningFee > 0);
            makeVisible(labelCleaningFee, pricing.cleaningFee > 0);
            if (pricing.cleaningFee > 0) {
                labelCleaningFee.setText(context.getString(R.string.CLEANING_FEE_AMN));
                cleaningFee.setText(String.format(Locale.getDefault(), "%s %s", pricing.currency, Utility.getNumberFormatted(pricing.cleaningFee)));
            }

            //For Promo Code
            makeVisible(promoCode, false);
            makeVisible(labelPromoCode, false);
        }

        //For Service Fee
        if (pricing.serviceFee > 0) {
            serviceFee.setVisibility(VISIBLE);
            labelServiceFee.setVisibility(VISIBLE);
            labelServiceFee.setText(context.getString(R.string.SERVICE_FEE));

            // isServiceFeeWrapped only chooses the format; true gives "(USD 25)", false gives "USD
            // 25".
            serviceFee.setText(String.format(Locale.getDefault(), isServiceFeeWrapped ? "(%s %s)" : "%s %s", pricing.currency, Utility.getNumberFormatted(pricing.serviceFee)));
        } else {
            serviceFee.setVisibility(GONE);
            labelServiceFee.setVisibility(GONE);
        }
        labelTotalFees.setText(context.getString(R.string.TOTAL_TEXT));
        totalFees.setText(String.format(Locale.getDefault(), "%s %s", pricing.currency, Utility.getNumberFormatted(pricing.totalDisplayPrice)));
        // The struck total needs both the isDiscounted flag and a positive totalStrikePrice.
        // Either one alone hides it.
        if (pricing.isDiscounted && pricing.totalStrikePrice > 0) {
            totalStrikeOffFees.setVisibility(VISIBLE);
            totalStrikeOffFees.setText(String.format(Locale.getDefault(), "%s %s", pricing.currency, Utility.getNumberFormatted(pricing.totalStrikePrice)));
        } else {
            totalStrikeOffFees.setVisibility(GONE);
        }
    }
}
