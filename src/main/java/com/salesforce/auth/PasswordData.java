/*
 * Carries one stored password hash together with its header version, app version, salt and salt
 * source, and converts it to and from JSON with Jackson. The full constructor reduces the
 * SafeString hash to its Base64 text and the KeyFragmentSource to its API value, so the object
 * holds only strings, a byte and a byte array. toJson and fromJson each build a fresh ObjectMapper
 * and report JSON errors through the logger, returning an empty string or null instead of
 * throwing.
 */
package com.salesforce.auth;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.salesforce.security.KeyFragmentSource;
import com.salesforce.security.SafeString;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds various fields associated with a password, including hash, salt, etc.
 */
public class PasswordData {


    private static final Logger LOGGER             = Logger.getLogger(PasswordData.class.getSimpleName());
    @JsonProperty
    private byte       headerVersion;
    @JsonProperty
    private String     appVersion;
    @JsonProperty
    private byte[]     salt;
    @JsonProperty
    private String     saltSource;
    @JsonProperty
    private String     hashValue;

    /**
     * Both aHash and aSaltSource are dereferenced, so either being null throws
     * NullPointerException; aSalt is stored as the same array, not a copy.
     */
    public PasswordData(final byte aHeaderVersion,
            final String aAppVersion,
            final byte[] aSalt,
            final SafeString aHash,
            final KeyFragmentSource aSaltSource) {
        headerVersion = aHeaderVersion;
        appVersion = aAppVersion;
        salt = aSalt;
        hashValue = aHash.getBase64String();
        saltSource = aSaltSource.getApiValue();
    }

    /**
     * Jackson's readValue in fromJson creates instances through this no-argument constructor and
     * then sets the properties.
     */
    public PasswordData() {
    }

    public byte getHeaderVersion() {
        return headerVersion;
    }

    public void setHeaderVersion(final byte headerVersion) {
        this.headerVersion = headerVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(final String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * Returns the stored array itself, so changes made by a caller show up in this object and in
     * later toJson output.
     */
    public byte[] getSalt() {
        return salt;
    }

    public void setSalt(final byte[] salt) {
        this.salt = salt;
    }

    public String getHashValue() {
        return hashValue;
    }

    public void setHashValue(final String hashValue) {
        this.hashValue = hashValue;
    }

    public String getSaltSource() {
        return saltSource;
    }

    public void setSaltSource(final String aSaltSource) {
        saltSource = aSaltSource;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("Header version:").append(headerVersion).append(" App Version:").append(appVersion);
        result.append(" Salt:").append(salt).append(" Hash:").append(hashValue)
                .append(" SaltSource: ").append(saltSource);
        return result.toString();
    }

    /**
     * On a serialization failure the warning is logged and the empty string is returned, so
     * callers see no exception.
     */
    public String toJson() {

        ObjectMapper mapper = new ObjectMapper();
        String result = "";

        try {
            result = mapper.writeValueAsString(this);
        } catch (JsonProcessingException jpe) {
            LOGGER.log(Level.WARNING, "Failed while serializing " + this, jpe);
        }

        return result;

    }

    public static PasswordData fromJson(final String passwordData) {

        PasswordData result = null;

        ObjectMapper mapper = new ObjectMapper();

        try {

            // JsonParseException covers malformed text and JsonMappingException a mismatch with
            // the fields, for example an unknown property under Jackson's default settings; both
            // leave result null. They are caught before IOException because they are its
            // subclasses, and any other IOException is rethrown unchecked.
            result = mapper.readValue(passwordData, PasswordData.class);

        } catch (JsonParseException jpe) {

            LOGGER.log(Level.WARNING, "Failed while deserializing " + passwordData, jpe);

        } catch (JsonMappingException jme) {

            LOGGER.log(Level.WARNING, "Failed while deserializing " + passwordData, jme);

        } catch (IOException ioe) {

            throw new RuntimeException("Unexpected IOException while parsing " + passwordData, ioe);
        }

        return result;
    }

}
