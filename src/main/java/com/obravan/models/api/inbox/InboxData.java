/*
 * Carries one inbox thread summary, with sender, receiver, host and guest ids, the last message,
 * the unread count and the state. Gson fills it from the JSON keys named in @SerializedName, and
 * it is sent between Android components as a Parcelable. writeToParcel and the Parcel constructor
 * must list the fields in the same order, because a Parcel is read back by position. isHost reads
 * userType and matches "host" in any letter case.
 */
package com.obravan.models.api.inbox;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class InboxData implements Parcelable{

    @SerializedName("receiver_image")
    public String receiverImage;

    @SerializedName("receiver_name")
    public String receiverName;

    @SerializedName("sender_image")
    public String senderImage;

    @SerializedName("sender_name")
    public String senderName;

    @SerializedName("sender_id")
    public String senderId;

    @SerializedName("guest_id")
    public String guestId;

    @SerializedName("host_id")
    public String hostId;

    @SerializedName("user_type")
    public String userType;

    @SerializedName("state")
    public String state;

    @SerializedName("sender_message")
    public String senderMessage;

    /**
     * Boxed, so a response without unread_count leaves it null; parcelling turns that null into 0.
     */
    @SerializedName("unread_count")
    public Integer unreadCount;

    @SerializedName("thread_code")
    public String threadCode;

    @SerializedName("status")
    public String status;

    @SerializedName("type")
    public String type;

    @SerializedName("created")
    public String created;

    @SerializedName("creation_time")
    public String creationTimestamp;

    public boolean isHost()
    {
        // Calling equalsIgnoreCase on the literal means a null userType yields false instead of
        // throwing, and "Host" or "HOST" both count as host.
        return "host".equalsIgnoreCase(userType);
    }

    /**
     * Rebuilds the object by reading values in the exact sequence writeToParcel writes them; a
     * field added to one method must go in the same position in the other, or every later field
     * reads the wrong value.
     */
    public InboxData(Parcel parcel)
    {
        this.receiverImage = parcel.readString();
        this.receiverName = parcel.readString();
        this.senderImage = parcel.readString();
        this.senderName = parcel.readString();
        this.senderId = parcel.readString();
        this.guestId = parcel.readString();
        this.hostId = parcel.readString();
        this.userType = parcel.readString();
        this.state = parcel.readString();
        this.senderMessage = parcel.readString();
        this.unreadCount = parcel.readInt();
        this.threadCode = parcel.readString();
        this.status = parcel.readString();
        this.type = parcel.readString();
        this.created = parcel.readString();
        this.creationTimestamp = parcel.readString();
    }

    public static final Creator<InboxData> CREATOR = new Creator<InboxData>() {
        public InboxData createFromParcel(Parcel in) {
            return new InboxData(in);
        }

        public InboxData[] newArray(int size) {
            return new InboxData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.receiverImage);
        dest.writeString(this.receiverName);
        dest.writeString(this.senderImage);
        dest.writeString(this.senderName);
        dest.writeString(this.senderId);
        dest.writeString(this.guestId);
        dest.writeString(this.hostId);
        dest.writeString(this.userType);
        dest.writeString(this.state);
        dest.writeString(this.senderMessage);
        // writeInt takes a primitive, so a null count is replaced by 0 here, since unboxing null
        // would throw NullPointerException.
        dest.writeInt(this.unreadCount != null ? this.unreadCount : 0);
        dest.writeString(this.threadCode);
        dest.writeString(this.status);
        dest.writeString(this.type);
        dest.writeString(this.created);
        dest.writeString(this.creationTimestamp);
    }
}
