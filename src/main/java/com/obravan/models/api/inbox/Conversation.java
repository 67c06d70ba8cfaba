/*
 * One page of messages in a chat thread, plus paging data and the listing being discussed, decoded
 * by Gson and carried as a Parcelable. The int constants are mode codes for loading or updating a
 * conversation; this class only declares them. writeToParcel and the Parcel constructor share one
 * field order, and the message list is carried as a list of ConversationData entries.
 */
package com.obravan.models.api.inbox;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Conversation implements Parcelable {

    /**
     * Distinct mode codes 0 to 7. No code in this class reads them.
     */
    public static final int LOAD_FROM_SAVED_STATE = 0;
    public static final int FIRST_LOAD = 1;
    public static final int LOAD_NEXT = 2;
    public static final int UPDATE_FROM_FIREBASE = 3;
    public static final int UPDATE_FROM_MESSAGE_SEND = 4;
    public static final int UPDATE_FROM_MESSAGE_AVAILABILITY_SEND = 5;
    public static final int UPDATE_FROM_SPECIAL_OFFER_REMOVE = 6;
    public static final int FORCE_UPDATE_FROM_FIREBASE = 7;

    @SerializedName("chatting_with_user_image")
    public String chattingWithUserImage;

    @SerializedName("chatting_with_user_name")
    public String chattingWithUserName;

    @SerializedName("conv_fetch_status")
    public boolean convFetchStatus;

    /**
     * A primitive long, so a missing JSON value reads as 0; it is written with writeLong and so
     * can never be null.
     */
    @SerializedName("current_la")
    public long currentLa;

    @SerializedName("current_listing_context")
    public Listing listing;

    /**
     * Paging counters are boxed Integers, so null means the server sent no value; they go through
     * writeValue and readValue.
     */
    @SerializedName("current_page")
    public Integer currentPage;

    @SerializedName("data")
    public ArrayList<ConversationData> dataArray;

    /**
     * Kept apart from dataArray; it holds one message entry under its own JSON key.
     */
    @SerializedName("updated_message")
    public ConversationData updatedDataMessage;

    @SerializedName("message")
    public String statusMessage;

    @SerializedName("next_page")
    public Integer nextPage;

    @SerializedName("next_page_params")
    public PageInfo nextPageParams;

    @SerializedName("previous_page")
    public Integer previousPage;

    @SerializedName("previous_page_params")
    public PageInfo prevPageParams;

    @SerializedName("total_messages")
    public Integer totalMessages;

    @SerializedName("total_pages")
    public Integer totalPages;

    @SerializedName("user_type")
    public String userType;

    /**
     * Case-insensitive, so "host" and "HOST" both give true. userType must be non-null, since it
     * is dereferenced directly.
     */
    public boolean isHostView() {
        return userType.equalsIgnoreCase("host");
    }

    /**
     * Field order here is the declaration order and must match the Parcel constructor one for one.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(chattingWithUserImage);
        dest.writeString(chattingWithUserName);
        dest.writeByte(this.convFetchStatus ? (byte) 1 : (byte) 0);
        dest.writeLong(currentLa);
        dest.writeParcelable(listing, flags);
        dest.writeValue(currentPage);
        // writeList writes each element as a generic value, and a null list is recorded as null.
        dest.writeList(dataArray);
        dest.writeParcelable(updatedDataMessage, flags);
        dest.writeString(statusMessage);
        dest.writeValue(nextPage);
        dest.writeParcelable(nextPageParams, flags);
        dest.writeValue(previousPage);
        dest.writeParcelable(prevPageParams, flags);
        dest.writeValue(totalMessages);
        dest.writeValue(totalPages);
        dest.writeString(userType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Conversation> CREATOR =
            new Parcelable.Creator<Conversation>() {
                @Override
                public Conversation createFromParcel(Parcel source) {
                    return new Conversation(source);
                }

                @Override
                public Conversation[] newArray(int count) {
                    return new Conversation[count];
                }
            };

    /**
     * Reads each field back in the order writeToParcel wrote it.
     */
    public Conversation(Parcel in) {
        chattingWithUserImage = in.readString();
        chattingWithUserName = in.readString();
        convFetchStatus = in.readByte() != 0;
        currentLa = in.readLong();
        listing = in.readParcelable(Listing.class.getClassLoader());
        currentPage = (Integer) in.readValue(Integer.class.getClassLoader());
        // readArrayList needs the ConversationData class loader to rebuild each Parcelable
        // element; it returns an untyped list that is assigned to the typed field.
        dataArray = in.readArrayList(ConversationData.class.getClassLoader());
        updatedDataMessage = in.readParcelable(ConversationData.class.getClassLoader());
        statusMessage = in.readString();
        nextPage = (Integer) in.readValue(Integer.class.getClassLoader());
        nextPageParams = in.readParcelable(PageInfo.class.getClassLoader());
        previousPage = (Integer) in.readValue(Integer.class.getClassLoader());
        prevPageParams = in.readParcelable(PageInfo.class.getClassLoader());
        totalMessages = (Integer) in.readValue(Integer.class.getClassLoader());
        totalPages = (Integer) in.readValue(Integer.class.getClassLoader());
        userType = in.readString();
    }

}
