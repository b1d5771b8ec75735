/*
 * Mutable holder for one key-derivation request: tenant identifier, seed version, tenant seed,
 * algorithm name and request signature. Jackson reads and writes the fields directly through
 * @JsonProperty. Each setter returns this, so calls chain, as in new
 * KDFRequest().setTenantIdentifier(t).setKdf("SCRYPT").
 */
package com.salesforce.kdf;

import com.fasterxml.jackson.annotation.JsonProperty;

public final class KDFRequest {
    @JsonProperty
    private String tenantIdentifier;

    @JsonProperty
    private String seedVersion;

    @JsonProperty
    private String tenantSeed;

    @JsonProperty
    private String kdf;

    @JsonProperty
    private String requestSignature;

    public String getTenantIdentifier() {
        return tenantIdentifier;
    }

    public KDFRequest setTenantIdentifier(String tenantIdentifier) {
        this.tenantIdentifier = tenantIdentifier;
        return this;
    }

    public String getSeedVersion() {
        return seedVersion;
    }

    public KDFRequest setSeedVersion(String seedVersion) {
        this.seedVersion = seedVersion;
        return this;
    }

    public String getKdf() {
        return kdf;
    }

    /**
     * Stored unvalidated; KeyGenerationAlgorithm.fromApiValue maps such a string, treating null as
     * PBKDF2 and an unknown name as null.
     */
    public KDFRequest setKdf(String kdf) {
        this.kdf = kdf;
        return this;
    }

    public String getTenantSeed() {
        return tenantSeed;
    }

    public KDFRequest setTenantSeed(String tenantSeed) {
        this.tenantSeed = tenantSeed;
        return this;
    }

    public String getRequestSignature() {
        return requestSignature;
    }

    public KDFRequest setRequestSignature(String requestSignature) {
        this.requestSignature = requestSignature;
        return this;
    }
}
