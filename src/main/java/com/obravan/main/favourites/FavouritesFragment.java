/*
 * Shows the user's favourites groups in a two-column grid. The grid starts from the observer
 * manager's last cached groups and is refreshed when a favourites broadcast arrives through
 * LocalBroadcastManager. The receiver is registered in onCreateView and unregistered in
 * onDestroyView, so updates arrive only while the view exists. An empty-state view is toggled
 * after the first load and after every broadcast. Its button hands off to the host activity, and
 * tapping a group opens FavouritesListingsActivity for it.
 */
package com.obravan.main.favourites;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obravan.analytics.Analytics;
import com.obravan.firebase.HAFirebaseObserverManager;
import com.obravan.firebase.HAFirebaseOpResults;
import com.obravan.firebase.fir_models.Favourites;
import com.obravan.firebase.models.FavouritesData;
import com.obravan.main.R;
import com.obravan.main.common.HAFragment;
import com.obravan.main.common.RecyclerViewItemClickListener;

import java.util.List;

public class FavouritesFragment extends HAFragment implements RecyclerViewItemClickListener {
  private static final String TAG = "FAVOURITES";
  private RecyclerView favouritesRecyclerView;
  private FavouritesAdapter favouritesAdapter;
  private View emptyFavouritesView;

  public FavouritesFragment() {
    // Required empty public constructor
  }

  public static FavouritesFragment newInstance() {
    return new FavouritesFragment();
  }

  public interface FavouritesFragmentListener {
    void onStartExploring();
  }

  /**
   * Does nothing unless the host activity implements FavouritesFragmentListener.
   */
  public void startExploring() {
    FragmentActivity activity = getActivity();
    if (activity instanceof FavouritesFragmentListener) {
      ((FavouritesFragmentListener)activity).onStartExploring();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_favourites, container, false);

    favouritesRecyclerView = (RecyclerView) view.findViewById(R.id.favourites_list);
    favouritesRecyclerView.setHasFixedSize(false);

    int layoutSpan = 2;
    GridLayoutManager glm = new GridLayoutManager(getActivity(), layoutSpan);
    favouritesRecyclerView.setLayoutManager(glm);

    List<FavouritesData> favouritesData = (List<FavouritesData>) HAFirebaseObserverManager.getInstance().lastFavouritesData();

    // The grid factory defaults to mosaic images and hides groups with a zero count, so a user
    // whose groups are all empty still sees the empty state.
    favouritesAdapter = FavouritesAdapter.newGridAdapter(getActivity(), this, favouritesData);
    favouritesRecyclerView.setAdapter(favouritesAdapter);

    emptyFavouritesView = (View) view.findViewById(R.id.empty_favourites_view);
    // Reads the adapter's filtered list, not the raw cache, so the empty state matches what the
    // grid shows.
    showEmptyFavouritesView((favouritesAdapter.favouritesList == null || favouritesAdapter.favouritesList.size() == 0));

    Button startExploringButton = (Button) view.findViewById(R.id.start_exploring_button);
    startExploringButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startExploring();
      }
    });

    registerFirebaseNotifications();

    return view;
  }

  private void showEmptyFavouritesView(boolean show) {
    if (emptyFavouritesView == null) return;

    if (show) {
      emptyFavouritesView.setVisibility(View.VISIBLE);
    } else {
      emptyFavouritesView.setVisibility(View.GONE);
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    unRegisterFirebaseNotification();
  }

  @Override
  public void onItemClick(View view, int position) {
    // getItem returns null for a stale or NO_POSITION index, so such clicks are ignored.
    FavouritesData aFavouritesData = favouritesAdapter.getItem(position);
    if (aFavouritesData != null) {
      Intent intent = new Intent(getActivity(), FavouritesListingsActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      // Passes the group as a parcelable under the literal key "favourites".
      intent.putExtra("favourites", aFavouritesData);
      startActivity(intent);

      Analytics.getInstance().trackFavouritesButtonAction(getContext(), getString(R.string.category_favourites),
          aFavouritesData.name);
    }
  }

  /**
   * Firebase events notification registration
   */
  private BroadcastReceiver mFirebaseFavouriteGroupsBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      HAFirebaseOpResults result = (HAFirebaseOpResults) intent.getSerializableExtra(context.getString(R.string.firebase_result_key));
      // Any result that is missing or whose info is not a List clears the adapter, which brings up
      // the empty state.
      if (result != null && result.info != null && result.info instanceof List) {
        List<FavouritesData> favouritesData = (List<FavouritesData>) result.info;
        favouritesAdapter.setFavouritesList(getActivity(), favouritesData);
      } else {
        favouritesAdapter.setFavouritesList(getActivity(), null);
      }

      // When onReceive runs on the UI thread, runOnUiThread has already applied the new list, so
      // this check sees the updated data.
      showEmptyFavouritesView((favouritesAdapter.favouritesList == null || favouritesAdapter.favouritesList.size() == 0));
    }
  };

  /**
   * Must be paired with registerFirebaseNotifications, because the same receiver instance is used
   * for both calls.
   */
  protected void unRegisterFirebaseNotification() {
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFirebaseFavouriteGroupsBroadcastReceiver);
  }

  /**
   * Listens only for the event name supplied by Favourites.broadcastEventKey().
   */
  protected void registerFirebaseNotifications() {
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mFirebaseFavouriteGroupsBroadcastReceiver,
        new IntentFilter(Favourites.broadcastEventKey()));
  }
}
