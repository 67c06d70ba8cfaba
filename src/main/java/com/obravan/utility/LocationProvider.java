/*
 * Obtains the device location through Google Play services and turns it into addresses, or turns
 * typed place names into coordinates, reporting every result to registered listeners.
 * getCurrentLocationAddress checks location settings, takes the last known fix or waits for a
 * fresh one, then reverse-geocodes it with the platform Geocoder and falls back to an HTTP
 * geocoding request when that yields nothing. getLocation goes the other way, with the same
 * Geocoder-then-HTTP fallback. The client must be connected by onActivityResume before lookups and
 * is disconnected by onActivityPause; currentLocation, currentAddress and
 * getCurrentLocationInProgress carry state between the callbacks and the background tasks.
 */
package com.obravan.utility;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.IntentSender;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.model.LatLng;
import com.obravan.main.MainApplication;
import com.obravan.main.R;
import com.obravan.models.UserCredentials;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationProvider implements LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {


    /**
     * Stays null when Play services was unavailable at construction; onActivityPause and
     * onActivityResume check for that.
     */
    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;
    /**
     * Every broadcast goes to all entries; addListener keeps nulls and duplicates out.
     */
    private ArrayList<LocationManagerListener> mListeners = new ArrayList<>();
    /**
     * Set when no last known fix exists, so the next onLocationChanged also starts the address
     * lookup, then cleared so it runs once.
     */
    private boolean getCurrentLocationInProgress = false;
    private Activity currentActivity;

    /**
     * Most recent fix, reused by GetAddressTask when it falls back to the HTTP reverse lookup.
     */
    private Location currentLocation;
    /**
     * Query text of the latest getLocation call, read by GetLocationTask when it falls back, since
     * its onPostExecute only gets the failed result.
     */
    private String currentAddress;

    public LocationProvider(Activity activity) {
        currentActivity = activity;
        if (servicesConnected()) {
            googleApiClient = new GoogleApiClient.Builder(MainApplication.getInstance().getApplicationContext())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        // Create the LocationRequest object
        locationRequest = LocationRequest.create();
        if (locationRequest != null) {
            // Use balanced power accuracy
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            // Set the update interval to 5 seconds
            locationRequest.setInterval(5 * 1000);
            // Set the fastest update interval to 1 second
            locationRequest.setFastestInterval(1 * 1000);
        }
    }

    private void addListener(LocationManagerListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    private void removeListener(LocationManagerListener listener) {
        if (listener != null && mListeners.contains(listener)) {
            mListeners.remove(listener);
        }
    }

    /**
     * Each broadcast method calls one callback on every listener; the address callbacks differ by
     * direction: OnLocationAddressReceived for coordinates to address, OnAddressLocationReceived
     * for place name to coordinates.
     */
    private void broadcastGooglePlayServicesError() {
        for (LocationManagerListener l : mListeners) {
            l.OnGooglePlayServicesError();
        }
    }

    private void broadcastErrorMessage(Error error) {
        for (LocationManagerListener l : mListeners) {
            l.OnLocationErrorOccurs(error);
        }
    }

    private void broadcastLocationReceivedMessage(Location location) {
        for (LocationManagerListener l : mListeners) {
            l.OnLocationChanged(location);
        }
    }

    private void broadcastAddressReceivedMessage(Address address) {
        for (LocationManagerListener l : mListeners) {
            l.OnLocationAddressReceived(address);
        }
    }

    private void broadcastAddressLocationReceivedMessage(Address address) {
        for (LocationManagerListener l : mListeners) {
            l.OnAddressLocationReceived(address);
        }
    }

    /**
     * Updates are stopped while the client is still connected, because stopPeriodicUpdates only
     * removes them from a connected client; disconnecting first would leave nothing to stop.
     */
    public void onActivityPause(LocationManagerListener listener) {
        removeListener(listener);
        if (googleApiClient != null && googleApiClient.isConnected()) {
            stopPeriodicUpdates();
            googleApiClient.disconnect();
        }
    }

    /**
     * Connecting leads to onConnected, which starts periodic updates, so each resume yields at
     * least one OnLocationChanged broadcast once a fix arrives.
     */
    public void onActivityResume(LocationManagerListener listener) {
        addListener(listener);
        if (googleApiClient != null &&
                !googleApiClient.isConnected() &&
                !googleApiClient.isConnecting()) {
            googleApiClient.connect();
        }
    }

    /**
     * Returns true only when Play services reports success. A user-resolvable problem shows the
     * platform error dialog with request code 9000 and reports a Play services error; an
     * unresolvable one, or one with no dialog, reports a generic error instead.
     */
    private boolean servicesConnected() {
        // Check that Google Play services is available
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int resultCode = googleAPI.isGooglePlayServicesAvailable(MainApplication.getInstance().getApplicationContext());

        // If Google Play services is available
        if (com.google.android.gms.common.ConnectionResult.SUCCESS == resultCode) {
            // Log the status
            Log.d("obravan", "Google Play services is available");
            return true;
        } else if (googleAPI.isUserResolvableError(resultCode)) {
            Dialog dialog = googleAPI.getErrorDialog(currentActivity, resultCode, 9000);
            if (dialog != null) {
                dialog.show();
                broadcastGooglePlayServicesError();
                return false;
            }
        }
        broadcastErrorMessage(new Error("Google Play services was not available for some reason"));
        return false;
    }

    /**
     * Both start and stop hooks do nothing; connection handling lives in the resume and pause
     * hooks.
     */
    public void onActivityStart(LocationManagerListener listener){}

    public void onActivityStop(LocationManagerListener listener){}



    /**
     * The result arrives asynchronously through the listener: OnLocationAddressReceived with an
     * address, or null when both geocoding paths fail, or OnLocationErrorOccurs.
     */
    public void getCurrentLocationAddress(final LocationManagerListener listener) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
            if (!Geocoder.isPresent()) {
                broadcastErrorMessage(new Error("No geocoder is present"));
                return;
            }
        }

        // Repeats the Play services check on every request, so the error dialog can appear again
        // on each call.
        if (servicesConnected()) {

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .setAlwaysShow(true)
                    .addLocationRequest(locationRequest);

            /**
             * Find out if the location device settings are enabled.
             */
            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult locationSettingsResult) {

                    final com.google.android.gms.common.api.Status status = locationSettingsResult.getStatus();
                    // Only SUCCESS registers the listener; the other two cases return without
                    // notifying it, and nothing here retries once the settings dialog closes.
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            addListener(listener);
                            try {
                                // getLastLocation returns null when no fix is cached; in that case
                                // the lookup waits for the next onLocationChanged instead.
                                currentLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                                if (currentLocation != null) {
                                    (new GetAddressTask(currentActivity)).execute(currentLocation);
                                } else {
                                    getCurrentLocationInProgress = true;
                                    startPeriodicUpdates();
                                }
                            } catch (SecurityException ex) {
                                Log.e("LocationProvider", ex.getMessage());
                                broadcastErrorMessage(new Error(ex.getMessage()));
                            } catch (Exception ex) {
                                Log.e("LocationProvider", ex.getMessage());
                                broadcastErrorMessage(new Error(ex.getMessage()));
                            }
                            break;

                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            break;

                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                // Asks the user to enable location settings; the outcome goes to
                                // the activity's result handler with request code 104.
                                status.startResolutionForResult(currentActivity, 104);
                            } catch (IntentSender.SendIntentException e) {
                                broadcastErrorMessage(new Error("Location device settings resolution silent fail"));
                            }
                            break;
                    }
                }
            });
        }
    }

    /**
     * Returns without requesting updates when PermissionsUtil.doLocationAccessCheck fails or no
     * request object exists; a SecurityException is only logged, so a waiting lookup then gets no
     * callback.
     */
    private void startPeriodicUpdates() {
        if (!PermissionsUtil.doLocationAccessCheck(currentActivity, true) || locationRequest == null)
        {
            return;
        }

        try{
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        }  catch (SecurityException ex) {
            Log.e("LocationProvider", ex.getMessage());
        }
    }

    /**
     * Called with a client that may have disconnected meanwhile, so removal is done only while it
     * is connected.
     */
    private void stopPeriodicUpdates() {
        if (googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    googleApiClient, this);
        }
    }

    //---------- Implement LocationListener
    // Define the callback method that receives location updates
    @Override
    public void onLocationChanged(Location location) {
        Log.d("Location Update", "CHANGED");

        // Stored before the address task starts, because GetAddressTask's fallback reads
        // currentLocation rather than its own argument.
        this.currentLocation = location;

        // Updates are one-shot: the first fix stops them, so each start yields a single location.
        stopPeriodicUpdates();

        broadcastLocationReceivedMessage(location);

        if (getCurrentLocationInProgress) {
            getCurrentLocationInProgress = false;
            (new GetAddressTask(currentActivity)).execute(currentLocation);
        }
    }

    // Implement the helper callback methods

    @Override
    public void onConnected(Bundle bundle) {
        Log.d("LocationProvider", "connected");
        // Starts updates on every connect, whether or not an address lookup is pending.
        startPeriodicUpdates();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d("LocationProvider", "connection failed");
        // A resolvable failure opens the resolution screen with request code 9001; otherwise
        // listeners get an error carrying the numeric code.
        if (connectionResult.hasResolution()) {
            try {
                // Start an Activity that tries to resolve the error
                connectionResult.startResolutionForResult(currentActivity, 9001);
            }catch (IntentSender.SendIntentException e) {
                // Log the error
                e.printStackTrace();
            }

        } else {
            // Log the error
            Log.v("geocoder error code" + connectionResult.toString(), String.valueOf(connectionResult.getErrorCode()));
            broadcastErrorMessage(new Error("geocoder error code" + String.valueOf(connectionResult.getErrorCode())));
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d("LocationProvider", "connection suspended");
    }

    private LatLng getLocationFromString(String inputLocation) throws IOException, JSONException {
        // The URL is SERVER_URL plus the geocode path resource followed by the URL-encoded place
        // name and the device language from UserCredentials.
        final String geocodeUrl = String.format(Locale.getDefault()
                , "%saddress=%s&language=%s"
                , com.obravan.main.BuildConfig.SERVER_URL + currentActivity.getString(R.string.google_gecode_url)
                , URLEncoder.encode(inputLocation, "UTF-8")
                , UserCredentials.getInstance().getDeviceLanguage(MainApplication.getInstance()));

        HttpURLConnection con = (HttpURLConnection) new URL(geocodeUrl).openConnection();
        try {
        con.setRequestMethod("GET");
        con.connect();

        // The body is read one byte at a time, each byte cast to a char.
        InputStream inputStream = con.getInputStream();
        if (inputStream != null) {
            StringBuilder buf = new StringBuilder();
            int ch;
            while ((ch = inputStream.read()) != -1) {
                buf.append((char) ch);
            }
            inputStream.close();
            String response = buf.toString();
            Log.v("response:", response);
            JSONObject jsonObject = new JSONObject(response);
            // Takes the first entry of results; an empty results array makes getJSONObject(0)
            // throw JSONException, which the calling task catches and turns into null.
            double lng = ((JSONArray) jsonObject.get("results")).getJSONObject(0)
                    .getJSONObject("geometry").getJSONObject("location")
                    .getDouble("lng");
            double lat = ((JSONArray) jsonObject.get("results")).getJSONObject(0)
                    .getJSONObject("geometry").getJSONObject("location")
                    .getDouble("lat");
            return new LatLng(lat, lng);
        }
        // Reached only when the connection supplies no input stream; disconnect in finally runs on
        // every return and exception path.
        return null;
        } finally {
            con.disconnect();
        }
    }

    private List<Address> getStringFromLocation(double lat, double lng) throws IOException, JSONException {
        // Coordinates must use a dot as decimal separator in the URL
        final String reverseGeocodeUrl = String.format(Locale.US
                , "%slatlng=%f,%f&language=%s"
                , com.obravan.main.BuildConfig.SERVER_URL + currentActivity.getString(R.string.google_gecode_url)
                , lat
                , lng
                , UserCredentials.getInstance().getDeviceLanguage(MainApplication.getInstance()));
        Log.v("reversegGecodeUrl=", reverseGeocodeUrl);
        HttpURLConnection con = (HttpURLConnection) new URL(reverseGeocodeUrl).openConnection();
        try {
        con.setRequestMethod("GET");
        con.connect();

        InputStream inputStream = con.getInputStream();
        if (inputStream != null) {
            StringBuilder buf = new StringBuilder();
            int ch;
            // The body is decoded as UTF-8 through a reader, unlike the forward lookup.
            InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
            while ((ch = reader.read()) != -1) {
                buf.append((char) ch);
            }
            reader.close();
            String response = buf.toString();
            Log.v("response:", response);
            JSONObject jsonObject = new JSONObject(response);
            List<Address> listAddress = new ArrayList<Address>();
            // Any status other than OK, compared ignoring case, returns an empty list rather than
            // null.
            if ("OK".equalsIgnoreCase(jsonObject.getString("status"))) {
                JSONArray results = jsonObject.getJSONArray("results");
                for (int i = 0; i < results.length(); i++) {
                    JSONObject result = results.getJSONObject(i);
                    Address address = new Address(Locale.getDefault());
                    JSONArray addressComponents = result.getJSONArray("address_components");
                    String streetName = "";
                    String streetNumber = "";
                    // A component can list several types; each type is checked, and a later
                    // locality component overwrites an earlier one.
                    for (int j = 0; j < addressComponents.length(); j++) {
                        JSONObject arrayItem = addressComponents.getJSONObject(j);
                        JSONArray types = arrayItem.getJSONArray("types");
                        for(int k = 0; k < types.length(); k++){
                            String type = types.getString(k);
                            if (type.equals("locality"))
                                address.setLocality(arrayItem.getString("long_name"));
                            else if(type.equals("street_number"))
                                streetNumber = arrayItem.getString("long_name");
                            else if(type.equals("route"))
                                streetName = arrayItem.getString("long_name");
                        }
                    }
                    // Example: route "Main Street" and street_number "12" give "Main Street 12";
                    // with neither present the line is a single space.
                    address.setAddressLine(0, streetName +" " +streetNumber);
                    address.setLatitude(result.getJSONObject("geometry")
                            .getJSONObject("location").getDouble("lat"));
                    address.setLongitude(result.getJSONObject("geometry")
                            .getJSONObject("location").getDouble("lng"));
                    listAddress.add(address);
                }
            }
            return listAddress;
        }
        return null;
        } finally {
            con.disconnect();
        }
    }

    /**
     * The listener is registered only when the Geocoder and Play services checks pass; otherwise
     * only already registered listeners hear the error.
     */
    public void getLocation(LocationManagerListener listener, final String inputLocation) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
            if (!Geocoder.isPresent()) {
                broadcastErrorMessage(new Error("No geocoder is present"));
                return;
            }
        }

        if (servicesConnected()) {
            // Kept for the HTTP fallback, so a second call before the first finishes makes that
            // fallback use the newer text.
            currentAddress = inputLocation;
            addListener(listener);
            new GetLocationTask(currentActivity.getBaseContext())
                    .execute(inputLocation);
        }
    }

    /**
     * HTTP fallback for place name to coordinates: the result carries the coordinates and the
     * query text as its locality, or null on IO or JSON failure, and is broadcast either way.
     */
    protected class GeocodeCustomLocationTask extends AsyncTask<String, Void, Address> {
        Context localContext;

        public GeocodeCustomLocationTask(Context context) {
            localContext = context;

        }

        @Override
        protected Address doInBackground(String... params) {
            Address adrs = null;
            String location = params[0];
            try {

                LatLng latLng = getLocationFromString(location);
                if (latLng != null) {
                    adrs = new Address(Locale.getDefault());
                    adrs.setLatitude(latLng.latitude);
                    adrs.setLongitude(latLng.longitude);
                    adrs.setLocality(location);
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return adrs;
        }

        @Override
        protected void onPostExecute(Address address) {
            broadcastAddressLocationReceivedMessage(address);
        }
    }

    /**
     * First attempt for place name to coordinates, using the platform Geocoder with at most one
     * match; the query text replaces the match's locality.
     */
    protected class GetLocationTask extends AsyncTask<String, Void, Address> {
        Context localContext;

        public GetLocationTask(Context context) {
            localContext = context;
        }

        @Override
        protected Address doInBackground(String... params) {
            Geocoder geocoder = new Geocoder(localContext, Locale.getDefault());
            List<Address> addresses = null;
            String location = params[0];
            try {
                addresses = geocoder.getFromLocationName(location, 1);
            } catch (IOException ioException) {
                Log.e("obravan", "IO Exception in Geocoder.getFromLocation()");
                ioException.printStackTrace();
                Log.v("", "IO Exception in Geocoder.getFromLocation()");
                return null;
            } catch (IllegalArgumentException e) {
                Log.e("obravan", "could not found lat long");
                e.printStackTrace();
                return null;
            }

            if (addresses != null && addresses.size() > 0) {
                Address adrs = addresses.get(0);
                if (adrs != null){
                    adrs.setLocality(location);
                    return adrs;
                }
            } else {
                Log.v("", "no lat long found");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Address address) {

            // A missing result or one without both coordinates triggers the HTTP fallback; only a
            // complete result is broadcast directly.
            if (address == null || !address.hasLatitude() || !address.hasLongitude())
            {
                (new GeocodeCustomLocationTask(currentActivity.getBaseContext())).execute(currentAddress);
            } else {
                broadcastAddressLocationReceivedMessage(address);
            }
        }
    }

    /**
     * First attempt for coordinates to address, using the platform Geocoder with at most one
     * match.
     */
    protected class GetAddressTask extends AsyncTask<Location, Void, Address> {
        Context localContext;

        public GetAddressTask(Context context) {
            // Set the context to the one passed in

            localContext = context;

        }

        @Override
        protected Address doInBackground(Location... params) {
            Geocoder geocoder = new Geocoder(localContext, Locale.getDefault());
            List<Address> addresses = null;
            Location location = params[0];
            try {
                addresses = geocoder.getFromLocation(
                        location.getLatitude(),
                        location.getLongitude(),
                        // Return 1 address.
                        1);
            } catch (IOException ioException) {
                Log.e("obravan", "IO Exception in Geocoder.getFromLocation()");
                ioException.printStackTrace();
                Log.v("", "IO Exception in Geocoder.getFromLocation()");
                return null;
            } catch (IllegalArgumentException e) {
                Log.e("obravan", currentActivity.getString(R.string.illegal_argument_exception,location.getLatitude(), location.getLongitude()));
                e.printStackTrace();
                return null;
            }

            if (addresses != null && addresses.size() > 0) {
                Address adrs = addresses.get(0);
                // The fix's own coordinates overwrite those of the match, so listeners see where
                // the device was rather than where the address lies.
                adrs.setLatitude(location.getLatitude());
                adrs.setLongitude(location.getLongitude());
                return addresses.get(0);
            }

            Log.v("", currentActivity.getString(R.string.no_address_found));
            return null;

        }

        @Override
        protected void onPostExecute(Address address) {

            // Falls back to the HTTP reverse lookup when the Geocoder found nothing; if
            // currentLocation is also null, the null result is broadcast as is.
            if (address == null && currentLocation != null)
            {
                (new GecodeCustomAddressTask(currentActivity.getBaseContext())).execute(currentLocation);
            } else {
                broadcastAddressReceivedMessage(address);
            }

        }
    }

    /**
     * HTTP fallback for coordinates to address: returns the first parsed address, or null for an
     * empty list, a missing body or an IO or JSON failure, and broadcasts it either way.
     */
    protected class GecodeCustomAddressTask extends AsyncTask<Location, Void, Address> {
        Context localContext;

        public GecodeCustomAddressTask(Context context) {
            localContext = context;
        }

        @Override
        protected Address doInBackground(Location... params) {
            Address address = null;
            Location loc = params[0];

            try {
                List<Address> addresses = null;

                addresses = getStringFromLocation(loc.getLatitude(),loc.getLongitude());
                if (addresses != null && addresses.size() > 0) {
                    address = addresses.get(0);
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return address;
        }

        @Override
        protected void onPostExecute(Address addressName) {
            broadcastAddressReceivedMessage(addressName);
        }

    }

    /**
     * Callbacks run on the main thread when they come from onPostExecute, or from the Play
     * services callbacks for location changes and errors.
     */
    public interface LocationManagerListener {
        void OnLocationChanged(Location location);
        void OnLocationAddressReceived(Address address);
        void OnAddressLocationReceived(Address address);
        void OnLocationErrorOccurs(Error error);
        void OnGooglePlayServicesError();
    }
}
