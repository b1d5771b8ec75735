package com.salesforce.auth;

/**
 * The request that AuthenticationService.authenticate takes.
 */
public class AuthenticationRequest {
}
