/*
 * Builds the Firebase path to the signed-in user's profile node and writes the user's name, email,
 * profile image address and currency there. save turns the credentials into a key-value map with
 * encodeValue and sends it along the path list from firebasePaths to HAFirebaseManager.save. Both
 * helpers read resources and credentials through the MainApplication instance, which is set in its
 * constructor, so they need no caller context.
 */
package com.obravan.firebase.fir_models;

import android.content.Context;

import com.obravan.firebase.HAFirebaseManager;
import com.obravan.firebase.HAFirebaseModel;
import com.obravan.main.MainApplication;
import com.obravan.main.R;
import com.obravan.models.UserCredentials;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Profile record of the signed-in user (name, email, image and currency), stored under the
 * user's user-info node.
 */
public class UserInfo extends HAFirebaseModel {

    // Firebase paths
    private static ArrayList<String> firebasePaths() {
        // Path order is database root, then user id, then the user-info node.
        ArrayList<String> paths = new ArrayList<>();

        // The application instance stands in as context because these static methods are given
        // none.
        Context applicationContext = MainApplication.getInstance();

        paths.add(applicationContext.getString(R.string.firebase_database_path));

        String username = UserCredentials.getInstance().getUserId(applicationContext);
        // With no stored user id, the id segment is left out. The list then has two entries, root
        // and the user-info node, instead of three.
        if (username != null) {
            paths.add(username);
        }

        paths.add(applicationContext.getString(R.string.firebase_database_user_info_path));

        return paths;
    }

    // Save
    public static void save(UserCredentials userCredentials) {
        // If all four credentials are null, the map is empty and is still passed to save.
        HashMap<String, Object> values = encodeValue(userCredentials);
        List<String> paths = firebasePaths();

        HAFirebaseManager.save(paths, false, values, null);
    }

    // Helpers
    private static HashMap<String, Object> encodeValue(UserCredentials userCredentials) {
        Context applicationContext = MainApplication.getInstance();

        // Null values are skipped, so those keys keep whatever was stored before.
        HashMap<String, Object> value = new HashMap<>();

        String name = userCredentials.getUserName(applicationContext);
        if (name != null) {
            // Keys come from string resources, so the stored field names are changed there rather
            // than here.
            value.put(applicationContext.getString(R.string.firebase_name_key), name);
        }

        String email = userCredentials.getUserEmail(applicationContext);
        if (email != null) {
            value.put(applicationContext.getString(R.string.firebase_email_key), email);
        }

        String imageUrl = userCredentials.getProfileImageUrl(applicationContext);
        if (imageUrl != null) {
            value.put(applicationContext.getString(R.string.firebase_image_url_key), imageUrl);
        }

        String currency = userCredentials.getCurrency(applicationContext);
        if (currency != null) {
            value.put(applicationContext.getString(R.string.firebase_currency_key), currency);
        }

        return value;
    }
}
