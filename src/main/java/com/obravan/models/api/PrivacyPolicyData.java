/*
 * Gson target that holds a policy body and its order value, both as strings.
 */
package com.obravan.models.api;

import com.google.gson.annotations.SerializedName;

public class PrivacyPolicyData {
    @SerializedName("body")
    public String body;

    @SerializedName("order")
    public String order;
}
