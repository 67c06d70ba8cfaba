/*
 * Shows one reservation's itinerary: the order id from the launching intent is fetched with a POST
 * through the shared ApiManager, and a successful response is stored in the reservation field and
 * rendered section by section. reservationMode picks the viewpoint throughout. Mode 0 shows the
 * guest with the host pricing and hides location, address and house rules. Mode 1 shows the host
 * with the guest pricing and alone allows cancelling. A local broadcast naming the same order id
 * triggers a refetch at once, or sets a flag so onResume refetches after a pause. Cancelling runs
 * confirmation dialog, cancel request, result dialog, then finishes with a refresh result.
 */
package com.obravan.main.reservations;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.obravan.analytics.Analytics;
import com.obravan.main.R;
import com.obravan.main.common.HAActionResultDialogFragment;
import com.obravan.main.common.HAActivity;
import com.obravan.main.inbox.RTConversationActivity;
import com.obravan.main.listings.ListingMapActivity;
import com.obravan.main.profile.UserProfileActivity;
import com.obravan.models.UserCredentials;
import com.obravan.models.api.ApiManager;
import com.obravan.models.api.Pricing;
import com.obravan.models.api.Reservation;
import com.obravan.models.api.ReservationStatus;
import com.obravan.models.api.User;
import com.obravan.utility.StringUtils;
import com.obravan.utility.Utility;
import com.obravan.views.AddressView;
import com.obravan.views.CancellationPolicyView;
import com.obravan.views.HouseRulesView;
import com.obravan.views.LoadingView;
import com.obravan.views.LocationView;

import java.util.List;
import java.util.Locale;

/**
 * The map listeners open the full listing map, and the dismiss listener ends the activity after a
 * successful cancellation.
 */
public class ReservationItineraryActivity extends HAActivity implements
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMapClickListener,
        HAActionResultDialogFragment.OnActionDialogDismissListener
{

    private static final String TAG="RESERVATION_ITINERARY";

    /**
     * Covers the screen while a request is in flight; every request path shows it first and each
     * response path hides it.
     */
    private LoadingView loadingView;
    /**
     * Read from the intent with a default of 0, so any caller that omits the extra gets the mode 0
     * view. Every branch in this class tests for 0 or 1.
     */
    private int reservationMode;
    /**
     * Stays null until a load succeeds with a non-null orderId. Click handlers that can run
     * earlier check it before use.
     */
    private Reservation reservation;
    /**
     * Obtained lazily in each method that needs it. Its params are cleared before every request
     * because the same instance is reused for the load and the cancel calls.
     */
    private ApiManager apiManager;
    private UserCredentials user;
    /**
     * Set by the broadcast receiver when the shown order changes. onResume reads it so an update
     * that arrived while paused is still fetched.
     */
    protected boolean needsReservationRefresh;
    /**
     * Needed because the receiver stays registered from onCreate to onDestroy, so it can fire
     * while the screen is in the background.
     */
    protected boolean isPaused;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservation_itinerary);
        ActionBar actionBar=getSupportActionBar();
        if(actionBar!=null)
        {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Sets the default outcome to cancelled. Only a written review or a completed
            // cancellation replaces it with RESULT_OK.
            setResult(RESULT_CANCELED);
        }
        loadingView=(LoadingView)findViewById(R.id.reservations_loading_view);
        // Registered before any load starts, so a change pushed during the first fetch is not
        // missed. onDestroy undoes it.
        registerGcmNotifications();
        user=UserCredentials.getInstance();
        Intent intent=getIntent();
        if(intent!=null)
        {
            reservationMode=intent.getIntExtra(getString(R.string.key_reservation_host_or_guest)
                    , 0);
            String orderID=intent.getStringExtra(getString(R.string.key_reservation_id));
            // With no order id or no logged-in user, no request is made and the layout stays in
            // its initial state.
            if(orderID!=null&&user.isLoggedIn(this))
            {
                loadingView.showLoading(getString(R.string.LOADING_FORMAT));
                reservationApiCall(orderID);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        isPaused=false;
        // The refetch reuses the stored orderId. The flag is cleared only in the branch with no
        // reservation, since there is then nothing to refetch.
        if(needsReservationRefresh)
        {
            if(reservation!=null)
            {
                loadingView.showLoading(getString(R.string.LOADING_FORMAT));
                reservationApiCall(reservation.orderId);
            }else
            {
                needsReservationRefresh=false;
            }
        }
    }

    @Override
    protected void onPause()
    {
        isPaused=true;
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // Pairs with the registration in onCreate, so the receiver cannot outlive the activity and
        // touch destroyed views.
        unRegisterGcmNotification();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId()==android.R.id.home)
        {
            // Falls through to super after finishing, so the base activity still sees the home
            // selection.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 8007 is the request code used by onClickWriteReview; any other code goes to the base
        // class.
        if(requestCode==8007)
        {
            if(resultCode==RESULT_OK)
            {
                // A submitted review is reported to the caller through key_review. The button is
                // hidden so the same review cannot be started again from this screen.
                Intent result=new Intent();
                result.putExtra(getString(R.string.key_review), true);
                setResult(RESULT_OK, result);
                Button button=(Button)findViewById(R.id.reservation_write_or_view_review);
                if(button!=null)
                {
                    button.setVisibility(View.GONE);
                }
            }
        }else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Reacts only when the broadcast's "ref" extra equals the loaded order id. Broadcasts before
     * the first load, or for other orders, are ignored.
     */
    private BroadcastReceiver mGcmNewReservationReceiver=new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String refOrderID=intent.getStringExtra("ref");
            if(refOrderID!=null&&reservation!=null)
            {
                if(refOrderID.compareTo(reservation.orderId)==0)
                {
                    // The flag is set in both cases. If the screen is paused, no fetch happens now
                    // and onResume performs it.
                    needsReservationRefresh=true;
                    if(Utility.isShowing(ReservationItineraryActivity.this)&&!isPaused)
                    {
                        // Posts the view updates and the request to the main thread before
                        // touching loadingView.
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                loadingView.showLoading(getString(R.string.LOADING_FORMAT));
                                reservationApiCall(refOrderID);
                            }
                        });
                    }
                }
            }
        }
    };

    protected void unRegisterGcmNotification()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mGcmNewReservationReceiver);
    }

    protected void registerGcmNotifications()
    {
        LocalBroadcastManager.getInstance(this).registerReceiver(mGcmNewReservationReceiver,
                new IntentFilter(getString(R.string.gcm_new_reservation_message_received)));
    }

    /**
     * A tap anywhere on the map opens the same screen as a marker tap.
     */
    @Override
    public void onMapClick(LatLng latLng)
    {
        launchListingMapActivity();
    }

    @Override
    public boolean onMarkerClick(Marker marker)
    {
        launchListingMapActivity();
        // Returning true consumes the marker click, so the map's default marker behaviour does not
        // also run.
        return true;
    }

    /**
     * Depends on reservation being loaded. It is only reached from the map set up in
     * displayLocation, which runs after a successful load. The exact location is shown, and
     * location sharing is turned off.
     */
    private void launchListingMapActivity()
    {
        Intent intent=new Intent(this, ListingMapActivity.class);
        intent.putExtra(getString(R.string.key_listing), reservation.listingDetail);
        intent.putExtra(getString(R.string.key_location_exact), true);
        intent.putExtra(getString(R.string.key_location_share), false);
        startActivity(intent);
    }

    /**
     * INVISIBLE rather than GONE keeps the scroll view's space in the layout while a failed load
     * hides it.
     */
    private void showContents(boolean mode)
    {
        View view=findViewById(R.id.itinerary_content_scrollview);
        if(view!=null)
        {
            view.setVisibility(mode?View.VISIBLE:View.INVISIBLE);
        }
    }

    private void reservationApiCall(final String orderID)
    {
        // Mode 0 posts to the reservation endpoint and mode 1 to the trip endpoint. Both send the
        // same params and expect the same Reservation model.
        String action=getString(
                reservationMode==0?R.string.api_reservation:R.string.api_trip);
        if(apiManager==null)
        {
            apiManager=ApiManager.getInstance();
        }
        // Clearing first drops params left from an earlier request on the shared manager, such as
        // a previous cancel call.
        apiManager.clearParams();
        apiManager.setParam(getResources().getString(R.string.key_client_id)
                , getResources().getString(R.string.value_client_id));
        apiManager.setParam("order_id", orderID);
        apiManager.setParam("userid"
                , UserCredentials.getInstance().getUserId(this));
        apiManager.setAuthHeader(UserCredentials.getInstance().getAuthenticationToken(this));
        // The failure listener captures orderID so its retry can repeat this exact request.
        apiManager.fetchData(onReservationApiCallSuccess(),
                onReservationApiCallFailure(orderID),
                Reservation.class,
                action,
                Request.Method.POST,
                true);
    }

    private Response.Listener<Reservation> onReservationApiCallSuccess()
    {
        return new Response.Listener<Reservation>()
        {
            @Override
            public void onResponse(Reservation reservation)
            {
                Log.v("Reservation", "onReservationApiCallSuccess");
                // Responses that arrive after the activity stops showing are dropped so no views
                // are updated on a finished screen.
                if(!Utility.isShowing(ReservationItineraryActivity.this))
                {
                    return;
                }
                // A response without an orderId is treated as empty. The previous reservation, if
                // any, stays displayed, and only the loader is hidden.
                if(reservation.orderId!=null)
                {
                    ReservationItineraryActivity.this.reservation=reservation;
                    Log.v(TAG, "Reservation Success");
                    displayItinerary();
                    showContents(true);
                }
                loadingView.hideLoading();
            }
        };
    }

    private Response.ErrorListener onReservationApiCallFailure(final String orderID)
    {
        return new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.e(TAG, "ReservationApiCall Error: "+error.getMessage());
                if(!Utility.isShowing(ReservationItineraryActivity.this))
                {
                    return;
                }
                // Hides any earlier content so stale data is not shown beside the error. The retry
                // action reloads the same order id.
                showContents(false);
                loadingView.hideLoading();
                showNetworkError(findViewById(R.id.root_layout),
                        getString(R.string.RETRY),
                        new SnackBarActionListener()
                        {
                            @Override
                            public void onSnackBarAction()
                            {
                                dismissCurrentSnackBar();
                                loadingView.showLoading(getString(R.string.LOADING_FORMAT));
                                reservationApiCall(orderID);
                            }
                        });
            }
        };
    }

    /**
     * Order matters only for displaySummary, which sets the action bar and header. The analytics
     * screen is tracked after each successful render, so every refresh counts again.
     */
    private void displayItinerary()
    {
        displaySummary();
        displayAvailableOptions();
        displayLocation();
        displayAddress();
        displayCancellationPolicy();
        displayHouseRules();
        Analytics analytics=Analytics.getInstance();
        if(analytics!=null)
        {
            analytics.trackScreen(this, (reservationMode==0)
                    ?Analytics.ScreenType.RESERVATION_ITINERARY_HOST
                    :Analytics.ScreenType.RESERVATION_ITINERARY_GUEST);
        }
    }

    private void displaySummary()
    {
        if(apiManager==null)
        {
            apiManager=ApiManager.getInstance();
        }
        // The person shown is the other party: the guest with host pricing in mode 0, swapped to
        // the host with guest pricing in mode 1.
        User user=reservation.guest;
        Pricing pricing=reservation.hostPricing;
        if(reservationMode==1)
        {
            user=reservation.host;
            pricing=reservation.guestPricing;
        }
        // The plural resource is chosen by pricing.nights, and the count is also passed as the
        // format argument. The subtitle then joins orderStatus and this text with a bullet.
        final String nightsString=getResources()
                .getQuantityString(R.plurals.PLURALS_NIGHT, pricing.nights, pricing.nights);
        getSupportActionBar().setSubtitle(String.format(Locale.getDefault(),
                "%s \u2022 %s",
                reservation.orderStatus,
                nightsString));
        SimpleDraweeView listingImage=(SimpleDraweeView)findViewById(R.id.reservation_listing_image);
        if(listingImage!=null)
        {
            listingImage.setImageURI(Uri.parse(reservation.listingDetail.image));
        }
        SimpleDraweeView profileImage=(SimpleDraweeView)findViewById(R.id.reservation_profile_image);
        if(profileImage!=null)
        {
            profileImage.setImageURI(Uri.parse(user.imageUrl));
            // Tapping the avatar opens the profile of the party shown here.
            profileImage.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showHostOrGuestDetailsScreen();
                }
            });
        }
        TextView profileName=(TextView)findViewById(R.id.reservation_profile_name);
        if(profileName!=null)
        {
            // Falls back to the full name when firstName is not valid.
            profileName.setText(StringUtils.isValid(user.firstName)?user.firstName:user.name);
        }
        TextView listingName=(TextView)findViewById(R.id.reservation_listing_name);
        if(listingName!=null)
        {
            listingName.setText(reservation.listingDetail.listingTitle);
        }
        TextView listingCountry=(TextView)findViewById(R.id.reservation_listing_country);
        if(listingCountry!=null)
        {
            listingCountry.setText(reservation.listingDetail.address);
        }
        TextView checkInTextView=(TextView)findViewById(R.id.reservation_check_in);
        if(checkInTextView!=null)
        {
            // The stored date in dd-MM-yyyy form is rewritten to MMM dd, yyyy, and the listing's
            // check-in time goes on a second line.
            String dateString=Utility.changeDateStringFormat(
                    reservation.checkInDate,
                    "dd-MM-yyyy",
                    "MMM dd, yyyy");
            checkInTextView.setText(String.format(Locale.getDefault(),
                    "%s\n%s",
                    dateString,
                    reservation.listingDetail.checkInTime));
        }
        TextView checkOutTextView=(TextView)findViewById(R.id.reservation_check_out);
        if(checkOutTextView!=null)
        {
            String dateString=Utility.changeDateStringFormat(
                    reservation.checkOutDate,
                    "dd-MM-yyyy",
                    "MMM dd, yyyy");
            checkOutTextView.setText(String.format(Locale.getDefault(),
                    "%s\n%s",
                    dateString,
                    reservation.listingDetail.checkOutTime));
        }
        TextView guestTextView=(TextView)findViewById(R.id.reservation_guests);
        if(guestTextView!=null)
        {
            // Uses the plural resource keyed by totalGuests so singular and plural wording follow
            // the count.
            guestTextView.setText(getResources()
                    .getQuantityString(R.plurals.PLURALS_GUEST,
                            reservation.totalGuests, reservation.totalGuests));
        }
        TextView reservationTimeOrCodeTextView=
                (TextView)findViewById(R.id.reservation_time_or_confirmation_code);
        if(reservationTimeOrCodeTextView!=null)
        {
            reservationTimeOrCodeTextView.setText(reservation.orderId);
        }
        // The deposit rows are only ever made visible here, and only when the amount is positive
        // and deposit info exists. Otherwise they keep whatever visibility they already have.
        if(pricing.securityDepositAmount>0&&reservation.securityDepositInfo!=null)
        {
            View securityDepositHeader=findViewById(R.id.reservation_security_deposit_header);
            if(securityDepositHeader!=null)
            {
                securityDepositHeader.setVisibility(View.VISIBLE);
            }
            TextView securityDepositTextView=(TextView)findViewById(R.id.reservation_security_deposit);
            if(securityDepositTextView!=null)
            {
                // %.0f prints the amount with no decimals, rounding half up, so currency USD with
                // 150.6 shows as USD 151, with the info on the next line.
                securityDepositTextView.setText(String.format(Locale.getDefault(),
                        "%s %.0f\n%s",
                        pricing.currency,
                        pricing.securityDepositAmount,
                        reservation.securityDepositInfo));
            }
            View securityDepositRowView=
                    findViewById(R.id.reservation_security_deposit_row);
            if(securityDepositRowView!=null)
            {
                securityDepositRowView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void displayAvailableOptions()
    {
        Button callButton=(Button)findViewById(R.id.reservation_call_host_or_guest);
        Button emailButton=(Button)findViewById(R.id.reservation_email_host_or_guest);
        Button writeOrViewReviewButton=(Button)findViewById(R.id.reservation_write_or_view_review);
        View sectionForGuest=
                findViewById(R.id.reservation_section_for_guest_cancel_booking);
        // After the check-out date, contact and cancel options are removed and only a pending
        // review remains. Before it, contact is offered and the review button is hidden.
        if(Utility.isPastDate(reservation.checkOutDate, "dd-MM-yyyy"))
        {
            if(callButton!=null)
            {
                callButton.setVisibility(View.GONE);
            }
            if(emailButton!=null)
            {
                emailButton.setVisibility(View.GONE);
            }
            if(sectionForGuest!=null)
            {
                sectionForGuest.setVisibility(View.GONE);
            }
            if(writeOrViewReviewButton!=null)
            {
                writeOrViewReviewButton.setVisibility(View.VISIBLE);
                // Mode 1 checks isHostReviewPending and mode 0 checks isGuestReferencePending.
                // When the flag for the current mode is false, the button is hidden again.
                if(reservationMode==1&&reservation.isHostReviewPending)
                {
                    writeOrViewReviewButton.setText(getString(R.string.WRITE_REVIEW_TEXT));
                }else if(reservationMode==0&&reservation.isGuestReferencePending)
                {
                    writeOrViewReviewButton.setText(getString(R.string.WRITE_REVIEW_TEXT));
                }
                else
                {
                    writeOrViewReviewButton.setVisibility(View.GONE);
                }
            }
        }else
        {
            // The contact buttons name the other party, using the full name rather than the first
            // name used in the summary.
            User user
                    =(reservationMode==0)
                    ?reservation.guest
                    :reservation.host;
            String name=user.name;
            if(callButton!=null)
            {
                callButton.setVisibility(View.VISIBLE);
                callButton.setText(String.format(
                        Locale.getDefault(),
                        "%s %s",
                        getString(R.string.CALL),
                        name));
            }
            if(emailButton!=null)
            {
                emailButton.setVisibility(View.VISIBLE);
                emailButton.setText(String.format(
                        Locale.getDefault(),
                        "%s %s",
                        getString(R.string.EMAIL),
                        name));
            }
            if(sectionForGuest!=null)
            {
                // The cancel section appears only in mode 1, matching the mode check in
                // onClickCancelReservation and reservationCancelCall.
                if(reservationMode==1)
                {
                    sectionForGuest.setVisibility(View.VISIBLE);
                }else
                {
                    sectionForGuest.setVisibility(View.GONE);
                }
            }
            if(writeOrViewReviewButton!=null)
            {
                writeOrViewReviewButton.setVisibility(View.GONE);
            }
        }
    }

    private void displayLocation()
    {
        LocationView locationView
                =(LocationView)findViewById(R.id.section_location);
        if(locationView!=null)
        {
            if(reservationMode==0)
            {
                locationView.setVisibility(View.GONE);
            }else
            {
                // Passes this activity as both map click and marker click listener, so either tap
                // reaches launchListingMapActivity.
                locationView.setLocation(reservation.listingDetail,
                        this, this, true, false);
                locationView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void displayAddress()
    {
        AddressView addressView=(AddressView)findViewById(R.id.section_address);
        if(addressView!=null)
        {
            if(reservationMode==0)
            {
                addressView.setVisibility(View.GONE);
            }else
            {
                addressView.setContent(reservation.listingDetail);
                addressView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void displayCancellationPolicy()
    {
        // Unlike the other sections, this one is shown in both modes, but only when a cancellation
        // policy exists. It is never hidden here.
        if(reservation==null
                ||reservation.listingDetail==null
                ||reservation.listingDetail.cancellationPolicy==null)
        {
            return;
        }
        CancellationPolicyView cancellationPolicyView
                =(CancellationPolicyView)findViewById(R.id.section_cancellation_policy);
        if(cancellationPolicyView!=null)
        {
            cancellationPolicyView.setContent(reservation.listingDetail,
                    new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            onClickShowMoreCancellationPolicy(v);
                        }
                    });
            cancellationPolicyView.setVisibility(View.VISIBLE);
        }
    }

    private void displayHouseRules()
    {
        HouseRulesView houseRulesView
                =(HouseRulesView)findViewById(R.id.reservation_house_rules_section);
        if(houseRulesView!=null)
        {
            if(reservationMode==0)
            {
                houseRulesView.setVisibility(View.GONE);
            }else
            {
                // An empty or invalid rules text hides the section, even in mode 1.
                if(StringUtils.isValid(reservation.listingDetail.houseRules))
                {
                    houseRulesView.setVisibility(View.VISIBLE);
                    houseRulesView.setContent(reservation.listingDetail.houseRules,
                            new OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    onClickShowMoreHouseRules(v);
                                }
                            });
                }else
                {
                    houseRulesView.setVisibility(View.GONE);
                }
            }
        }
    }

    public void onClickShowMoreCancellationPolicy(View view)
    {
        // Stays empty when no listing is loaded, so the dialog opens with a title and no text.
        CharSequence spanned="";
        if(reservation!=null&&reservation.listingDetail!=null)
        {
            List<String> list=reservation.listingDetail.getCancellationPolicyText();
            StringBuilder stringBuilder=new StringBuilder();
            // The policy type is bold with its title below. The text list then follows: for
            // ["A","B","C"] the HTML becomes <b>A</b><br>B<br><br><b>C</b><br>. Html.fromHtml
            // turns it into styled text.
            stringBuilder.append(String.format(Locale.getDefault(),"<b>%s</b><br>%s<br><br>",
                    reservation.listingDetail.getCancellationPolicyType(),
                    reservation.listingDetail.getCancellationPolicyTitle()));
            // Entries alternate between a bold heading and its description
            for(int index=0;index<list.size();index++)
            {
                if(index%2==0)
                {
                    stringBuilder.append(String.format(Locale.getDefault(),
                            "<b>%s</b><br>", list.get(index)));
                }else
                {
                    stringBuilder.append(String.format(Locale.getDefault(),
                            "%s<br><br>", list.get(index)));
                }
            }
            spanned=Html.fromHtml(stringBuilder.toString());
        }
        displayInfoDialog(getString(R.string.CANCELLATION_POLICY_AMN), spanned);
    }

    public void onClickShowMoreHouseRules(View view)
    {
        // Shows the raw rules text. It is reached from the house rules view, which
        // displayHouseRules sets up only after a load.
        displayInfoDialog(getString(R.string.HOUSE_RULES_AMN), reservation.listingDetail.houseRules);
    }

    public void onClickWriteReview(View view)
    {
        Intent intent=new Intent(this, ReservationSubmitReviewActivity.class);
        // The review screen gets the mode and the whole reservation. 8007 links its result back to
        // onActivityResult.
        intent.putExtra(getString(R.string.key_reservation_host_or_guest), reservationMode);
        intent.putExtra(getString(R.string.key_reservation), reservation);
        startActivityForResult(intent, 8007);
    }

    public void onClickCallUser(View view)
    {
        if(reservation!=null)
        {
            String phoneNo=null;
            // Mode 0 dials the guest and mode 1 the host, the same party named on the call button.
            if(reservationMode==0)
            {
                if(reservation.guest!=null)
                {
                    phoneNo=reservation.guest.phoneNo;
                }
            }else
            {
                if(reservation.host!=null)
                {
                    phoneNo=reservation.host.phoneNo;
                }
            }
            if(StringUtils.isValid(phoneNo))
            {
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call.
                Intent intent=new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(String.format("tel:%s", phoneNo)));
                // The resolveActivity check skips the launch on devices with no dialer, where
                // startActivity would throw ActivityNotFoundException.
                if(intent.resolveActivity(getPackageManager())!=null)
                {
                    startActivity(intent);
                }
            }
        }
    }

    public void onClickEmailUser(View view)
    {
        if(reservation!=null)
        {
            String email=null;
            if(reservationMode==0)
            {
                if(reservation.guest!=null)
                {
                    email=reservation.guest.email;
                }
            }else
            {
                if(reservation.host!=null)
                {
                    email=reservation.host.email;
                }
            }
            if(StringUtils.isValid(email))
            {
                // SENDTO with a bare mailto: limits the choice to email apps. The recipient goes
                // in EXTRA_EMAIL as a one-element array.
                Intent intent=new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                // As with calling, a device without a matching email app simply does nothing.
                if(intent.resolveActivity(getPackageManager())!=null)
                {
                    startActivity(intent);
                }
            }
        }
    }

    public void onClickViewMessages(View view)
    {
        if(reservation!=null)
        {

            Intent intent=new Intent(this, RTConversationActivity.class);
            // CLEAR_TOP reuses an existing conversation screen in the task and drops activities
            // above it, instead of stacking a duplicate.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The conversation is identified by the reservation's orderId, and is_order_id marks
            // the id as an order id.
            intent.putExtra("is_order_id", true);
            intent.putExtra("conversation_id", reservation.orderId);
            User user=(reservationMode==0)
                    ?reservation.guest:reservation.host;
            intent.putExtra("user_name", user.name);
            // True for mode 0 and false for mode 1, matching the side whose counterpart is named
            // in user_name.
            intent.putExtra("is_host_view",reservationMode!=1);
            startActivity(intent);
        }
    }

    public void onClickCancelReservation(View view)
    {
        // Only mode 1 can cancel. In mode 0 the click does nothing.
        if(reservationMode==1)
        {
            displayCancelReservationConfirmation();
        }
    }

    private void showHostOrGuestDetailsScreen()
    {
        Intent intent=new Intent(this, UserProfileActivity.class);

        // The mode sent to the profile screen is inverted: mode 1 opens the host with key_mode 0,
        // and mode 0 opens the guest with key_mode 1.
        if(reservationMode==1)
        {
            intent.putExtra(getString(R.string.key_mode), 0);
            intent.putExtra(getString(R.string.key_uid), reservation.host.uniqueId);
            intent.putExtra(getString(R.string.key_user_name), reservation.host.name);
        }else
        {
            intent.putExtra(getString(R.string.key_mode), 1);
            intent.putExtra(getString(R.string.key_uid), reservation.guest.uniqueId);
            intent.putExtra(getString(R.string.key_user_name), reservation.guest.name);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void displayCancelReservationConfirmation()
    {
        final Dialog alertDialog=new Dialog(this);
        // The no-title feature has to be requested before setContentView, as Android rejects
        // window features once content is added.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.action_confirmation_dialog);
        Window window=alertDialog.getWindow();
        // Widens the dialog to the screen width by editing the window attributes before show.
        window.getAttributes().width= WindowManager.LayoutParams.MATCH_PARENT;
        TextView headingTextView=(TextView)alertDialog.findViewById(R.id.dialog_title);
        headingTextView.setText(getString(R.string.ALERT_CANCEL_BOOKING));
        headingTextView.setVisibility(View.VISIBLE);
        TextView cancelReservationTextView=(TextView)alertDialog.findViewById(R.id.dialog_content);
        cancelReservationTextView.setText(getString(R.string.ALERT_NO_CANCEL_UNDO));
        Button noButton=(Button)alertDialog.findViewById(R.id.dialog_no);
        Button yesButton=(Button)alertDialog.findViewById(R.id.dialog_yes);
        noButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                alertDialog.dismiss();
            }
        });
        yesButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Dismisses first so the confirmation is gone before the loader appears. The
                // request is not sent if the user picks no.
                alertDialog.dismiss();
                reservationCancelCall();
            }
        });
        alertDialog.show();
    }

    private void displayCancelReservationResult()
    {
        // This activity implements the fragment's dismiss listener, and onActionDialogDismiss ends
        // the screen after it closes.
        HAActionResultDialogFragment dialogFragment
                =HAActionResultDialogFragment.newInstance(getString(R.string.CANCELLED_BOOKING_CONFIRMATION)
                ,getString(R.string.REFUNT_TEXT),R.drawable.decline_cross);
        dialogFragment.show(getFragmentManager(),"RESULT_DIALOG");
    }

    @Override
    public void onActionDialogDismiss(int mode)
    {
        // The mode argument is ignored. Any dismissal returns RESULT_OK with key_refresh so the
        // caller reloads its list, then the activity finishes.
        Intent intent=new Intent();
        intent.putExtra(getString(R.string.key_refresh), true);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void reservationCancelCall()
    {
        // Repeats the mode 1 check, so even a direct call cannot cancel from mode 0.
        if(reservation!=null&&reservationMode==1)
        {
            loadingView.showLoadingAsToast(getString(R.string.LOADING_FORMAT), false);
            String action=getResources().getString(R.string.api_cancel_reservation);
            if(apiManager==null)
            {
                apiManager=ApiManager.getInstance();
            }
            apiManager.clearParams();
            apiManager.setParam(getResources().getString(R.string.key_client_id)
                    , getResources().getString(R.string.value_client_id));
            // Unlike the load request, no user id param is sent; the order id and the auth header
            // identify the request.
            apiManager.setParam(getResources().getString(R.string.key_order_id), reservation.orderId);
            apiManager.setAuthHeader(user.getAuthenticationToken(this));
            apiManager.fetchData(onReservationCancelSuccess(),
                    onReservationCancelFailure(),
                    ReservationStatus.class,
                    action,
                    Request.Method.POST);
        }
    }

    private Response.Listener<ReservationStatus> onReservationCancelSuccess()
    {
        return new Response.Listener<ReservationStatus>()
        {
            @Override
            public void onResponse(ReservationStatus reservationStatus)
            {
                if(!Utility.isShowing(ReservationItineraryActivity.this))
                {
                    return;
                }
                loadingView.hideLoading();
                // The server can answer without error but refuse the cancel. Its errorMessage is
                // then shown in a modal alert, and the screen stays open.
                if(reservationStatus.reservationCancelled)
                {
                    // The ApiManager cache is cleared before the result dialog, so later fetches
                    // do not reuse data from before the cancellation.
                    apiManager.clearCache();
                    displayCancelReservationResult();
                }else
                {
                    showModalAlert(null,reservationStatus.errorMessage);
                }
            }
        };
    }

    private Response.ErrorListener onReservationCancelFailure()
    {
        return new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                if(!Utility.isShowing(ReservationItineraryActivity.this))
                {
                    return;
                }
                loadingView.hideLoading();
                // No retry action is passed, so after a failed cancel the user must start the
                // confirmation again.
                showNetworkError(findViewById(R.id.root_layout),null,null);
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning true without inflating a menu keeps an empty options menu. The Up button is
        // still handled by onOptionsItemSelected.
        return true;
    }
}
