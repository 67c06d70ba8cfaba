/*
 * Wraps Firebase Realtime Database and Firebase Auth for the app. A lazily created singleton holds
 * a root reference under a path that depends on the build; auth sets it and unauth clears it. Auth
 * signs in with a cached custom token, or fetches one from the backend through ApiManager with a
 * bounded number of retries, and it announces sign-in and sign-out through local broadcasts. The
 * static delete, save, query and observe helpers resolve a list of path segments under that root
 * and take their fallback branches until auth has set it. Observe attaches a persistent listener
 * to an HAFirebaseModel and rebroadcasts each update, while conversation threads are observed
 * separately under a per-user path.
 */
package com.obravan.firebase;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.obravan.main.MainApplication;
import com.obravan.main.R;
import com.obravan.models.UserCredentials;
import com.obravan.models.api.ApiManager;
import com.obravan.models.api.AuthData;
import com.obravan.utility.SystemUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class HAFirebaseManager {

    private static String TAG = "FIREBASE_MANAGER";

    /**
     * Created lazily by getInstance; the static helpers reach the root reference and auth state
     * through it.
     */
    private static HAFirebaseManager sharedInstance;

    /**
     * Root reference under the environment path. It is null until startFirebaseService runs and is
     * set back to null by endFirebaseService, and every static helper checks it before making any
     * database call.
     */
    private DatabaseReference firebase;
    /**
     * Cached by getFirebaseDatabaseInstance so that persistence is switched on only once, at
     * creation.
     */
    private FirebaseDatabase _database;

    private ApiManager apiManager;
    /**
     * Static, so only one listener is registered with FirebaseAuth at a time;
     * requestFirebaseUnauthentication removes it and resets it to null.
     */
    private static FirebaseAuth.AuthStateListener authStateListener;
    /**
     * Counts token fetches since the last successful sign-in; the auth listener resets it to 0
     * when it sees a user.
     */
    private int firebaseTokenAttempts = 0;
    /**
     * With the check attempts > 1 in requestFirebaseToken, counts 0 and 1 pass and 2 stops, so at
     * most two fetches run between successful sign-ins.
     */
    private static int kAllowedFirebaseTokenAttempts = 1;

    /**
     * Ids of threads that got a listener through observeConversationThread; an id has one entry
     * however many listeners were added for it.
     */
    private HashSet<String> observedConversationThreads = new HashSet<>();

    /**
     * Walks the segments in order with child, so ["users", "42"] gives root/users/42. Any
     * exception, including the one a null list causes in the loop, is logged and returns null, and
     * every caller returns on null before touching the database. The logged text drops the list
     * brackets and masks characters other than letters, digits, comma, underscore and space with
     * '*', so [users, a.b] is logged as INVALID PATH [users, a*b].
     */
    private static DatabaseReference addPathsTo(DatabaseReference ref, List<String> paths){
        try {
            for (String key : paths) {
                ref = ref.child(key);
            }
            return ref;
        }
        catch (Exception ex){
            if (paths != null){
                String str = paths.toString();
                if (str != null){
                    str = String.format("INVALID PATH [%s]", str.replaceAll("(^\\[|\\]$)","")
                            .replaceAll("[^a-zA-Z0-9,_ ]","*"));
                    Crashlytics.log(str);
                    Log.e(TAG, str);
                }
            }
            Crashlytics.logException(ex);
            return null;
        }
    }

    /**
     * Firebase accepts setPersistenceEnabled only before the instance is otherwise used, so it is
     * called once, right when the instance is first fetched and cached.
     */
    public FirebaseDatabase getFirebaseDatabaseInstance() {
        if (_database == null){
            _database = FirebaseDatabase.getInstance();
            _database.setPersistenceEnabled(true);
        }
        return _database;
    }

    public static HAFirebaseManager getInstance() {
        if(sharedInstance == null)
        {
            sharedInstance = new HAFirebaseManager();
        }
        return sharedInstance;
    }

    /**
     * The completion runs at once only when the service is already started; otherwise success is
     * reported by the authenticated broadcast from the auth listener.
     */
    public void auth(Context context, final HAFirebaseRunnable completion){
        startFirebaseService(context, completion);
    }

    /**
     * Signs out and drops the root reference, then runs the completion, all synchronously.
     */
    public void unauth(final HAFirebaseRunnable completion){
        endFirebaseService();
        if (completion != null) {
            completion.run();
        }
    }

    /**
     * Removes the value at the path under the root. If no root is set, the completion runs at
     * once. If the path cannot be built, the method returns without running it. Otherwise it runs
     * on the Firebase callback once the removal finishes.
     */
    public static void delete(List<String> paths, final Runnable completion){
        final HAFirebaseOpResults results = new HAFirebaseOpResults();

        DatabaseReference ref = getInstance().firebase;
        if (ref != null){
            ref = addPathsTo(ref, paths);
            if (ref == null){
                return;
            }
            ref.removeValue(new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if (completion != null) {
                        results.result = databaseError != null;
                        completion.run();
                    }
                }
            });
        }
        else {
            if (completion != null) {
                results.result = false;
                completion.run();
            }
        }
    }

    /**
     * Merges values into the node at the path, or into a new child with a generated key when push
     * is true, and returns that node's key: the generated key after a push, otherwise the node's
     * own last segment. The key is read right after updateChildren is issued, without waiting for
     * the write. Returns null when no root is set, after running the completion, or when the path
     * cannot be built, without running it.
     */
    public static String save(List<String> paths, boolean push, HashMap<String, Object> values,
                              final Runnable completion){
        String key = null;
        if (getInstance().firebase != null){
            final HAFirebaseOpResults results = new HAFirebaseOpResults();

            DatabaseReference ref = addPathsTo(getInstance().firebase, paths);
            if (ref == null){
                return null;
            }

            if (push) {
                ref = ref.push();
            }
            ref.updateChildren(values, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if (completion != null) {
                        results.result = databaseError != null;
                        completion.run();
                    }
                }
            });

            key = ref.getKey();
        }
        else {
            if (completion != null) {
                completion.run();
            }
        }
        return key;
    }

    /**
     * Reads the filtered node once. The runnable receives a result through its data field, with
     * result true and info set to the raw snapshot value, and is then run. The runnable is never
     * called when no root is set, when the path cannot be built, or when the read is cancelled.
     */
    public static void query(List<String> paths, HashMap<String, String> filters, final HAFirebaseRunnable runnable){
        DatabaseReference ref = getInstance().firebase;
        if (ref != null){
            ref = addPathsTo(ref, paths);
            if (ref == null){
                return;
            }

            Query query = addFilters(ref, filters);
            final Query finalQuery = query;
            query.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    Object info = dataSnapshot.getValue();

                    final HAFirebaseOpResults results = new HAFirebaseOpResults();
                    results.info = info;
                    results.result = true;
                    finalQuery.removeEventListener(this);

                    if (runnable != null) {
                        runnable.data = results;
                        runnable.run();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    finalQuery.removeEventListener(this);
                }
            });
        }
    }

    /**
     * Starts a persistent listener for a model and returns the reference it was built on. A model
     * whose valueEventListener is already set is left as it is and its stored reference is
     * returned, so repeated calls never stack listeners. Filters, then minimum limits, then
     * maximum limits are chained onto the query. When no root is set, no listener is added and the
     * model's reference becomes null.
     */
    public static DatabaseReference observe(final HAFirebaseModel firebaseModelObject,
                                            List<String> paths,
                                            HashMap<String, String> filters,
                                            HashMap<String,Object> minimumLimits,
                                            HashMap<String, Object> maximumLimits) {
        if (firebaseModelObject.valueEventListener != null) {
            return firebaseModelObject.reference;
        }

        DatabaseReference ref = getInstance().firebase;
        if (ref != null){
            ref = addPathsTo(ref, paths);
            if (ref == null){
                return null;
            }

            Query query = addFilters(ref, filters);
            query = addMinimumLimits(query, minimumLimits);
            query = addMaximumLimits(query, maximumLimits);

            // Each change is decoded by the model, cached as its last data and broadcast locally
            // under the model's broadcast key. The result object and the model's key go in as
            // extras named by string resources, which receivers must use to read them.
            firebaseModelObject.valueEventListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Object info = dataSnapshot.getValue();

                    final HAFirebaseOpResults results = new HAFirebaseOpResults();
                    results.info = firebaseModelObject.decodeValue(info);
                    results.result = true;

                    firebaseModelObject.setLastData(results.info);

                    // broadcast the event so that the data that the user has subscribed to
                    // may update there UI
                    final Context context = MainApplication.getInstance();
                    String broadcastKey = firebaseModelObject.updateBroadcastEventKey();

                    Intent intent = new Intent(broadcastKey);
                    intent.putExtra(context.getString(R.string.firebase_result_key), results);
                    intent.putExtra(context.getString(R.string.firebase_key_key), firebaseModelObject.getKey());
                    LocalBroadcastManager
                            .getInstance(context)
                            .sendBroadcast(intent);

                    Log.v(TAG, "Observe onDataChange");
                }

                // On cancel the listener is detached and cleared, so a later observe call on the
                // same model registers a fresh listener instead of returning early.
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(TAG,  "Observe onCancelled: " + databaseError.getMessage());
                    if (firebaseModelObject.reference != null && firebaseModelObject.valueEventListener != null) {
                        firebaseModelObject.reference.removeEventListener(firebaseModelObject.valueEventListener);
                    }
                    firebaseModelObject.valueEventListener = null;
                }
            };
            query.addValueEventListener(firebaseModelObject.valueEventListener);
            Log.v(TAG, "Observe Started: " + paths.toString());

        }

        // Stored even when null, because stopObserving uses this reference to detach the listener.
        firebaseModelObject.reference = ref;
        return ref;
    }

    /**
     * Clears the model's cached data and detaches and clears its listener. It then broadcasts a
     * result with null info on the same key used for updates, so subscribers see the data go away.
     * A null model is ignored.
     */
    public static void stopObserving(HAFirebaseModel firebaseModelObject){
        if (firebaseModelObject == null){
            return;
        }

        firebaseModelObject.setLastData(null);
        if (firebaseModelObject.reference != null && firebaseModelObject.valueEventListener != null) {
            firebaseModelObject.reference.removeEventListener(firebaseModelObject.valueEventListener);
        }
        firebaseModelObject.valueEventListener = null;

        HAFirebaseOpResults results = new HAFirebaseOpResults();
        results.info = null;
        results.result = true;

        // broadcast the event so that the data that the user has subscribed to
        // may update there UI
        final Context context = MainApplication.getInstance();
        String broadcastKey = firebaseModelObject.updateBroadcastEventKey();
        Intent intent = new Intent(broadcastKey);
        intent.putExtra(context.getString(R.string.firebase_result_key), results);
        intent.putExtra(context.getString(R.string.firebase_key_key), firebaseModelObject.getKey());
        LocalBroadcastManager
                .getInstance(context)
                .sendBroadcast(intent);
    }

    /**
     * Release and debug-release builds use the production root path and all other builds the
     * integration path; a trailing slash is appended in both cases.
     */
    private String firebaseObserveUrl(){
        String path = "";
        final Context context = MainApplication.getInstance();
        if (SystemUtil.isReleaseBuild() || SystemUtil.isDebugReleaseBuild()){
            path = context.getString(R.string.firebase_production_path) + "/";
        }
        else {
            path = context.getString(R.string.firebase_integration_path) + "/";
        }
        return path;
    }

    /**
     * While a root is set, a further call only runs the completion. The first call roots the
     * reference at the environment path, then signs in with the cached token or fetches a token
     * when none is cached.
     */
    private void startFirebaseService(final Context context, final HAFirebaseRunnable completion){
        if (firebase != null) {
            // already started
            if (completion != null){
                completion.run();
            }
            return;
        }

        firebase = getFirebaseDatabaseInstance().getReference()
                .child(firebaseObserveUrl());

        final String token = UserCredentials.getInstance().getFirebaseToken(context);
        if (token == null) {
            requestFirebaseToken();
        }
        else {
            requestFirebaseAuthentication(token);
        }
    }

    /**
     * The root is cleared after sign-out, so the static helpers stop issuing database calls.
     */
    private void endFirebaseService(){
        requestFirebaseUnauthentication();
        firebase = null;
    }

    /**
     * Registers the shared auth listener if none is registered, then signs in with the custom
     * token, and the outcome reaches the app only through that listener. A signed-in user resets
     * the attempt counter and triggers the authenticated broadcast. A null user starts another
     * token fetch, which the counter bounds.
     */
    private void requestFirebaseAuthentication(String token) {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        if (authStateListener == null) {
            authStateListener = new FirebaseAuth.AuthStateListener() {
                @Override
                public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                    FirebaseUser user = firebaseAuth.getCurrentUser();
                    if (user != null){
                        firebaseTokenAttempts = 0;

                        Context context = MainApplication.getInstance();
                        Intent intent = new Intent(context.getString(R.string.broadcast_firebase_user_authenticated));
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                    else {
                        requestFirebaseToken();
                    }
                }
            };
            mAuth.addAuthStateListener(authStateListener);
        }
        mAuth.signInWithCustomToken(token);
    }

    /**
     * The listener is removed before signOut so that the sign-out, seen as a null user, does not
     * start a token fetch. The unauthenticated broadcast is sent whether or not anyone was signed
     * in.
     */
    private void requestFirebaseUnauthentication() {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        if (authStateListener != null){
            mAuth.removeAuthStateListener(authStateListener);
            authStateListener = null;
        }
        mAuth.signOut();

        Context context = MainApplication.getInstance();
        Intent intent = new Intent(context.getString(R.string.broadcast_firebase_user_unauthenticated));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Adds orderByChild(key).equalTo(value) for each entry, and a null map returns the query
     * unchanged. A single entry status=open yields the children whose status child equals "open".
     */
    private static Query addFilters(Query query, HashMap<String, String> filters){
        Query results = query;
        if (filters != null){
            for (Map.Entry<String, String> entry : filters.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();

                results = results.orderByChild(key).equalTo(value);
            }
            return results;
        }
        return results;
    }

    /**
     * Adds startAt on the named child for each entry whose value is exactly a String or a Double.
     * Values of any other class, such as the Integer 5, are ignored, so numeric limits must be
     * passed as a Double such as 5.0.
     */
    private static Query addMinimumLimits(Query query, HashMap<String, Object> filters){
        Query results = query;
        if (filters != null){
            for (Map.Entry<String, Object> entry : filters.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();

                if (value.getClass() == String.class) {
                    results = results.orderByChild(key).startAt((String) value);
                }
                else if (value.getClass() == Double.class) {
                    results = results.orderByChild(key).startAt((Double) value);
                }
            }
            return results;
        }
        return results;
    }

    /**
     * Mirrors addMinimumLimits with endAt, an inclusive upper bound, under the same
     * String-or-Double rule.
     */
    private static Query addMaximumLimits(Query query, HashMap<String, Object> filters){
        Query results = query;
        if (filters != null){
            for (Map.Entry<String, Object> entry : filters.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();

                if (value.getClass() == String.class) {
                    results = results.orderByChild(key).endAt((String) value);
                }
                else if (value.getClass() == Double.class) {
                    results = results.orderByChild(key).endAt((Double) value);
                }
            }
            return results;
        }
        return results;
    }

    // Util Methods
    private void requestFirebaseToken() {

        // Guards the retry loop that the success and failure callbacks and the auth listener feed
        // into; once two fetches have run without a sign-in, further calls return here.
        if (firebaseTokenAttempts > kAllowedFirebaseTokenAttempts){
            return;
        }

        firebaseTokenAttempts++;

        if (apiManager == null) {
            apiManager = ApiManager.getInstance();
        }

        final Context context = MainApplication.getInstance();
        Resources resources = context.getResources();
        String url = resources.getString(R.string.api_firebase_token);

        // clearParams drops any params left on the manager before this request's client id and
        // device token are set, with the user's authentication token sent as the header.
        apiManager.clearParams();
        apiManager.setParam(resources.getString(R.string.key_client_id), resources.getString(R.string.value_client_id));
        apiManager.setParam(resources.getString(R.string.key_device_token), UserCredentials.getInstance().getDeviceToken(context));
        apiManager.setAuthHeader(UserCredentials.getInstance().getAuthenticationToken(context));

        apiManager.fetchData(onAuthApiCallSuccess(),
                onAuthApiCallFailure(),
                AuthData.class,
                url,
                0);
    }

    /**
     * A returned token is cached in UserCredentials and used to sign in; a null response or a
     * missing token starts another fetch, bounded by the attempt counter.
     */
    private Response.Listener<AuthData> onAuthApiCallSuccess() {
        return new Response.Listener<AuthData>() {
            @Override
            public void onResponse(AuthData response) {
                if (response != null){
                    if (response.firebaseToken != null) {
                        UserCredentials.getInstance().setUserFirebaseToken(MainApplication.getInstance(), response.firebaseToken);
                        requestFirebaseAuthentication(response.firebaseToken);
                        return;
                    }
                }

                requestFirebaseToken();
            }
        };
    }

    /**
     * Logs the error message when an error is present and retries through requestFirebaseToken,
     * again bounded by the counter.
     */
    private Response.ErrorListener onAuthApiCallFailure() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null){
                    Log.e(TAG,  "Auth - Failed to get firebase token: " + error.getMessage());
                }
                requestFirebaseToken();
            }
        };
    }

    /**
     * Adds the listener at the current user's node of the thread and records the id; any exception
     * is sent to Crashlytics instead of propagating.
     */
    public void observeConversationThread(String threadId, ValueEventListener valueEventListener) {
        try {
            DatabaseReference threadDatabaseReference = getConversationThreadDatabaseReference(threadId);
            if (threadDatabaseReference != null) {
                threadDatabaseReference.addValueEventListener(valueEventListener);
                observedConversationThreads.add(threadId);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * The id is removed from the set even when no reference could be built, so
     * isConversationUnderObservation returns false after any call here.
     */
    public void unobserveConversationThread(String threadId, ValueEventListener valueEventListener) {
        try {
            DatabaseReference threadDatabaseReference = getConversationThreadDatabaseReference(threadId);
            if (threadDatabaseReference != null) {
                threadDatabaseReference.removeEventListener(valueEventListener);
            }

            observedConversationThreads.remove(threadId);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public boolean isConversationUnderObservation(String threadId) {
        return observedConversationThreads.contains(threadId);
    }

    /**
     * Builds the path from the environment path, the thread id and the current user's id. It
     * resolves that path on a FirebaseDatabase instance fetched directly rather than on the stored
     * root, so it does not depend on auth having set the root. A failure is logged and yields
     * null.
     */
    private DatabaseReference getConversationThreadDatabaseReference(String threadId) {
        String path = String.format("%s/threads/%s/%s",
                firebaseObserveUrl(),
                threadId,
                UserCredentials.getInstance()
                        .getUserId(MainApplication.getInstance()));

        DatabaseReference conversationThreadDatabaseReference = null;
        try {
            FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
            DatabaseReference databaseReference = firebaseDatabase.getReference();
            conversationThreadDatabaseReference = databaseReference.child(path);
        } catch (Exception e) {
            Log.e(TAG, "Unable to generate reference to firebase conversation thread : " + e.getMessage());
        }

        return conversationThreadDatabaseReference;
    }
}
