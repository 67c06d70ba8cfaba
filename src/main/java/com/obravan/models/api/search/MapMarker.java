/*
 * Draws a price bubble for one search listing into a bitmap and places it on a Google map as a
 * marker. The marker state picks the text colour, the text size, the bubble images and the
 * stacking order. addToMap formats the listing's nightly price, renders it with GetBitmapMarker,
 * and adds the marker only once per instance. The position is parsed from the listing's coordinate
 * strings on first use and then cached. getWidth reports the pixel width of the last bitmap drawn.
 */
package com.obravan.models.api.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obravan.main.MainApplication;
import com.obravan.main.R;
import com.obravan.models.api.Pricing;
import com.obravan.models.api.SearchListing;
import com.obravan.utility.Utility;

import java.util.Locale;

public class MapMarker {
    /**
     * SELECTED gets the highlighted bubble, larger white text and the top layer; VIEWED uses
     * light-grey text and sits below DEFAULT, which uses black text.
     */
    public enum MarkerState {
        SELECTED, VIEWED, DEFAULT
    }

    /**
     * Leaves listing null, so setListing must be called before addToMap or getPosition, which both
     * read it.
     */
    public MapMarker() {

    }

    public MapMarker(SearchListing listing, MarkerState markerState) {
        this.listing = listing;
        this.markerState = markerState;
    }

    /**
     * Pixel width of the bitmap that GetBitmapMarker built last; it stays 0 until addToMap has
     * drawn one.
     */
    private int mWidth = 0;
    public MarkerState markerState = MarkerState.DEFAULT;

    public boolean isImageLoaded = false;

    private SearchListing listing;

    /**
     * Set once by addToMap; while it is non-null, later addToMap calls return without drawing.
     */
    private Marker marker;
    private MarkerOptions options;
    private LatLng position;

    private int getTextColor(MarkerState state) {
        if (state == MarkerState.SELECTED) {
            return Color.WHITE;
        } else if (state == MarkerState.VIEWED) {
            return Color.LTGRAY;
        }

        return Color.BLACK;
    }

    /**
     * Stacks selected markers above default ones, and viewed markers below both: 3, 2, 1.
     */
    private float getZIndex (MarkerState state) {
        if (state == MarkerState.SELECTED) {
            return 3;
        } else if (state == MarkerState.DEFAULT) {
            return 2;
        }

        return 1;
    }

    /**
     * Only SELECTED gets the highlighted nine-patch pair; VIEWED and DEFAULT share the normal
     * pair.
     */
    private int getBGImageLeft(MarkerState state) {
        int imgId;

        if (state == MarkerState.SELECTED) {
            imgId = R.drawable.map_bubble_pin_selected_left;
        } else {
            imgId = R.drawable.map_bubble_pin_left;
        }

        return imgId;
    }

    private int getBGImageRight(MarkerState state) {
        int imgId;

        if (state == MarkerState.SELECTED) {
            imgId = R.drawable.map_bubble_pin_selected_right;
        } else {
            imgId = R.drawable.map_bubble_pin_right;
        }

        return imgId;
    }

    /**
     * Sizes in pixels for Paint.setTextSize: 42 when selected, 36 otherwise.
     */
    private int getTextSize(MarkerState state) {
        int textSize;

        if (state == MarkerState.SELECTED) {
            textSize = 14*3;
        } else {
            textSize = 12*3;
        }

        return textSize;
    }

    /**
     * Passes -1 as the placeholder, which means none; addToMap sends the star image through
     * starImageResourceID.
     */
    private Bitmap GetBitmapMarker (Context context, String title, int starImageResourceID, MarkerState state) {
        return GetBitmapMarker(context, title, -1, starImageResourceID, state);
    }

    /**
     * Sizes the bubble to fit the measured title plus an optional left image and an optional right
     * star. It then paints the two background halves, the images and the text, in that order, onto
     * a transparent bitmap. Margins come from dimension resources and grow slightly in the
     * selected state. The final width is stored in mWidth.
     */
    private Bitmap GetBitmapMarker(Context context, String title, int resIdPlaceholder, int starImageResourceID, MarkerState state) {

        int textColor = getTextColor(state);
        int bgImageLeft = getBGImageLeft(state);
        int bgImageRight = getBGImageRight(state);

        final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        final Rect textBounds = new Rect();

        textPaint.setTextSize(getTextSize(state));

        // Gets the title's tight pixel bounds at the state's text size; the width and height of
        // these bounds set the bubble size and the text position.
        textPaint.getTextBounds(title, 0, title.length(), textBounds);

        int verticalMarginPlaceholder =  (int) context.getResources().getDimension(R.dimen.margin_8);
        int horizontalMarginPlaceholder = (int) context.getResources().getDimension(state == MarkerState.SELECTED ? R.dimen.margin_12 : R.dimen.margin_10);
        int marginBetweenTextAndPlaceholder = (int) context.getResources().getDimension(state == MarkerState.SELECTED ? R.dimen.margin_6 : R.dimen.margin_4);

        int verticalMarginWatchlist =  (int) context.getResources().getDimension(R.dimen.margin_6);
        int marginBetweenTextAndWatchlist = (int) context.getResources().getDimension(state == MarkerState.SELECTED ? R.dimen.margin_6 : R.dimen.margin_4);
        int horizontalMarginWatchList = (int) context.getResources().getDimension(state == MarkerState.SELECTED ? R.dimen.margin_10 : R.dimen.margin_8);

        int horizontalMargin = (int) context.getResources().getDimension(R.dimen.margin_10);
        int textYBaseline = (int) context.getResources().getDimension(R.dimen.margin_4);
        int marginBoundingBox = (int) context.getResources().getDimension(R.dimen.margin_10);

        int textHeight = textBounds.bottom - textBounds.top;

        NinePatchDrawable bgLeft = (NinePatchDrawable) context.getResources().getDrawable(bgImageLeft);
        NinePatchDrawable bgRight = (NinePatchDrawable) context.getResources().getDrawable(bgImageRight);

        // The left nine-patch's intrinsic height sets the bubble height, then the right one's;
        // only when neither exists is it built from margins and the text height.
        int height;
        if(bgLeft != null) {
            height = bgLeft.getIntrinsicHeight();
        } else if (bgRight != null) {
            height = bgRight.getIntrinsicHeight();
        } else {
            height = marginBoundingBox + (horizontalMargin * 2) + textHeight;        }

        // The width adds either an image with its margins or horizontalMargin on each side, e.g.
        // 60 px of text, no placeholder (+20 margin) and a 30 px star with 12 and 20 px margins
        // gives 60+20+30+12+20 = 142.
        int width = textBounds.right - textBounds.left;

        Bitmap placeholder = null;
        if (resIdPlaceholder > -1) {
            placeholder = BitmapFactory.decodeResource(context.getResources(), resIdPlaceholder);

            width += (placeholder.getWidth() + horizontalMarginPlaceholder + marginBetweenTextAndPlaceholder);
        } else {
            width += horizontalMargin;
        }

        Bitmap watchList = null;
        if(starImageResourceID > -1) {
            watchList = BitmapFactory.decodeResource(context.getResources(), starImageResourceID);

            width += (watchList.getWidth() + marginBetweenTextAndWatchlist + horizontalMarginWatchList);
        } else {
            width += (horizontalMargin);
        }

        textBounds.set(0, 0, width, height );

        // A new ARGB_8888 bitmap starts fully transparent, so only the painted bubble shows on the
        // map.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);

        // The left and right nine-patches each stretch over half the width, which together form
        // one bubble.
        if(bgLeft != null) {
            bgLeft.setBounds(0, 0, width/2, height);
            bgLeft.draw(c);
        }

        if(bgRight != null) {
            bgRight.setBounds(width / 2, 0, width, height);
            bgRight.draw(c);
        }

        // Without a placeholder, the text starts at horizontalMargin; with one, it starts after
        // the image and its margins.
        int textXBaseline = horizontalMargin;

        if (placeholder != null) {
            c.drawBitmap(placeholder, horizontalMarginPlaceholder, (height - placeholder.getHeight() - verticalMarginPlaceholder)/2, textPaint);
            textXBaseline = (horizontalMarginPlaceholder + placeholder.getWidth() + marginBetweenTextAndPlaceholder);
        }

        if (title != null) {
            // Centres the text's height vertically in the bubble, then lifts the baseline by the
            // margin_4 dimension.
            int yPos = (height + textHeight) / 2 - textYBaseline;
            textPaint.setColor(textColor);
            c.drawText(title, textXBaseline, yPos, textPaint);
        }

        if (watchList != null) {
            // Right-aligns the star inside horizontalMarginWatchList; the vertical margin shifts
            // it slightly above centre.
            c.drawBitmap(watchList, width - horizontalMarginWatchList - watchList.getWidth(), (height - watchList.getHeight() - verticalMarginWatchlist)/2, textPaint);
        }

        mWidth = width;
        return bitmap;
    }

    public SearchListing getListing() {
        return listing;
    }

    public void setListing(SearchListing listing) {
        this.listing = listing;
    }

    public Marker getMarker() {
        return marker;
    }

    /**
     * A second call does nothing once a marker exists. A wish-listed listing gets the love-pin
     * image; -1 means no star.
     */
    public void addToMap(GoogleMap googleMap, boolean isWishListed) {
        if(marker != null) return;

        MainApplication context = MainApplication.getInstance();

        String currency;

        int watchListImageId = isWishListed ? R.drawable.ic_love_pin : -1;

        Pricing pricing = listing.pricing;
        if(pricing != null) {
            // With no discount, the regular nightly price is shown; otherwise the discounted one,
            // prefixed by the currency, e.g. a currency of "$" and 120 give "$" plus the formatted
            // 120. With no pricing, the bubble has no text.
            if(pricing.totalDiscount == 0.0f) {
                currency = String.format(Locale.getDefault(), "%s%s",  pricing.currency, Utility.getNumberFormatted(pricing.regularNightlyPrice));
            } else {
                currency = String.format(Locale.getDefault(), "%s%s",  pricing.currency, Utility.getNumberFormatted(pricing.discountedNightlyPrice));
            }
        } else {
            currency = "";
        }

        Bitmap bitmap = GetBitmapMarker(context, currency, watchListImageId, markerState);

        // The z-index comes from the state at add time; changing markerState later does not redraw
        // or restack this marker.
        marker = googleMap.addMarker(new MarkerOptions().position(getPosition()).icon(BitmapDescriptorFactory.fromBitmap(bitmap)).zIndex(getZIndex(markerState)));
    }

    /**
     * Parsed once and cached, so later changes to the listing's coordinates are not seen;
     * Double.parseDouble throws on null or non-numeric strings.
     */
    public LatLng getPosition() {
        if(position == null) {
            position = new LatLng(Double.parseDouble(listing.latitude), Double.parseDouble(listing.longitude));
        }
        return position;
    }

    public int getWidth() { return mWidth; }
}
