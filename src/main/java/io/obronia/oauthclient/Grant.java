/*
 * The OAuth 2.0 grants a ClientInfo can use to obtain a token, each with the grant_type value that
 * TokenClient sends in the token request.
 */
package io.obronia.oauthclient;

/**
 * How a token is obtained: with the client's own credentials, with a signed JWT assertion for a
 * user (RFC 7523), or with a refresh token a user has granted.
 */
public enum Grant {
    /** The client acts on its own behalf (RFC 6749 section 4.4). */
    CLIENT_CREDENTIALS("client_credentials"),
    /** A JWT assertion signed with the signingKey is exchanged for a token (RFC 7523). */
    JWT_BEARER("urn:ietf:params:oauth:grant-type:jwt-bearer"),
    /** A refresh token is exchanged for a token (RFC 6749 section 6). */
    REFRESH_TOKEN("refresh_token");

    private final String value;

    Grant(String value) {
        this.value = value;
    }

    /** The {@code grant_type} value sent to the token endpoint. */
    public String getValue() {
        return value;
    }
}
