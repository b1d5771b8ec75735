/*
 * Immutable tenant id, key string and signature, which Jackson builds from the JSON properties
 * tenantId, key and signature.
 */
package com.salesforce.kdf;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class TenantMasterKey {
    private final String tenantId;
    private final String key;
    private final String signature;

    /**
     * Lets Jackson create the object even though the fields are final and there are no setters.
     */
    @JsonCreator
    public TenantMasterKey(@JsonProperty("tenantId") String tenantId,
                           @JsonProperty("key") String key,
                           @JsonProperty("signature") String signature) {
        this.tenantId = tenantId;
        this.key = key;
        this.signature = signature;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getKey() {
        return key;
    }

    public String getSignature() {
        return signature;
    }
}
