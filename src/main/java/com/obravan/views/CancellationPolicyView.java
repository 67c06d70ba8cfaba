/*
 * Shows a listing's cancellation policy in two lines: the policy type, in bold and blue, then the
 * policy title. The text is built from a small HTML string, then coloured with a span. An optional
 * click listener is attached to the show-more button. setContent can be called again to replace
 * the text.
 */
package com.obravan.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obravan.main.R;
import com.obravan.models.api.ListingData;

import java.util.Locale;

public class CancellationPolicyView extends LinearLayout {

        private TextView contentView;
        private TextView showMoreButton;

        /**
         * Needed to resolve the colour resource when the span is built.
         */
        private Context context;

        public CancellationPolicyView(Context context) {
            super(context);
            this.context = context;
            setupView(context, null);
        }

        public CancellationPolicyView(Context context, AttributeSet attrs) {
            super(context, attrs);
            this.context = context;
            setupView(context, attrs);
        }

        public CancellationPolicyView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            this.context = context;
            setupView(context, attrs);
        }

        private void setupView(Context context, AttributeSet attrs) {
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            li.inflate(R.layout.section_cancellation_policy, this, true);

            contentView = (TextView) findViewById(R.id.contentView);
            showMoreButton = (TextView) findViewById(R.id.show_more_button);
        }

        /**
         * The policy getters are called only when cancellationPolicy is non-null. Otherwise the
         * text view is left as it was.
         */
        public void setContent(final ListingData listingData, View.OnClickListener showMoreOnClickListener) {
            if (contentView != null) {
                if (listingData != null && listingData.cancellationPolicy != null) {
                    String policyType = listingData.getCancellationPolicyType();

                    // Html.fromHtml turns <b> into a bold span and <br> into a line break, so the
                    // rendered text begins with the type's characters. For example, type "Strict"
                    // gives "Strict", a newline, then the title.
                    Spannable policyContent = new SpannableString(Html.fromHtml(String.format(Locale.getDefault(), "<b>%s</b><br>%s", policyType, listingData.getCancellationPolicyTitle())));
                    // The colour covers characters 0 up to the type's length; for "Strict" that is
                    // 0 to 6. With a null type the span is empty, so nothing turns blue.
                    // INCLUSIVE_EXCLUSIVE means text inserted at the start would take the colour,
                    // but text inserted at the end would not.
                    policyContent.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.blue)), 0, policyType != null ? policyType.length() : 0, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                    contentView.setText(policyContent);
                }
            }

            // A null listener is skipped, so any listener already on the button stays attached.
            if (showMoreButton != null) {
                if (showMoreOnClickListener != null) {
                    showMoreButton.setOnClickListener(showMoreOnClickListener);
                }
            }
        }

}
