package com.salesforce.auth;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

/**
 * Outcome of one authentication; a non-null hash means the stored password should be replaced with
 * it. In JSON it is just the two marked fields; the getters are not written.
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class AuthenticationResult {

    @JsonProperty
    private boolean isValid;

    @JsonProperty
    private String  newHash;

    /**
     * A failed result must carry a null hash, otherwise IllegalArgumentException is thrown.
     */
    public AuthenticationResult(final boolean isValid, final String hash) {
        if (!isValid) {
            Preconditions
                    .checkArgument(hash == null,
                            "Programmer error, when auth failed you can set new password");
        }
        this.newHash = hash;
        this.isValid = isValid;
    }

    public AuthenticationResult() {

    }

    public String getHash() {
        return newHash;
    }

    public void setHash(final String hash) {
        this.newHash = hash;
    }

    public boolean isValid() {
        return this.isValid;
    }

    public void setIsValid(final boolean isValid) {
        this.isValid = isValid;
    }

    public boolean isUpdated() {
        return newHash != null;
    }
}
