/*
 * One page of the user's inbox threads with paging counters, decoded by Gson and carried as a
 * Parcelable. Two static helpers map a thread's state code, by comparing it case-insensitively
 * against string resources, to a display label and to a color. Both helpers test their branches in
 * order and return at the first match.
 */
package com.obravan.models.api.inbox;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;

import com.google.gson.annotations.SerializedName;
import com.obravan.main.R;

import java.util.ArrayList;

public class Inbox implements Parcelable {

    @SerializedName("inbox_status")
    public boolean inboxStatus;

    @SerializedName("message")
    public String statusMessage;

    /**
     * The counters are primitive ints, so a key missing from the JSON leaves 0, and the parcel
     * stores them with writeInt and no null marker.
     */
    @SerializedName("user_notify_count")
    public int userNotifyCount;

    @SerializedName("next_page")
    public int nextPage;

    @SerializedName("previous_page")
    public int previousPage;

    @SerializedName("total_pages")
    public int totalPages;

    @SerializedName("current_page")
    public int currentPage;

    @SerializedName("total_threads")
    public int totalThreads;

    @SerializedName("next_page_params")
    public PageInfo nextPageParams;

    /**
     * Thread entries, carried with writeList and rebuilt with the InboxData class loader.
     */
    @SerializedName("inbox")
    public ArrayList<InboxData> inboxData;


    /**
     * The order is status, message, the six counters, page params, then the thread list. It must
     * match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.inboxStatus ? (byte) 1 : (byte) 0);
        dest.writeString(statusMessage);
        dest.writeInt(userNotifyCount);
        dest.writeInt(nextPage);
        dest.writeInt(previousPage);
        dest.writeInt(totalPages);
        dest.writeInt(currentPage);
        dest.writeInt(totalThreads);
        dest.writeParcelable(nextPageParams, flags);
        dest.writeList(inboxData);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Inbox> CREATOR =
            new Parcelable.Creator<Inbox>() {
                @Override
                public Inbox createFromParcel(Parcel source) {
                    return new Inbox(source);
                }

                @Override
                public Inbox[] newArray(int count) {
                    return new Inbox[count];
                }
            };

    /**
     * Reads back in exactly the order writeToParcel wrote.
     */
    public Inbox(Parcel in) {
        inboxStatus = in.readByte() != 0;
        statusMessage = in.readString();
        userNotifyCount = in.readInt();
        nextPage = in.readInt();
        previousPage = in.readInt();
        totalPages = in.readInt();
        currentPage = in.readInt();
        totalThreads = in.readInt();
        nextPageParams = in.readParcelable(PageInfo.class.getClassLoader());
        inboxData = in.readArrayList(InboxData.class.getClassLoader());
    }

    /**
     * Returns the localized label for a state code, or null when no code matches. param must be
     * non-null, since it is dereferenced in the first test. Several codes share one label:
     * special_offer and offer both give SPECIAL_OFFER, unavailable and notavailable give
     * NOT_AVAILABLE, and cancelled and rejected both give CANCELLED. Example: a param equal to the
     * key_declined text in any case gives the DECLINED label.
     */
    public static String messageState(String param, Context context) {
        if (param.equalsIgnoreCase(context.getString(R.string.key_inquiry))) {
            return context.getResources().getString(R.string.INQUIRY);
        } else if (param.equalsIgnoreCase(context.getString(R.string.key_special_offer)) || param.equalsIgnoreCase(context.getString(R.string.key_offer))) {
            return context.getResources().getString(R.string.SPECIAL_OFFER);
        } else if (param.equalsIgnoreCase(context.getString(R.string.key_available))) {
            return context.getResources().getString(R.string.AVAILABLE);
        } else if (param.equalsIgnoreCase(context.getString(R.string.key_accepted))) {
            return context.getResources().getString(R.string.ACCEPTED);
        } else if (param.equalsIgnoreCase(context.getString(R.string.key_unavailable)) || param.equalsIgnoreCase(context.getString(R.string.key_notavailable))) {
            return context.getResources().getString(R.string.NOT_AVAILABLE);
        } else if (param.equalsIgnoreCase(context.getString(R.string.key_pending))) {
            return context.getResources().getString(R.string.PENDING);
        } else if (param.equalsIgnoreCase(context.getString(R.string.key_declined))) {
            return context.getResources().getString(R.string.DECLINED);
        } else if (param.equalsIgnoreCase(context.getString(R.string.key_recommends))) {
            return context.getResources().getString(R.string.RECOMMENDS);
        } else if (param.equalsIgnoreCase(context.getString(R.string.key_reservation_status_cancelled))) {
            return context.getResources().getString(R.string.CANCELLED);
        } else if (param.equalsIgnoreCase(context.getString(R.string.key_reservation_status_rejected))) {
            return context.getResources().getString(R.string.CANCELLED);
        } else if (param.equalsIgnoreCase(context.getString(R.string.key_reservation_status_expired))) {
            return context.getResources().getString(R.string.EXPIRED);
        } else {
            return null;
        }
    }


    /**
     * Returns a color for the same state codes, grouped more coarsely than the labels. Accepted
     * shares the available color, recommends shares the pending color, and declined, cancelled,
     * rejected and expired share the not-available color. Unlike messageState, an unknown code
     * does not give null: it falls through to the not-available color, so every non-null param
     * gets a color. param must be non-null here as well.
     */
    public static int messageStateColor(String param, Context context) {
        if (param.equalsIgnoreCase(context.getString(R.string.key_inquiry))) {
            return ContextCompat.getColor(context, R.color.inquiry_state_color);
        } else if (param.equalsIgnoreCase(context.getString(R.string.key_special_offer)) || param.equalsIgnoreCase(context.getString(R.string.key_offer))) {
            return ContextCompat.getColor(context, R.color.offer_state_color);
        } else if (param.equalsIgnoreCase(context.getString(R.string.key_available)) || param.equalsIgnoreCase(context.getString(R.string.key_accepted))) {
            return ContextCompat.getColor(context, R.color.available_state_color);
        } else if (param.equalsIgnoreCase(context.getString(R.string.key_unavailable)) || param.equalsIgnoreCase(context.getString(R.string.key_notavailable))
                || param.equalsIgnoreCase(context.getString(R.string.key_declined))) {
            return ContextCompat.getColor(context, R.color.not_available_state_color);
        } else if (param.equalsIgnoreCase(context.getString(R.string.key_pending)) || param.equalsIgnoreCase(context.getString(R.string.key_recommends))) {
            return ContextCompat.getColor(context, R.color.pending_state_color);
        } else if (param.equalsIgnoreCase(context.getString(R.string.key_reservation_status_cancelled)) || param.equalsIgnoreCase(context.getString(R.string.key_reservation_status_rejected)) || param.equalsIgnoreCase(context.getString(R.string.key_reservation_status_expired))) {
            return ContextCompat.getColor(context, R.color.not_available_state_color);
        } else {
            // This fallback is the same color as the cancelled, rejected and expired branch above,
            // so removing that branch would not change any result.
            return ContextCompat.getColor(context, R.color.not_available_state_color);
        }
    }

}
