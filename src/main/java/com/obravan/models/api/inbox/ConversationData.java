/*
 * A single message entry in a conversation, with sender data, the linked listing and booking, and
 * an action code from the server. Helper predicates turn the context state, message type and
 * action code into yes/no answers for the screen. Two factories build local entries marked as sent
 * by the current user, with a message from the Message factories. As with the other models,
 * writeToParcel and the Parcel constructor share one field order.
 */
package com.obravan.models.api.inbox;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ConversationData implements Parcelable {

    @SerializedName("listing")
    public Listing listing;

    @SerializedName("chat_currency")
    public String chatCurrency;

    @SerializedName("sender_current_user")
    public boolean isSenderCurrentUser;

    @SerializedName("context_state")
    public String contextState;

    @SerializedName("space_is_active")
    public boolean isSpaceActive;

    @SerializedName("space_is_instant_bookable")
    public boolean isSpaceInstantBookable;

    @SerializedName("sender_id")
    public String senderId;

    @SerializedName("sender_name")
    public String senderName;

    @SerializedName("sender_image")
    public String senderImage;

    @SerializedName("discount_coupon_exists")
    public boolean discountCouponExists;

    @SerializedName("time_ago")
    public String timeAgo;

    /**
     * May be null; every predicate below that reads it checks for null first.
     */
    @SerializedName("message")
    public Message message;

    @SerializedName("action_item")
    public String actionItem;  // SHOW_RESERVATION_REQUEST_BUTTON  SHOW_VIEW_ITINERARY_BUTTON  SHOW_BOOK_NOW_BUTTON  SHOW_SIMILAR_LISTING_BUTTON  SHOW_VIEW_LISTING_BUTTON  SHOW_MESSAGE

    @SerializedName("order_id")
    public String orderId;

    @SerializedName("system_flag")
    public boolean isSystemMessage;

    @SerializedName("booking_params")
    public BookingInfo bookingParams;

    /**
     * Null-safe: a null contextState gives false, and the match ignores case.
     */
    public boolean isInquiry() {
        return (contextState != null) && contextState.equalsIgnoreCase("inquiry");
    }

    /**
     * Builds a local entry: only the sender flag and the message are set, and all other fields
     * keep their defaults (null or false).
     */
    public static ConversationData createInterimReplyMessage(String textMessage) {
        ConversationData location = new ConversationData();
        location.isSenderCurrentUser = true;
        location.message = Message.createIterimReplyMessage(textMessage);
        return location;
    }

    /**
     * Like createInterimReplyMessage, but it also attaches the listing, and isAvailable is passed
     * to the Message factory.
     */
    public static ConversationData createInterimAvailabilityMessage(String message, Listing listing, boolean isAvailable) {
        ConversationData location = new ConversationData();
        location.listing = listing;
        location.isSenderCurrentUser = true;
        location.message = Message.createIterimAvailabilityMessage(message, isAvailable);
        return location;
    }

    /**
     * With no message it defaults to true; otherwise it is true only when the message is not a
     * reply.
     */
    public boolean showItineraryDetails() {
        return (message != null) ? !message.isReply() : true;
    }

    /**
     * && binds tighter than ?:, so the test is (message and msgType both non-null) ? match :
     * false. It gives true for "both" or "user-generated" in any case, and false when either value
     * is missing.
     */
    public boolean isUserGenerated() {
        return (message != null) && (message.msgType != null) ? (message.msgType.equalsIgnoreCase("both") ||
                message.msgType.equalsIgnoreCase("user-generated")) : false;
    }

    public boolean showRemoveSpecialOfferButton() {
        // Only offer messages qualify. For those, a null actionItem gives true, and only
        // SHOW_MESSAGE (any case) hides the button. This can be true together with one of the
        // action-code buttons below.
        return (message != null && message.isOffer()) ? (actionItem == null || !actionItem.equalsIgnoreCase("SHOW_MESSAGE")) : false;
    }

    /**
     * Each of these five checks compares actionItem to one fixed code, ignoring case. One string
     * can equal only one code, so at most one of them is true at a time, and a null actionItem
     * makes all of them false.
     */
    public boolean showViewReservationRequestButton() {
        return (actionItem != null) && actionItem.equalsIgnoreCase("SHOW_RESERVATION_REQUEST_BUTTON");
    }

    public boolean showViewItineraryButton() {
        return (actionItem != null) && actionItem.equalsIgnoreCase("SHOW_VIEW_ITINERARY_BUTTON");
    }

    public boolean showBookNowButton() {
        return (actionItem != null) && actionItem.equalsIgnoreCase("SHOW_BOOK_NOW_BUTTON");
    }

    public boolean showSimilarListingButton() {
        return (actionItem != null) && actionItem.equalsIgnoreCase("SHOW_SIMILAR_LISTING_BUTTON");
    }

    public boolean showViewListingButton() {
        return (actionItem != null) && actionItem.equalsIgnoreCase("SHOW_VIEW_LISTING_BUTTON");
    }

    /**
     * Used by the two factory methods; its fields start as null or false.
     */
    public ConversationData() {}

    /**
     * Booleans are written as single 1 or 0 bytes, and nested listing, message and booking objects
     * go through writeParcelable, which accepts null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(listing, flags);
        dest.writeString(chatCurrency);
        dest.writeByte(this.isSenderCurrentUser ? (byte) 1 : (byte) 0);
        dest.writeString(contextState);
        dest.writeByte(this.isSpaceActive ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSpaceInstantBookable ? (byte) 1 : (byte) 0);
        dest.writeString(senderId);
        dest.writeString(senderName);
        dest.writeString(senderImage);
        dest.writeByte(this.discountCouponExists ? (byte) 1 : (byte) 0);
        dest.writeString(timeAgo);
        dest.writeParcelable(message, flags);
        dest.writeString(actionItem);
        dest.writeString(orderId);
        dest.writeByte(this.isSystemMessage ? (byte) 1 : (byte) 0);
        dest.writeParcelable(bookingParams, flags);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ConversationData> CREATOR =
            new Parcelable.Creator<ConversationData>() {
                @Override
                public ConversationData createFromParcel(Parcel source) {
                    return new ConversationData(source);
                }

                @Override
                public ConversationData[] newArray(int count) {
                    return new ConversationData[count];
                }
            };

    /**
     * Same order as writeToParcel; each nested object needs its own class loader to be rebuilt.
     */
    public ConversationData(Parcel in) {
        listing = in.readParcelable(Listing.class.getClassLoader());
        chatCurrency = in.readString();
        isSenderCurrentUser = in.readByte() != 0;
        contextState = in.readString();
        isSpaceActive = in.readByte() != 0;
        isSpaceInstantBookable = in.readByte() != 0;
        senderId = in.readString();
        senderName = in.readString();
        senderImage = in.readString();
        discountCouponExists = in.readByte() != 0;
        timeAgo = in.readString();
        message = in.readParcelable(Message.class.getClassLoader());
        actionItem = in.readString();
        orderId = in.readString();
        isSystemMessage = in.readByte() != 0;
        bookingParams = in.readParcelable(BookingInfo.class.getClassLoader());

    }

}
