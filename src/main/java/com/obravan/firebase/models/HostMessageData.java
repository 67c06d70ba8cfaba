package com.obravan.firebase.models;

import java.util.Date;

/**
 * The saved contact-host message draft as decoded by HostMessage.
 */
public class HostMessageData {
    public Date checkin;
    public Date checkout;
    public Date timestamp;
    public String content;
    public int guestCount;
}
