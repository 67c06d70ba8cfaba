/*
 * Feeds featured destination banners into a RecyclerView, one row per banner with an image and a
 * capitalized location title. The list is handed in through setListings and is read by binding,
 * counting and getItem alike. The screen size is captured once at construction and, when present,
 * caps each image's decoded size. Row clicks go to the listener with the position the row holds at
 * click time, which callers turn back into a banner with getItem.
 */
package com.obravan.main.featured;

import android.graphics.Point;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.obravan.main.R;
import com.obravan.main.common.RecyclerViewItemClickListener;
import com.obravan.models.api.FeaturedBanner;
import com.obravan.utility.StringUtils;
import com.obravan.utility.SystemUtil;

import java.util.List;

class FeaturedDestinationAdapter extends RecyclerView.Adapter<FeaturedDestinationAdapter.ViewHolder> {

    private List<FeaturedBanner> listings = null;
    private RecyclerViewItemClickListener listener;
    /**
     * Read once in the constructor; when it is null, binding falls back to loading images at their
     * full size.
     */
    private Point screenSize;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public SimpleDraweeView imageView;
        public TextView titleView;

        public ViewHolder(View view) {
            super(view);
            imageView = (SimpleDraweeView) view.findViewById(R.id.featured_destination_image);
            titleView = (TextView) view.findViewById(R.id.featured_destination_location);
        }
    }

    public FeaturedDestinationAdapter(RecyclerViewItemClickListener listener) {
        this.listener = listener;
        screenSize = SystemUtil.getDeviceScreenSize();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.featured_destinations_row, parent, false);
        final ViewHolder vh = new ViewHolder(v);

        // The position is looked up on each click rather than captured here, because the holder is
        // recycled across positions; a row not yet laid out reports NO_POSITION (-1), which
        // getItem maps to null.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onItemClick(v, vh.getAdapterPosition());
            }
        });

        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        FeaturedBanner listing = null;
        // Positions past the end of the list leave the holder unbound, so its views keep whatever
        // they last showed.
        if (listings != null && position < listings.size()) {
            listing = listings.get(position);
        }

        if(listing != null) {

            Uri uri = Uri.parse(listing.url);
            if (screenSize != null) {
                // Asks Fresco to decode at most screen width by screen width instead of the source
                // resolution, e.g. 1080 x 1080 on a screen 1080 pixels wide.
                ImageRequestBuilder builder = ImageRequestBuilder
                        .newBuilderWithSource(uri)
                        .setResizeOptions(new ResizeOptions(screenSize.x, screenSize.x));

                ImageRequest request = builder.build();
                // Passing the holder's current controller lets Fresco reuse it when the row is
                // recycled, instead of building fresh state.
                PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
                        .setOldController(holder.imageView.getController());
                AbstractDraweeController controller = controllerBuilder.setImageRequest(request)
                        .build();
                holder.imageView.setController(controller);
            } else {
                holder.imageView.setImageURI(uri);
            }
            holder.titleView.setText(StringUtils.toCapitalCase(listing.getLocationDisplayText()));

        }
    }

    @Override
    public int getItemCount() {
        // A list that was never set counts as zero rows.
        if (listings != null) return listings.size();
        return 0;
    }

    /**
     * Same bounds rule as binding, plus a negative position check. Returns null when no list is
     * set or the position is out of range.
     */
    public FeaturedBanner getItem(int position) {

        FeaturedBanner listing = null;
        if (listings != null && position >= 0 && position < listings.size()) {
            listing = listings.get(position);
        }
        return listing;
    }

    public void setListings(List<FeaturedBanner> listings) {
        // The caller's list is kept as given, and every row is rebound.
        this.listings = listings;
        notifyDataSetChanged();
    }


}
