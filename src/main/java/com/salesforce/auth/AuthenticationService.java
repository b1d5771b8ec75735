package com.salesforce.auth;

public interface AuthenticationService {
    /** Key id of the password salt */
    static final String KEY_ID = "sfdc.password_salt";
    /**
     * Interface fields are final only as references, so any caller can still change this array's
     * contents.
     */
    static final byte[] OLD_DEPRECATED_SALT = { 0, 0, 0, 0, 0, 0,
                                               0, 0, 0, 0, 0, 0,
                                               0, 0, 0, 0, 0, 0,
                                               0, 0, 0, 0, 0, 0,
                                               0, 0, 0, 0, 0, 0 };

    /**
     * @param request
     * @return AuthenticationResult dto with captured results
     */
    AuthenticationResult authenticate(final AuthenticationRequest request);
}
