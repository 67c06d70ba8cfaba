/*
 * Gson maps a notification-settings response onto these fields. The two switches are boxed, so
 * absent keys stay null.
 */
package com.obravan.models;

import com.google.gson.annotations.SerializedName;

public class NotificationsData {
    @SerializedName("status")
    public boolean statusUpdated;

    @SerializedName("message")
    public String statusUpdatedMessage;

    @SerializedName("app_notify_switch")
    public Boolean notificationsSwitch;

    @SerializedName("sms_switch")
    public Boolean smsSwitch;
}
