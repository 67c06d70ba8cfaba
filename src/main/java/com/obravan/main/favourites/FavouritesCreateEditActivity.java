/*
 * Lets the user name a favourites group: it either creates a group and adds one listing to it, or
 * renames an existing group. onCreate chooses the mode from the intent, where a group parcel means
 * EDIT and its absence means ADD, and it reads the listing details from the same intent. The
 * confirm menu action dispatches by mode. Both save paths clean up and validate the typed name,
 * write through the Favourites models, record an analytics event and finish. Back and up set
 * RESULT_CANCELED; the save paths finish without setting a result.
 */
package com.obravan.main.favourites;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.obravan.analytics.Analytics;
import com.obravan.firebase.HAFirebaseObserverManager;
import com.obravan.firebase.fir_models.Favourites;
import com.obravan.firebase.fir_models.FavouritesListing;
import com.obravan.firebase.models.FavouritesData;
import com.obravan.main.R;
import com.obravan.main.common.HAActivity;
import com.obravan.models.api.Pricing;
import com.obravan.utility.StringUtils;

import java.util.List;

public class FavouritesCreateEditActivity extends HAActivity {
    /**
     * Checked against the name after StringUtils processing, not against the raw field text.
     */
    private static final int MAX_FAVOURITES_LIST_CHAR = 128; // max characters allowable for a list
    private enum Mode {
        EDIT,
        ADD
    };
    String listingID, listingImage, country;

    FavouritesData favouritesData;
    Pricing fPricing;
    boolean instantBookable;
    EditText newFavouritesNameEditText;
    View rootLayout;
    /**
     * Stays ADD unless the intent carries a group parcel.
     */
    Mode mode = Mode.ADD;

    @Override
    protected boolean setTranslucentStatusBar() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favourites_create_edit);
        // Set up the toolbar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(this.getString(R.string.FAVOURITES_NEW_LIST));
            // Replaces the default up arrow with a close icon; the back behaviour is still handled
            // by onBackPressed.
            toolbar.setNavigationIcon(R.drawable.ic_close);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // if we get a favourites data object, then it is the edit mode, else it's add
            favouritesData = intent.getParcelableExtra(this.getString(R.string.key_favourite_group));
            listingID = intent.getStringExtra(this.getString(R.string.key_listingid));
            listingImage = intent.getStringExtra(this.getString(R.string.key_listing_image));
            fPricing = intent.getParcelableExtra(this.getString(R.string.key_price));
            country = intent.getStringExtra(this.getString(R.string.key_user_country_code));
            instantBookable = intent.getBooleanExtra(this.getString(R.string.key_instant_booking_supported), false);
        }

        // Mode is fixed here, before the name field is filled, and never changes afterwards.
        if (favouritesData != null) mode = Mode.EDIT;

        newFavouritesNameEditText = (EditText) findViewById(R.id.favourites_title);

        if (newFavouritesNameEditText != null) {
            if (favouritesData != null) {
                // if editing, prepopulate the field with list name and mark it as selected
                newFavouritesNameEditText.setSelectAllOnFocus(true);
                newFavouritesNameEditText.setText(favouritesData.name);
            } else {
                // Selecting all on focus lets the first keystroke replace the suggested name.
                newFavouritesNameEditText.setSelectAllOnFocus(true);
                newFavouritesNameEditText.setText(String.format(getString(R.string.NEW_FAVOURITES_LIST_PLACEHOLDER), country));
            }
            // request immediate focus so that keyboard shows
            newFavouritesNameEditText.requestFocus();

        }

        rootLayout = (View) findViewById(R.id.root_layout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.favourites_edit_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home: {
                onBackPressed();
            } break;
            case R.id.action_confirm_favourite_list_name: {
                confirmNewFavouritesList();
            } break;
            default:
                break;
        }

        // Handled items still reach the superclass, because both cases use break rather than
        // returning true.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Both the toolbar close and the system back end the screen as cancelled, without saving.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * confirm new favourites list name to be added
     */
    private void confirmNewFavouritesList() {
        // Clears any earlier alert so that a new validation message does not stack on an old one.
        dismissCurrentSnackBar();

        if (mode == Mode.ADD) {
            saveFavouritesListing();
        } else if (mode == Mode.EDIT) {
            saveFavouritesGroup();
        }
    }

    /**
     * Shows a snack bar and returns false for a null, empty or over-long name; a 128-character
     * name passes and a 129-character name fails.
     */
    private boolean validateListName(String listName) {
        if (listName == null || listName.isEmpty()) {
            // blank list name
            showSnackBarAlert(rootLayout, getString(R.string.FAVOURITES_FIELD_BLANK), null, null);
            return false;
        }

        if (listName.length() > MAX_FAVOURITES_LIST_CHAR) {
            showSnackBarAlert(rootLayout, String.format(getString(R.string.FAVOURITES_FIELD_MAX_CHAR_COUNT), MAX_FAVOURITES_LIST_CHAR), null, null);
            return false;
        }

        return true;
    }

    /**
     * editing favourites group
     */
    private void saveFavouritesGroup() {
        String listName = StringUtils.trimAndRemoveNewLinesFrom(newFavouritesNameEditText.getText().toString());
        if (!validateListName(listName)) {
            return;
        }

        // Mutates the group object received through the intent and saves it; this path does not
        // check for duplicate names.
        favouritesData.name = listName;
        Favourites.save(favouritesData);
        Analytics.getInstance().trackEditFavourites(this, listName);
        finish();
    }

    /**
     * adding to favourites list
     */
    private void saveFavouritesListing() {
        // A listing id is required before any group is created, so a missing extra stops the save
        // with a server-error alert.
        if (listingID == null) {
            showSnackBarAlert(rootLayout, getString(R.string.ERROR_SERVER_CALL), null, null);
            return;
        }

        String listName = StringUtils.trimAndRemoveNewLinesFrom(newFavouritesNameEditText.getText().toString());
        if (!validateListName(listName)) {
            return;
        }

        String mImageUrl = listingImage;

        // first let's check if list already exists to prevent duplicate entries
        FavouritesData foundExisting = null;
        // Duplicates are checked only against the observer manager's last cached groups; if that
        // cache is null, a new group is always created.
        List<FavouritesData> favList = (List<FavouritesData>) HAFirebaseObserverManager.getInstance().lastFavouritesData();

        if (favList != null) {
            for (FavouritesData fav : favList) {
                // compareTo returning 0 means an exact, case-sensitive match, so "Beach" and
                // "beach" count as different groups.
                if (fav.name.compareTo(listName) == 0) {
                    foundExisting = fav;
                    break;
                }
            }
        }

        // Ends up as either the existing group's key or the key returned by Favourites.save for
        // the new group.
        String groupId = "";
        if (foundExisting != null) {
            groupId = foundExisting.key;
        } else {
            groupId = Favourites.save(null, listName, mImageUrl, 1L, true);
        }

        // The last argument tells FavouritesListing whether the listing joins an existing group or
        // one just created.
        FavouritesListing.saveToFavouritesGroup(listingID, mImageUrl, fPricing, country, instantBookable, listName, groupId, foundExisting != null);
        Analytics.getInstance().trackCreateFavourites(this, listName);
        finish();
    }

}
