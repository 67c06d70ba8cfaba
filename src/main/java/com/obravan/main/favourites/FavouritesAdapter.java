/*
 * Feeds a RecyclerView with favourites groups, each row showing the group name, a listing count
 * and either one image or a three-image mosaic. The static factories fix the row style (list or
 * grid), the image layout and the empty-group filter at construction. onCreateViewHolder picks the
 * row resource from the style and image layout, and onBindViewHolder fills the row from
 * favouritesList. addFavouritesList is the only place that assigns favouritesList.
 * setFavouritesList runs it on the UI thread and then notifies the RecyclerView, and row clicks go
 * to the listener with the holder's current adapter position.
 */
package com.obravan.main.favourites;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obravan.firebase.models.FavouritesData;
import com.obravan.main.R;
import com.obravan.main.common.HARecyclerViewAdapter;
import com.obravan.main.common.RecyclerViewItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class FavouritesAdapter extends HARecyclerViewAdapter {
    private static final String TAG = "FAVOURITES_ADAPTER";

    public enum LayoutType {
        LIST,
        GRID
    }

    public enum ImageLayout {
        SINGLE,
        MULTIPLE
    }

    private LayoutType layoutType = LayoutType.GRID;
    private ImageLayout imageLayout = ImageLayout.MULTIPLE;
    /**
     * Can be null, in which case getItemCount reports 0; it is public because the fragment reads
     * it directly to decide whether to show its empty state.
     */
    public List<FavouritesData> favouritesList;
    private Context context;
    private RecyclerViewItemClickListener listener;
    /**
     * When false, addFavouritesList keeps only groups with favCount above zero; the list factories
     * default this to true, the grid factories to false.
     */
    private boolean shouldShowEmptyGroups = true;

    /**
     * findViewById returns null for any id the inflated row layout lacks, so which of these fields
     * are set depends on the chosen layout.
     */
    static class FavouritesViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView imageView, imageViewGrid1, imageViewGrid2, imageViewGrid3;
        public TextView titleView, countView;

        public FavouritesViewHolder(View view) {
            super(view);
            imageView = (SimpleDraweeView) view.findViewById(R.id.favourites_image);
            imageViewGrid1 = (SimpleDraweeView) view.findViewById(R.id.favourites_image_grid_1);
            imageViewGrid2 = (SimpleDraweeView) view.findViewById(R.id.favourites_image_grid_2);
            imageViewGrid3 = (SimpleDraweeView) view.findViewById(R.id.favourites_image_grid_3);
            titleView = (TextView) view.findViewById(R.id.favourites_title);
            countView = (TextView) view.findViewById(R.id.favourites_count);
        }
    }

    /**
     * shouldShowEmptyGroups must be assigned before addFavouritesList runs, because the initial
     * list is filtered by it just like later updates.
     */
    private FavouritesAdapter(Context context, RecyclerViewItemClickListener listener, List<FavouritesData> favourites, LayoutType layoutType, ImageLayout imageLayout, boolean showAllGroups) {
        this.context = context;
        this.listener = listener;
        this.layoutType = layoutType;
        this.imageLayout = imageLayout;
        this.shouldShowEmptyGroups = showAllGroups;
        addFavouritesList(favourites);
    }

    /**
     * List rows always use the single-image layout and, by default, keep groups with no listings.
     */
    public static FavouritesAdapter newListAdapter(Context context, RecyclerViewItemClickListener listener, List<FavouritesData> favourites) {
        return newListAdapter(context, listener, favourites, true);
    }

    public static FavouritesAdapter newListAdapter(Context context, RecyclerViewItemClickListener listener, List<FavouritesData> favourites, boolean showAllGroups) {
        return new FavouritesAdapter(context, listener, favourites, LayoutType.LIST, ImageLayout.SINGLE, showAllGroups);
    }

    /**
     * Grid rows default to the three-image mosaic and to hiding empty groups.
     */
    public static FavouritesAdapter newGridAdapter(Context context, RecyclerViewItemClickListener listener, List<FavouritesData> favourites) {
        return newGridAdapter(context, listener, favourites, ImageLayout.MULTIPLE);
    }

    public static FavouritesAdapter newGridAdapter(Context context, RecyclerViewItemClickListener listener, List<FavouritesData> favourites, ImageLayout imageLayout) {
        return newGridAdapter(context, listener, favourites, imageLayout, false);
    }

    public static FavouritesAdapter newGridAdapter(Context context, RecyclerViewItemClickListener listener, List<FavouritesData> favourites, ImageLayout imageLayout, boolean showAllGroups) {
        return new FavouritesAdapter(context, listener, favourites, LayoutType.GRID, imageLayout, showAllGroups);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // This value is kept when neither branch matches, such as for a null layoutType.
        int rowResId = R.layout.favourites_row_grid_mult_img;
        if (layoutType == LayoutType.GRID) {
            if (imageLayout == ImageLayout.MULTIPLE) {
                rowResId = R.layout.favourites_row_grid_mult_img;
            } else if (imageLayout == ImageLayout.SINGLE) {
                rowResId = R.layout.favourites_row_grid_single_img;
            }
        } else if (layoutType == LayoutType.LIST) {
            rowResId = R.layout.favourites_row_list;
        }

        View v = LayoutInflater.from(parent.getContext()).inflate(rowResId, parent, false);
        final FavouritesViewHolder viewHolder = new FavouritesViewHolder(v);
        // The position is read from the holder at click time rather than captured here, so it
        // follows item moves; during layout changes it can be RecyclerView.NO_POSITION (-1), which
        // getItem turns into null.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v, viewHolder.getAdapterPosition());
                }
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FavouritesViewHolder) {
            try {
                FavouritesViewHolder favouritesViewHolder = (FavouritesViewHolder) holder;
                FavouritesData favouritesData = favouritesList.get(position);
                String title = favouritesData.name;
                favouritesViewHolder.titleView.setText(title);
                // A count of exactly 1 takes the singular string and any other value, including 0,
                // takes the plural; for example, favCount 3 gives "3 " plus the plural text, all
                // lowercased.
                int favouritesCount = (int) favouritesData.favCount;
                String countString = String.format("%d %s", favouritesCount, (favouritesCount == 1 ? context.getString(R.string.LISTING_TEXT) : context.getString(R.string.LISTINGS_TEXT)));
                favouritesViewHolder.countView.setText(countString.toLowerCase());

                // The mosaic needs at least three URLs (size > 2); a group with two URLs falls
                // back to the single imageURLString view.
                if (layoutType == LayoutType.GRID && imageLayout == ImageLayout.MULTIPLE) {
                    if (favouritesData.imageURLS != null && favouritesData.imageURLS.size() > 2) {
                        favouritesViewHolder.imageViewGrid1.setVisibility(View.VISIBLE);
                        favouritesViewHolder.imageViewGrid2.setVisibility(View.VISIBLE);
                        favouritesViewHolder.imageViewGrid3.setVisibility(View.VISIBLE);
                        // INVISIBLE rather than GONE keeps the single image's space in the row
                        // layout while the mosaic covers it.
                        favouritesViewHolder.imageView.setVisibility(View.INVISIBLE);
                        favouritesViewHolder.imageViewGrid1.setImageURI(favouritesData.imageURLS.get(0));
                        favouritesViewHolder.imageViewGrid2.setImageURI(favouritesData.imageURLS.get(1));
                        favouritesViewHolder.imageViewGrid3.setImageURI(favouritesData.imageURLS.get(2));
                    } else {
                        // Holders are recycled, so visibility is reset on every bind; otherwise a
                        // row that once showed a mosaic would keep showing it for a group with
                        // fewer images.
                        favouritesViewHolder.imageViewGrid1.setVisibility(View.GONE);
                        favouritesViewHolder.imageViewGrid2.setVisibility(View.GONE);
                        favouritesViewHolder.imageViewGrid3.setVisibility(View.GONE);
                        favouritesViewHolder.imageView.setVisibility(View.VISIBLE);
                        if (favouritesData.imageURLString != null) {
                            favouritesViewHolder.imageView.setImageURI(favouritesData.imageURLString);
                        } else {
                            favouritesViewHolder.imageView.setImageURI(favouritesData.imageURLString);
                        }
                    }
                } else {
                    favouritesViewHolder.imageView.setImageURI(favouritesData.imageURLString);
                }
            } catch (NullPointerException e) {
                Log.d(TAG, "Unable to retrieve favourites at position " + position);
            } catch (ClassCastException e) {
                Log.d(TAG, "Invalid recyclerview class at position " + position + ". Error " + e.getMessage());
            }
        }
    }

    @Override
    public int getItemCount() {
        if (favouritesList == null) {
            return 0;
        } else {
            return favouritesList.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A single view type means any created holder can be reused for any position.
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a group's id changes whenever items before it are added or
        // removed.
        return position;
    }

    /**
     * Returns null for any out-of-range index, including -1, and when the list is null.
     */
    public FavouritesData getItem(int position) {
        FavouritesData favouritesData = null;
        if (favouritesList != null && position >= 0 && position < favouritesList.size()) {
            favouritesData = favouritesList.get(position);
        }
        return favouritesData;
    }

    public void setFavouritesList(Activity activity, final List<FavouritesData> aFavouritesList) {
        // Activity.runOnUiThread runs the action at once when already on the UI thread, and
        // otherwise posts it, so favouritesList changes only later.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addFavouritesList(aFavouritesList);
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Null input clears the list. Without filtering, the caller's list is held by reference; with
     * filtering, a new list is built, so counts [0, 2, 5] become [2, 5].
     */
    protected void addFavouritesList(List<FavouritesData> aFavouritesList) {
        if (aFavouritesList != null) {
            if (shouldShowEmptyGroups) {
                favouritesList = aFavouritesList;
            } else {
                List<FavouritesData> favouritesData = new ArrayList<>();
                for (FavouritesData mFavData : aFavouritesList) {
                    if (mFavData.favCount > 0) favouritesData.add(mFavData);
                }
                favouritesList = favouritesData;
            }
        } else {
            favouritesList = null;
        }
    }

}
