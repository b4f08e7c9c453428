package io.obronia.oauthclient;

import java.util.List;

/**
 * Fetches an access token for an OAuth client.
 */
@FunctionalInterface
interface TokenFetcher {

    /**
     * @throws io.obronia.oauthclient.OAuthServiceException when the server
     *         rejects the request
     */
    AccessToken fetch(ClientInfo info, List<String> scopes);
}
