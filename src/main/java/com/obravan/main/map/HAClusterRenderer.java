/*
 * Draws map markers for a clustering map. Groups of items become round count badges, and single
 * items become price-bubble pins drawn onto bitmaps. Groups are drawn as clusters only while
 * shouldClusterZoom is true (zoom below kClusterZoom, set through setCurrentZoom) and the group
 * holds more than kClusterThreshold items. Badge backgrounds and text views are cached per
 * ClusterTier. Non-selected pins are cached in four maps keyed by price text and split by
 * viewed/default state and favourite flag, while selected pins are drawn fresh on each call.
 * setTotalItemCount chooses whether those keys use exact or rounded prices, and clear() drops the
 * pin caches.
 */
package com.obravan.main.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.google.maps.android.ui.SquareTextView;
import com.obravan.main.R;
import com.obravan.models.api.Pricing;
import com.obravan.utility.Utility;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class HAClusterRenderer extends DefaultClusterRenderer<ClusterItem> {
    /**
     * A group must hold strictly more than this many items to be drawn as a cluster, so 5 items
     * render as single pins and 6 as a badge.
     */
    private static int kClusterThreshold = 5;
    /**
     * Clustering is switched off at this zoom and above, so 14.0 draws single pins and 13.9 draws
     * a badge.
     */
    public static float kClusterZoom = 14f;

    /**
     * Each tier pairs a count with a rounding step for the badge label. Only SMALL's count is
     * read, as the limit up to which labels are exact; fromSize uses its own literal thresholds.
     */
    private enum ClusterTier {
        SMALL(10, 5),
        MEDIUM(30, 10),
        LARGE(50, 10),
        XL(100, 25),
        XXL(500, 50);

        private int size = 0;
        private int mod = 0;

        ClusterTier(int size, int mod) {
            this.size = size;
            this.mod = mod;
        }

        /**
         * Returns the constants in declaration order, SMALL through XXL.
         */
        public static ClusterTier[] getAll() {
            return ClusterTier.class.getEnumConstants();
        }

        /**
         * The thresholds are inclusive lower bounds, for example 75 gives LARGE and 500 gives XXL.
         * They repeat the size fields of LARGE through XXL, so change both together.
         */
        public static ClusterTier fromSize(int size) {
            if (size >= 500) {
                return XXL;
            } else if (size >= 100) {
                return XL;
            } else if (size >= 50) {
                return LARGE;
            } else if (size >= 30) {
                return MEDIUM;
            } else {
                return SMALL;
            }
        }

        public int getSize() {
            return size;
        }

        public int getMod() {
            return mod;
        }
    }

    /**
     * Chooses the rounding step for pin prices once the marker count tier is HIGH. Upper bounds
     * are inclusive: 100 gives LOW, 100.5 gives MID, 400 gives MID and 400.5 gives HIGH.
     */
    protected enum PriceTier {
        LOW,
        MID,
        HIGH;

        protected static PriceTier fromFloat(float price) {
            if (price <= 100) {
                return LOW;
            } else if (price <= 400) {
                return MID;
            } else {
                return HIGH;
            }
        }

        protected int interval() {
            switch (this) {
                case LOW:
                    return 1;
                case MID:
                    return 10;
                case HIGH:
                    return 50;
                default:
                    // Every constant has its own case, so this branch is never reached; the
                    // compiler still needs a return here.
                    return 1;
            }
        }
    }

    protected enum MarkerCountTier {
        LOW,
        HIGH;

        /**
         * Up to 200 items, inclusive, pins show exact prices; above that, they are rounded to the
         * PriceTier steps.
         */
        protected static MarkerCountTier fromInt(int count) {
            if (count <= 200) {
                return LOW;
            } else {
                return HIGH;
            }
        }
    }

    private Context context;
    /**
     * One generator is shared by all badges, so onBeforeClusterRendered must set its content view
     * and background before each makeIcon call.
     */
    private final IconGenerator mClusterIconGenerator;
    private MarkerCountTier markerCountTier = MarkerCountTier.LOW;
    /**
     * Filled lazily, so each tier loads its badge drawable only once.
     */
    private HashMap<ClusterTier, Drawable> clusterDrawables = new HashMap<>();
    /**
     * One text view per tier is created on first use and reused for every badge of that tier.
     */
    private HashMap<ClusterTier, SquareTextView> clusterTextViews = new HashMap<>();

    /**
     * Starts true, so clustering is allowed until setCurrentZoom reports a zoom of kClusterZoom or
     * more.
     */
    private boolean shouldClusterZoom = true;

    /**
     * Pin caches keyed by the label text; the map holding the key already encodes state and
     * favourite flag.
     */
    private Map<String, BitmapDescriptor> defaultBMP = new HashMap<String, BitmapDescriptor>();
    private Map<String, BitmapDescriptor> viewedBMP = new HashMap<String, BitmapDescriptor>();
    private Map<String, BitmapDescriptor> defaultFavouriteBMP = new HashMap<String, BitmapDescriptor>();
    private Map<String, BitmapDescriptor> viewedFavouriteBMP = new HashMap<String, BitmapDescriptor>();

    public HAClusterRenderer(Context context, GoogleMap map, ClusterManager<ClusterItem> clusterManager) {
        super(context, map, clusterManager);
        this.context = context;
        mClusterIconGenerator = new IconGenerator(context);
    }

    /**
     * Empties only the four pin caches; the cached badge drawables and text views are kept.
     */
    public void clear() {
        defaultBMP.clear();
        viewedBMP.clear();
        defaultFavouriteBMP.clear();
        viewedFavouriteBMP.clear();
    }

    /**
     * Only pins built after this call use the new key format. Entries already cached stay in
     * place, and since the rounded keys end in "+" the two formats do not collide.
     */
    public void setTotalItemCount(int count) {
        markerCountTier = MarkerCountTier.fromInt(count);
    }

    /**
     * Example: 13.5 enables clustering, while 14 disables it.
     */
    public void setCurrentZoom(float zoom) {
        shouldClusterZoom = zoom < kClusterZoom;
    }


    /**
     * SMALL keeps the default 40 drawable, and each larger tier maps to a larger badge resource.
     */
    private Drawable getClusterIconBackground(ClusterTier tier) {
        Drawable drawable = clusterDrawables.get(tier);
        if (drawable == null) {
            int res = R.drawable.map_cluster_40;
            if (tier == ClusterTier.XXL) {
                res = R.drawable.map_cluster_80;
            } else if (tier == ClusterTier.XL) {
                res = R.drawable.map_cluster_70;
            } else if (tier == ClusterTier.LARGE) {
                res = R.drawable.map_cluster_60;
            } else if (tier == ClusterTier.MEDIUM) {
                res = R.drawable.map_cluster_50;
            }
            drawable = context.getResources().getDrawable(res);
            clusterDrawables.put(tier, drawable);
        }

        return drawable;
    }


    /**
     * Width and height are applied only when the tier's view is first created. Later calls pass
     * the same tier drawable's width, so they match anyway.
     */
    private SquareTextView getClusterIconTextView(ClusterTier tier, int size) {
        SquareTextView textView = clusterTextViews.get(tier);
        if (textView == null) {
            textView = new SquareTextView(context);
            textView.setTextColor(context.getResources().getColor(R.color.white));
            textView.setWidth(size);
            textView.setHeight(size);
            textView.setGravity(Gravity.CENTER);
            textView.setId(R.id.amu_text);

            clusterTextViews.put(tier, textView);
        }

        return textView;
    }

    /**
     * Counts up to 10 are shown exactly. Larger counts are rounded down to the tier's step, with
     * "+" added when something was cut off. Examples: 8 gives "8", 25 (SMALL, step 5) gives "25",
     * 23 gives "20+", and 137 (XL, step 25) gives "125+".
     */
    private String getClusterIconText(int clusterItemsSize) {

        if (clusterItemsSize > ClusterTier.SMALL.getSize()) {
            ClusterTier clusterIconSize = ClusterTier.fromSize(clusterItemsSize);
            int itemSize = clusterItemsSize;
            int mod = clusterIconSize.getMod();
            int rest = itemSize % mod;
            int newSize = itemSize - rest;
            if (newSize == itemSize) {
                return String.valueOf(newSize);
            } else {
                return String.valueOf(newSize) + "+";
            }
        } else {
            return String.valueOf(clusterItemsSize);
        }

    }


    @Override
    protected void onBeforeClusterRendered(Cluster<ClusterItem> cluster, MarkerOptions markerOptions) {
        // The same tier picks both the badge background and the reused text view, keeping size and
        // label in step.
        ClusterTier tier = ClusterTier.fromSize(cluster.getSize());

        Drawable backgroundDrawable = getClusterIconBackground(tier);
        // The background's minimum width becomes the text view's width and height, so the label is
        // centred over the badge.
        int width = backgroundDrawable.getMinimumWidth();

        mClusterIconGenerator.setContentView(getClusterIconTextView(tier, width));

        mClusterIconGenerator.setBackground(backgroundDrawable);

        Bitmap icon = mClusterIconGenerator.makeIcon(String.valueOf(getClusterIconText(cluster.getSize())));

        // A z-index of 0.5 keeps badges beneath single pins, which use 1 to 3.
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon)).zIndex(0.5f);
    }

    @Override
    protected void onBeforeClusterItemRendered(ClusterItem item, MarkerOptions markerOptions) {

        // Every item must be a MapCluster with a listing set; any other ClusterItem makes this
        // cast throw ClassCastException.
        MapCluster cluster = (MapCluster) item;
        float price = 0;
        String currency = "";
        Pricing pricing = cluster.listing.pricing;
        // Without pricing, the pin shows price 0 with an empty currency. With pricing, a
        // totalDiscount of exactly 0 picks the regular nightly price, and any other value picks
        // the discounted one.
        if (pricing != null) {
            currency = pricing.currency;
            if (pricing.totalDiscount == 0) {
                price = pricing.regularNightlyPrice;
            } else {
                price = pricing.discountedNightlyPrice;
            }
        }

        markerOptions.icon(getBitmapDescriptor(price, currency, cluster.isFavourite, cluster.markerState))
                .zIndex(getZIndex(cluster.markerState));

    }

    @Override
    protected int getColor(int clusterSize) {
        // Returns one colour for every cluster size; clusterSize is ignored.
        return ContextCompat.getColor(context, R.color.map_cluster_blue);
    }

    @Override
    protected void onClusterRendered(Cluster<ClusterItem> cluster, Marker marker) {
        super.onClusterRendered(cluster, marker);

    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster<ClusterItem> cluster) {
        // Both checks must pass. At zoom 12, a group of 6 becomes a badge and a group of 5 stays
        // as pins; at zoom 15 nothing clusters.
        return (shouldClusterZoom && cluster.getSize() > kClusterThreshold) ? true : false;
    }

    /**
     * Builds the pin icon for a price. SELECTED pins are built on every call with the exact price,
     * while other states go through a cache. With more than 200 items, MID and HIGH prices are
     * rounded down to their step and suffixed "+", and that key text is also what the pin shows.
     * Examples: 437 becomes 400 plus "+", 250 becomes 250 plus "+", and 80 stays exact.
     */
    protected BitmapDescriptor getBitmapDescriptor(float price, String currency1, boolean isFavourite, MapCluster.ClusterMarkerState state) {
        BitmapDescriptor bitmap;
        Map<String, BitmapDescriptor> list = null;

        // -1 means no right-hand icon, so only favourites draw the ic_love_pin icon.
        int iconRes = isFavourite ? R.drawable.ic_love_pin : -1;
        if (state == MapCluster.ClusterMarkerState.SELECTED) {
            String priceString1 = String.format(Locale.getDefault(), "%s%s", currency1, Utility.getNumberFormatted(price));
            bitmap = BitmapDescriptorFactory.fromBitmap(GetBitmapMarker(
                    context,
                    priceString1,
                    iconRes,
                    state));
        } else {
            // Every state other than SELECTED and DEFAULT, that is VIEWED, uses the viewed caches.
            if (state == MapCluster.ClusterMarkerState.DEFAULT) {
                list = isFavourite ? defaultFavouriteBMP : defaultBMP;
            } else {
                list = isFavourite ? viewedFavouriteBMP : viewedBMP;
            }

            // With many markers, prices above the low tier are rounded down so more icons can be reused
            String priceStrKey = null;
            if (markerCountTier == MarkerCountTier.LOW) {
                priceStrKey = String.format(Locale.getDefault(), "%s%s", currency1, Utility.getNumberFormatted(price));
            } else {
                PriceTier tier = PriceTier.fromFloat(price);
                priceStrKey = PriceTier.LOW == tier ? String.format(Locale.getDefault(), "%s%s", currency1, Utility.getNumberFormatted(price)) : String.format(Locale.getDefault(), "%s%s+", currency1, Utility.getNumberFormatted(price - (price % tier.interval())));
            }

            // On a miss, the bitmap is drawn from the key text and stored, so later pins with the
            // same label, state and favourite flag reuse it.
            bitmap = list.get(priceStrKey);
            if (bitmap == null) {
                bitmap = BitmapDescriptorFactory.fromBitmap(GetBitmapMarker(
                        context,
                        priceStrKey,
                        iconRes,
                        state));
                list.put(priceStrKey, bitmap);
            }
        }

        return bitmap;
    }

    private int getTextColor(MapCluster.ClusterMarkerState state) {
        // Text is white for selected pins, light gray for viewed pins and black for default pins.
        return state == MapCluster.ClusterMarkerState.SELECTED ? Color.WHITE : state == MapCluster.ClusterMarkerState.VIEWED ? Color.LTGRAY : Color.BLACK;
    }

    private float getZIndex(MapCluster.ClusterMarkerState state) {
        // Selected pins draw above default pins, and default pins draw above viewed ones.
        return state == MapCluster.ClusterMarkerState.SELECTED ? 3 : state == MapCluster.ClusterMarkerState.DEFAULT ? 2 : 1;
    }

    private int getBGImageLeft(MapCluster.ClusterMarkerState state) {
        return state == MapCluster.ClusterMarkerState.SELECTED ? R.drawable.map_bubble_pin_selected_left : R.drawable.map_bubble_pin_left;
    }

    private int getBGImageRight(MapCluster.ClusterMarkerState state) {
        return state == MapCluster.ClusterMarkerState.SELECTED ? R.drawable.map_bubble_pin_selected_right : R.drawable.map_bubble_pin_right;
    }

    private int getTextSize(MapCluster.ClusterMarkerState state) {
        // Paint.setTextSize takes raw pixels, so this gives 42 px for selected and 36 px
        // otherwise, whatever the screen density.
        return (state == MapCluster.ClusterMarkerState.SELECTED ? 14 : 12) * 3;
    }

    private Bitmap GetBitmapMarker(Context context, String text, int iconRes, MapCluster.ClusterMarkerState state) {
        // Passes -1 for the left icon, so pins from getBitmapDescriptor only ever get a right-hand
        // icon.
        return GetBitmapMarker(context, text, -1, iconRes, state);
    }

    /**
     * Measures the text first, then widens the bitmap for each side: an icon plus its margins, or
     * TEXT_PADDING_HORIZONTAL. The height comes from the background's intrinsic height. It then
     * draws the left and right background halves, the optional left icon, the text and the
     * optional right icon, in that order, so each later step paints over the earlier ones.
     * Example: text 60 px wide with no icons and padding 10 gives a width of 80.
     */
    private Bitmap GetBitmapMarker(Context context, String text, int leftIconRes, int rightIconRes, MapCluster.ClusterMarkerState state) {
        int textColor = getTextColor(state);

        int bgImageRightId = getBGImageRight(state);
        int bgImageLeftId = getBGImageLeft(state);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        Rect bounds = new Rect();

        paint.setTextSize(getTextSize(state));
        // Measures the text before any padding is added; these bounds supply the base width and
        // the text height used for the baseline.
        paint.getTextBounds(text, 0, text.length(), bounds);

        final int kLeftIconBottomMargin = (int) context.getResources().getDimension(R.dimen.margin_6);
        final int kLeftIconTextMarginLeft = (int) context.getResources().getDimension(state == MapCluster.ClusterMarkerState.SELECTED ? R.dimen.margin_12 : R.dimen.margin_10);
        final int kLeftIconTextMargin = (int) context.getResources().getDimension(state == MapCluster.ClusterMarkerState.SELECTED ? R.dimen.margin_6 : R.dimen.margin_4);

        final int kRightIconBottomMargin = (int) context.getResources().getDimension(R.dimen.margin_4);
        final int kRightIconTextMargin = (int) context.getResources().getDimension(state == MapCluster.ClusterMarkerState.SELECTED ? R.dimen.margin_6 : R.dimen.margin_4);
        final int kRightIconMarginRight = (int) context.getResources().getDimension(state == MapCluster.ClusterMarkerState.SELECTED ? R.dimen.margin_10 : R.dimen.margin_8);

        final int TEXT_PADDING_HORIZONTAL = (int) context.getResources().getDimension(R.dimen.margin_10);
        final int TEXT_PADDING_VERTICAL = (int) context.getResources().getDimension(state == MapCluster.ClusterMarkerState.SELECTED ? R.dimen.margin_4 : R.dimen.margin_3);
        final int PADDING_VERTICAL = (int) context.getResources().getDimension(R.dimen.margin_8);

        int width = bounds.width();
        int textHeight = bounds.height();
        int height;

        // Each background resource must be a nine-patch, or this cast throws ClassCastException.
        NinePatchDrawable ninePatchDrawableLeft = (NinePatchDrawable) context.getResources().getDrawable(bgImageLeftId);
        NinePatchDrawable ninePatchDrawableRight = (NinePatchDrawable) context.getResources().getDrawable(bgImageRightId);

        // The left background's height wins; the text-based fallback is used only when both
        // drawables are null.
        if (ninePatchDrawableLeft != null) {
            height = ninePatchDrawableLeft.getIntrinsicHeight();
        } else if (ninePatchDrawableRight != null) {
            height = ninePatchDrawableRight.getIntrinsicHeight();
        } else {
            height = textHeight + PADDING_VERTICAL + 2 * TEXT_PADDING_HORIZONTAL;
        }

        Bitmap leftIconBitmap = null;
        Bitmap rightIconBitmap = null;

        // -1 means no icon. An icon adds its own width plus the gap before it and the gap to the
        // text.
        if (leftIconRes > -1) {
            leftIconBitmap = BitmapFactory.decodeResource(context.getResources(), leftIconRes);
            width = width + leftIconBitmap.getWidth();
            width = width + kLeftIconTextMarginLeft + kLeftIconTextMargin;
        } else {
            width += TEXT_PADDING_HORIZONTAL;
        }

        if (rightIconRes > -1) {
            rightIconBitmap = BitmapFactory.decodeResource(context.getResources(), rightIconRes);
            width = width + kRightIconTextMargin + kRightIconMarginRight + rightIconBitmap.getWidth();
        } else {
            width += TEXT_PADDING_HORIZONTAL;
        }

        bounds.set(0, 0, width, height);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        if (ninePatchDrawableLeft != null) {
            // The two halves split at width / 2, and the right half starts exactly where the left
            // one ends, for odd widths too.
            ninePatchDrawableLeft.setBounds(0, 0, width / 2, height);
            ninePatchDrawableLeft.draw(canvas);
        }

        if (ninePatchDrawableRight != null) {
            ninePatchDrawableRight.setBounds(width / 2, 0, width, height);
            ninePatchDrawableRight.draw(canvas);
        }

        int textStartXAxis = 0;

        if (leftIconBitmap != null) {
            // Top = (height - iconHeight - bottomMargin) / 2, which centres the icon and then
            // lifts it by half the margin. For example, height 40, icon 20 and margin 6 give 7.
            canvas.drawBitmap(leftIconBitmap, kLeftIconTextMarginLeft, (height - leftIconBitmap.getHeight() - kLeftIconBottomMargin) / 2, paint);
            textStartXAxis = kLeftIconTextMarginLeft + leftIconBitmap.getWidth() + kLeftIconTextMargin;
        } else {
            textStartXAxis += TEXT_PADDING_HORIZONTAL;
        }

        if (text != null) {
            // Centres the measured text vertically, then raises the baseline by
            // TEXT_PADDING_VERTICAL. For example, height 40, text height 20 and padding 3 give a
            // baseline of 27.
            int textStartYAxis = (height + textHeight) / 2 - TEXT_PADDING_VERTICAL;
            paint.setColor(textColor);
            canvas.drawText(text, textStartXAxis, textStartYAxis, paint);
        }

        if (rightIconBitmap != null) {
            // Places the icon flush right, kRightIconMarginRight in from the edge, using the same
            // vertical lift as the left icon.
            canvas.drawBitmap(rightIconBitmap, width - rightIconBitmap.getWidth() - kRightIconMarginRight, (height - rightIconBitmap.getHeight() - kRightIconBottomMargin) / 2, paint);
        }

        return bitmap;
    }

}
