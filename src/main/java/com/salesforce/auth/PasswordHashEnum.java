package com.salesforce.auth;

import com.google.common.base.Preconditions;
import com.google.common.math.IntMath;

/**
 * Different password hash types supported by password service.
 */
public enum PasswordHashEnum {

    MD5("MD5", 0), SHA256("SHA256", 1), PBKDF2("PBKDF2", 2),
    STANDARD("STANDARD", 3);

    private final String name;
    private final byte   mask;

    /**
     * @param name
     * @param position bit position of this type's header mask
     */
    private PasswordHashEnum(final String name, final int position) {
        this.name = name;
        // Each mask is a single bit: MD5 1, SHA256 2, PBKDF2 4, STANDARD 8. Positions above 6 no
        // longer give a positive byte: 7 casts to -128 and 8 to 0.
        mask = (byte) IntMath.checkedPow(2, position);
    }

    /**
     * Used when sending password metadata across API boundaries. If the api requires a different value, recode this.
     * @return this enum value to be used in API calls
     */
    public String getApiValue() {
        return name;
    }

    /**
     * Return an appropriately tagged header value, based on this value.
     *
     * @param header
     * @return the header xor-ed with this type's mask
     */
    public byte tagHeader(final byte header) {
        // XOR toggles the bit, so tagging twice with the same type restores the original header.
        return (byte) (header ^ this.mask);
    }

    /**
     * Interpret byte to determine desired PasswordHashEnum type.
     *
     * @param header
     * @return PasswordHashEnum
     */
    public static PasswordHashEnum fromHeader(final byte header) {
        // Matches only a header equal to exactly one mask; zero, combined bits or unknown bits
        // throw IllegalArgumentException.
        int matchCount = 0;
        PasswordHashEnum result = null;

        for (PasswordHashEnum aValue : values()) {
            if ((aValue.mask ^ header) == 0) {
                ++matchCount;
                result = aValue;
            }
        }

        Preconditions.checkArgument(matchCount == 1, "Invalid header value " + header);
        return result;
    }

    /**
     * Used for transactions across API boundaries. A similar method, fromHeader provides values used locally
     *
     * @param apiValue
     * @return the PasswordHashEnum matching the api value, 
     * returns null if no matching PasswordHashEnum is found
     */
    public static PasswordHashEnum fromApiValue(final String apiValue) {
        // Null throws NullPointerException; an unknown or differently cased value returns null.
        Preconditions.checkNotNull(apiValue);

        PasswordHashEnum result = null;
        for (PasswordHashEnum aValue : PasswordHashEnum.values()) {
            if (aValue.getApiValue().equals(apiValue)) {
                result = aValue;
                break;
            }
        }
        return result;
    }

}
