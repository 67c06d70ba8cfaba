/*
 * Holds confirm, cancel and reject flags plus a message. The flags are boxed Boolean, so a key
 * absent from the JSON leaves that field null rather than false.
 */
package com.obravan.models.api;

import com.google.gson.annotations.SerializedName;

/**
 * Contains status related to reservation
 */
public class ReservationStatus {

    @SerializedName("confirm_status")
    public Boolean reservationAccepted;

    @SerializedName("cancel_status")
    public Boolean reservationCancelled;

    @SerializedName("reject_status")
    public Boolean reservationRejected;

    @SerializedName("message")
    public String errorMessage;
}
