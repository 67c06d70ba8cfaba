/*
 * Represents one message in a thread; server messages come from Gson, while local messages being
 * sent are built by the static factories and marked with an interim status. getMessageState turns
 * the procState text into a STATE_* code, which isReply, isInquiry and isOffer compare against.
 * getTimestamp gives a sort time in milliseconds, taken from interimID for local messages or
 * parsed from createdTimestamp as UTC, and caches it per object. Parcelling carries the serialized
 * fields plus interimStatus and interimID in a fixed order, but not the cached timestamp.
 */
package com.obravan.models.api.inbox;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Message implements Parcelable {

    /**
     * Codes returned by getMessageState; they are computed from procState each time and are not
     * parcelled themselves.
     */
    public static final int STATE_UNKNOWN = 0;
    public static final int STATE_INQUIRY = 1;
    public static final int STATE_AVAILABLE = 2;
    public static final int STATE_UNAVAILABLE = 3;
    public static final int STATE_SPECIAL_OFFER = 4;
    public static final int STATE_RECOMMENDS = 5;
    public static final int STATE_USER_REPLY = 6;
    public static final int STATE_SYSTEM_MESSAGE = 7;

    /**
     * Values for interimStatus: NONE is the default, used for server messages, and the factories
     * below set SENDING; getTimestamp treats any value other than NONE as a local message.
     */
    public static final int INTERIM_STATE_NONE = 0;
    public static final int INTERIM_STATE_SENDING = 100;
    public static final int INTERIM_STATE_ERROR = 101;
    public static final int INTERIM_STATE_SENT = 102;
    public static final int INTERIM_STATE_RESENDING = 103;

    @SerializedName("body")
    public String body;

    @SerializedName("body_unfiltered")
    public String bodyUnfiltered;

    @SerializedName("code")
    public String code;

    @SerializedName("created_at")
    public String createdTimestamp;

    @SerializedName("from_id")
    public String fromId;

    @SerializedName("msg_ctx")
    public String msgContext;

    @SerializedName("msg_thread")
    public String msgThread;

    @SerializedName("msg_type")
    public String msgType;

    @SerializedName("proc_state")
    public String procState;

    @SerializedName("region")
    public String region;

    @SerializedName("send_receipt")
    public String sendReceiptTime;

    @SerializedName("source")
    public String source;

    @SerializedName("status")
    public String status;

    @SerializedName("system_message")
    public String systemMessage;

    @SerializedName("type")
    public String type;

    @SerializedName("updated_at")
    public String updatedTimestamp;

    @SerializedName("_id")
    public String id;

    @SerializedName("_rev")
    public String rev;


    /**
     * -1 means not yet computed, and getTimestamp fills it on the first successful call. It is not
     * written to the Parcel, so an unparcelled copy computes it again.
     */
    private long clientCalculatedTimestamp = -1;
    public int interimStatus = INTERIM_STATE_NONE;
    public long interimID = 0;

    public Message()
    {

    }

    public Message(Parcel parcel) {
        this.body = parcel.readString();
        this.bodyUnfiltered = parcel.readString();
        this.code = parcel.readString();
        this.createdTimestamp = parcel.readString();
        this.fromId = parcel.readString();
        this.msgContext = parcel.readString();
        this.msgThread = parcel.readString();
        this.msgType = parcel.readString();
        this.procState = parcel.readString();
        this.region = parcel.readString();
        this.sendReceiptTime = parcel.readString();
        this.source = parcel.readString();
        this.status = parcel.readString();
        this.systemMessage = parcel.readString();
        this.type = parcel.readString();
        this.updatedTimestamp = parcel.readString();
        this.id = parcel.readString();
        this.rev = parcel.readString();
        this.interimStatus = parcel.readInt();
        this.interimID = parcel.readLong();
    }

    /**
     * Compares procState ignoring case: "Offer" gives STATE_SPECIAL_OFFER (4), null gives
     * STATE_UNKNOWN, and any other non-null text not in the list falls to STATE_SYSTEM_MESSAGE.
     */
    public int getMessageState()
    {
        if(procState != null)
        {
            if (procState.equalsIgnoreCase("inquiry")) {
                return Message.STATE_INQUIRY;
            } else if (procState.equalsIgnoreCase("available")) {
                return Message.STATE_AVAILABLE;
            } else if (procState.equalsIgnoreCase("unavailable")) {
                return Message.STATE_UNAVAILABLE;
            } else if (procState.equalsIgnoreCase("recommends")) {
                return Message.STATE_RECOMMENDS;
            } else if (procState.equalsIgnoreCase("offer")) {
                return Message.STATE_SPECIAL_OFFER;
            } else if (procState.equalsIgnoreCase("reply")) {
                return Message.STATE_USER_REPLY;
            }
            else
            {
                return Message.STATE_SYSTEM_MESSAGE;
            }
        }
        else
        {
            return STATE_UNKNOWN;
        }
    }

    public boolean isReply()
    {
        return getMessageState() == STATE_USER_REPLY;
    }
    public boolean isInquiry()
    {
        return getMessageState() == STATE_INQUIRY;
    }

    public boolean isOffer()
    {
        return getMessageState() == STATE_SPECIAL_OFFER;
    }


    //
    // Static create messages
    //
    public static Message createIterimReplyMessage(String text)
    {
        // procState "reply" makes getMessageState report STATE_USER_REPLY, and interimID takes the
        // current time in epoch milliseconds, which getTimestamp later returns as the message's
        // sort time.
        Message message = new Message();
        message.body = text;
        message.procState = "reply";
        message.interimStatus = INTERIM_STATE_SENDING;
        message.interimID = new Date().getTime();
        return message;
    }

    public static Message createIterimAvailabilityMessage(String text, boolean isAvailable)
    {
        // Starts from a reply message so that interimStatus and interimID are set the same way,
        // then overrides procState, so getMessageState reports STATE_AVAILABLE or
        // STATE_UNAVAILABLE.
        Message message = createIterimReplyMessage(text);
        message.procState = isAvailable ? "available" : "unavailable";
        message.msgType = "user-generated";
        return message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor field for field; interimStatus and interimID
        // go last, as an int and then a long.
        dest.writeString(this.body);
        dest.writeString(this.bodyUnfiltered);
        dest.writeString(this.code);
        dest.writeString(this.createdTimestamp);
        dest.writeString(this.fromId);
        dest.writeString(this.msgContext);
        dest.writeString(this.msgThread);
        dest.writeString(this.msgType);
        dest.writeString(this.procState);
        dest.writeString(this.region);
        dest.writeString(this.sendReceiptTime);
        dest.writeString(this.source);
        dest.writeString(this.status);
        dest.writeString(this.systemMessage);
        dest.writeString(this.type);
        dest.writeString(this.updatedTimestamp);
        dest.writeString(this.id);
        dest.writeString(this.rev);
        dest.writeInt(this.interimStatus);
        dest.writeLong(this.interimID);
    }

    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    /**
     * One static formatter serves every Message. Its pattern has no zone, so getTimestamp sets UTC
     * on it before each parse. DateFormat.parse stops after the seconds and ignores any text that
     * follows.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    public long getTimestamp()
    {
        if(clientCalculatedTimestamp == -1) {

            // A local message has no server creation time yet, so the creation time stored in
            // interimID is used.
            if(interimStatus != INTERIM_STATE_NONE)
            {
                clientCalculatedTimestamp = interimID;
            }
            else
            {
                try {
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    clientCalculatedTimestamp = sdf.parse(createdTimestamp).getTime();
                } catch (Exception e) {
                    // A missing or unparsable createdTimestamp lands here and returns
                    // Integer.MAX_VALUE (2147483647) without storing it, so every later call tries
                    // the parse again.
                    return Integer.MAX_VALUE;
                }
            }
        }
        return clientCalculatedTimestamp;
    }
}
