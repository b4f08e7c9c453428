/*
 * The README's example: starts the stand-in authorization server and service from stubs/,
 * registers a client with a secret, gets a token for it with the library and calls the service
 * with a GET and a POST, printing each answer, then the token's scope and expiry.
 */
import io.obronia.oauthclient.AccessToken;
import io.obronia.oauthclient.ClientInfo;
import io.obronia.oauthclient.OAuthServiceClient;
import io.obronia.oauthclient.ServiceResponse;
import standin.AuthServerStandIn;

/** Runs the library against the stand-in server. */
public final class Example {

    private Example() {}

    public static void main(String[] args) {
        try (AuthServerStandIn server = AuthServerStandIn.start()) {
            server.registerClient("example-client", "example-secret");

            ClientInfo info = ClientInfo.forTenant("orders", "tenant-1")
                    .tokenUrl(server.issuer() + "/token")
                    .clientId("example-client")
                    .clientSecret("example-secret")
                    .scope("orders:read", "orders:write")
                    .build();

            try (OAuthServiceClient client = new OAuthServiceClient()) {
                client.initialize(info);

                ServiceResponse got = client.get(server.issuer() + "/api/orders/42");
                System.out.println("GET  " + got.getStatus() + " " + got.getBody());

                ServiceResponse posted = client.post(server.issuer() + "/api/orders", "{\"amount\":1299}");
                System.out.println("POST " + posted.getStatus() + " " + posted.getBody());

                AccessToken token = client.token();
                System.out.println("token scope: " + token.getScope() + ", expires at " + token.getExpiresAt());
            }
        }
    }
}
