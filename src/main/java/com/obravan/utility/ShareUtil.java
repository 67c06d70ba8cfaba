/*
 * Builds a plain-text ACTION_SEND intent from a listing's title and link and opens it in a chooser
 * titled with SHARE_LISTING.
 */
package com.obravan.utility;

import android.app.Activity;
import android.content.Intent;

import com.obravan.main.R;
import com.obravan.models.api.ListingData;

/**
 * Shares a listing's title and link through the system share sheet.
 */
public class ShareUtil {

    public static void share(Activity activity, ListingData listingData) {
        if (activity == null || listingData == null) {
            return;
        }

        // shareLink is used when it holds text. Otherwise urlAlias is used, even if it is blank
        // too, in which case no link is appended below.
        String link = StringUtils.isValid(listingData.shareLink) ? listingData.shareLink : listingData.urlAlias;
        StringBuilder text = new StringBuilder();
        if (StringUtils.isValid(listingData.listingTitle)) {
            text.append(listingData.listingTitle);
        }
        if (StringUtils.isValid(link)) {
            // A newline goes in only when both parts are present, so title "Loft" with link "x"
            // gives "Loft\nx". With neither part, the text is empty.
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(link);
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The subject gets the raw title, which may be null or blank.
        intent.putExtra(Intent.EXTRA_SUBJECT, listingData.listingTitle);
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.SHARE_LISTING)));
    }
}
