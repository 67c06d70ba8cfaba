// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm.GoogleCloudMessaging): the
// scope under which InstanceID hands out messaging tokens.
package com.google.android.gms.gcm;

/**
 * Cloud messaging constants.
 */
public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
