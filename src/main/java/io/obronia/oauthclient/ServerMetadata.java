/*
 * Holds the few values read from an already parsed authorization-server metadata map, together
 * with the URL it came from. from picks each value out by key and keeps it only if it has the
 * expected JSON type, so a malformed document gives nulls or an empty list instead of a
 * ClassCastException.
 */
package io.obronia.oauthclient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The fields of an RFC 8414 Authorization Server Metadata document this library uses.
 */
final class ServerMetadata {

    private final String sourceUrl;
    private final String issuer;
    /** Base endpoint ({@code token_endpoint}). */
    private final String tokenEndpoint;
    /** RFC 8705 ({@code mtls_endpoint_aliases.token_endpoint}) or null. */
    private final String mtlsTokenEndpoint;
    /** {@code token_endpoint_auth_methods_supported}; empty if the server did not say. */
    private final List<String> tokenEndpointAuthMethods;

    private ServerMetadata(String sourceUrl, String issuer, String tokenEndpoint,
                           String mtlsTokenEndpoint, List<String> tokenEndpointAuthMethods) {
        this.sourceUrl = sourceUrl;
        this.issuer = issuer;
        this.tokenEndpoint = tokenEndpoint;
        this.mtlsTokenEndpoint = mtlsTokenEndpoint;
        this.tokenEndpointAuthMethods = tokenEndpointAuthMethods;
    }

    static ServerMetadata from(String sourceUrl, Map<String, Object> document) {
        Object aliases = document.get("mtls_endpoint_aliases");
        // A missing or non-object mtls_endpoint_aliases, or a non-string entry inside it, leaves
        // the mTLS endpoint null.
        String mtls = aliases instanceof Map
                ? string(((Map<?, ?>) aliases).get("token_endpoint"))
                : null;
        List<String> methods = new ArrayList<>();
        Object listed = document.get("token_endpoint_auth_methods_supported");
        if (listed instanceof List) {
            for (Object m : (List<?>) listed) {
                // Non-string entries are dropped silently, so ["private_key_jwt", 5] keeps only
                // the first.
                if (m instanceof String) {
                    methods.add((String) m);
                }
            }
        }
        // issuer and token_endpoint are not required here; absent or non-string values come
        // through as null for callers to check.
        return new ServerMetadata(sourceUrl, string(document.get("issuer")),
                string(document.get("token_endpoint")), mtls,
                Collections.unmodifiableList(methods));
    }

    String sourceUrl() {
        return sourceUrl;
    }

    String issuer() {
        return issuer;
    }

    String tokenEndpoint() {
        return tokenEndpoint;
    }

    String mtlsTokenEndpoint() {
        return mtlsTokenEndpoint;
    }

    List<String> tokenEndpointAuthMethods() {
        return tokenEndpointAuthMethods;
    }

    private static String string(Object o) {
        return o instanceof String ? (String) o : null;
    }
}
