/*
 * Shared base for the favourites list and map fragments, holding their mode-switch listener.
 */
package com.obravan.main.favourites;

import com.obravan.main.common.HAFragment;

public class FavouritesListingsFragment extends HAFragment {

    protected FavouritesListingsFragmentListener listener;

    public interface FavouritesListingsFragmentListener {
        void onSwitch();
    }
}
