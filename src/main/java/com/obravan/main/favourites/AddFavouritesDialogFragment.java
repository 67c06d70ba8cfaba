/*
 * Lists the user's favourites groups for one listing. Tapping a group saves the listing into it,
 * while the button hands the listing to the listener to create a new group. newInstance puts the
 * listing details into the arguments, onCreate copies them into fields, and onItemClick or the
 * button passes them on. The adapter starts from HAFirebaseObserverManager's last favourites data
 * in onCreateView. The receiver registered there replaces its list on each favourites broadcast
 * until onDestroyView unregisters it.
 */
package com.obravan.main.favourites;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obravan.firebase.HAFirebaseObserverManager;
import com.obravan.firebase.HAFirebaseOpResults;
import com.obravan.firebase.fir_models.Favourites;
import com.obravan.firebase.fir_models.FavouritesListing;
import com.obravan.firebase.models.FavouritesData;
import com.obravan.main.R;
import com.obravan.main.common.RecyclerViewItemClickListener;
import com.obravan.models.api.Pricing;

import java.util.List;

/**
 * Lets the user pick one of their favourites groups for a listing, or ask the listener for a new
 * group. The groups come from the last Firebase snapshot and follow its updates while shown.
 */
public class AddFavouritesDialogFragment extends DialogFragment implements RecyclerViewItemClickListener {
    /**
     * Argument keys pairing newInstance with onCreate; a key changed in one place must change in
     * the other.
     */
    private static final String ARG_LISTING_ID = "listing_id";
    private static final String ARG_LISTING_IMAGE = "listing_image";
    private static final String ARG_PRICING = "pricing";
    private static final String ARG_COUNTRY = "country";
    private static final String ARG_INSTANT_BOOKABLE = "instant_bookable";

    private FavouritesActionListener listener;
    private FavouritesAdapter favouritesAdapter;

    private String listingId, listingImage, country;
    private Pricing pricing;
    private boolean instantBookable;

    public AddFavouritesDialogFragment() {
        // Required empty public constructor
    }

    public static AddFavouritesDialogFragment newInstance(FavouritesActionListener listener, String listingId, String listingImage,
                                                          Pricing pricing, String userCountryCode, boolean instantBookingSupported) {
        AddFavouritesDialogFragment fragment = new AddFavouritesDialogFragment();

        Bundle args = new Bundle();
        args.putString(ARG_LISTING_ID, listingId);
        args.putString(ARG_LISTING_IMAGE, listingImage);
        args.putParcelable(ARG_PRICING, pricing);
        args.putString(ARG_COUNTRY, userCountryCode);
        args.putBoolean(ARG_INSTANT_BOOKABLE, instantBookingSupported);
        fragment.setArguments(args);

        // The listener is kept only in a field, so it is not part of the saved arguments.
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style must be set before the dialog is created, so it is set in onCreate. Theme 0 keeps
        // the default theme and only drops the title bar.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        Bundle args = getArguments();
        if (args != null) {
            listingId = args.getString(ARG_LISTING_ID);
            listingImage = args.getString(ARG_LISTING_IMAGE);
            pricing = args.getParcelable(ARG_PRICING);
            country = args.getString(ARG_COUNTRY);
            // A missing flag reads as false.
            instantBookable = args.getBoolean(ARG_INSTANT_BOOKABLE, false);
        }

        // After a recreation the listener is gone; the host activity takes its place.
        if (listener == null && getActivity() instanceof FavouritesActionListener) {
            listener = (FavouritesActionListener) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_favourites, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.add_favourites_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // This is only the snapshot at view creation; later changes reach the adapter through the
        // broadcast receiver.
        List<FavouritesData> favouritesData = (List<FavouritesData>) HAFirebaseObserverManager.getInstance().lastFavouritesData();
        favouritesAdapter = FavouritesAdapter.newListAdapter(getActivity(), this, favouritesData);
        recyclerView.setAdapter(favouritesAdapter);

        Button newListButton = (Button) view.findViewById(R.id.add_favourites_new_list_button);
        newListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, for example after recreation under a host that isn't a
                // FavouritesActionListener, the button only closes the dialog.
                if (listener != null) {
                    listener.onCreateNewFavouritesList(listingId, listingImage, pricing, country, instantBookable);
                }
                dismiss();
            }
        });

        // Registration is tied to the view's lifetime, matching onDestroyView, so the adapter it
        // updates exists whenever a broadcast arrives.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mFirebaseFavouriteGroupsBroadcastReceiver,
                new IntentFilter(Favourites.broadcastEventKey()));

        return view;
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFirebaseFavouriteGroupsBroadcastReceiver);
        super.onDestroyView();
    }

    @Override
    public void onItemClick(View view, int position) {
        FavouritesData group = favouritesAdapter.getItem(position);
        // A null item leaves the dialog open and saves nothing.
        if (group == null) return;

        // A group with a key already exists in Firebase, so the listing goes straight into it. The
        // last argument is true here and false right after the group is created below.
        if (group.key != null) {
            FavouritesListing.saveToFavouritesGroup(listingId, listingImage, pricing, country, instantBookable, group.name, group.key, true);
        } else {
            // The default group is only local until something is saved to it, so it is created
            // here with this listing as its first entry.
            String groupKey = Favourites.save(null, group.name, group.isDefaultList, listingImage, null, 1L, true);
            // For example, tapping the unsaved default group first stores it with this listing's
            // image and a count of 1. The returned key then files the listing under it.
            FavouritesListing.saveToFavouritesGroup(listingId, listingImage, pricing, country, instantBookable, group.name, groupKey, false);
        }
        // The dialog closes right after the save calls return, on either path.
        dismiss();
    }

    private BroadcastReceiver mFirebaseFavouriteGroupsBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            HAFirebaseOpResults result = (HAFirebaseOpResults) intent.getSerializableExtra(context.getString(R.string.firebase_result_key));
            // A missing result, or info that isn't a List, passes null to the adapter instead of a
            // list.
            if (result != null && result.info instanceof List) {
                favouritesAdapter.setFavouritesList(getActivity(), (List<FavouritesData>) result.info);
            } else {
                favouritesAdapter.setFavouritesList(getActivity(), null);
            }
        }
    };
}
