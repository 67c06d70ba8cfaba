/*
 * Inflates an address section into this LinearLayout and shows the listing's address in its single
 * text view whenever setContent is called.
 */
package com.obravan.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obravan.main.R;
import com.obravan.models.api.ListingData;

public class AddressView extends LinearLayout {

    private TextView addressView;

    /**
     * Stored by every constructor; the shown methods do not read it.
     */
    private Context context;

    public AddressView(Context context) {
        super(context);
        this.context = context;
        setupView(context, null);
    }

    public AddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setupView(context, attrs);
    }

    public AddressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setupView(context, attrs);
    }

    /**
     * attrs is not read. The inflated children are attached to this view, so the lookup below
     * searches them.
     */
    private void setupView(Context context, AttributeSet attrs) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.section_address, this, true);

        addressView = (TextView) findViewById(R.id.address);
    }

    /**
     * If listingData or its address is null, the previous text stays. An empty address string is
     * still set and blanks the view.
     */
    public void setContent(final ListingData listingData) {
        if (addressView != null) {
            if (listingData != null && listingData.address != null) {
                addressView.setText(listingData.address);
            }
        }
    }
}
