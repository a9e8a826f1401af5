/*
 * Keeps the token given at construction and writes it as "Bearer <token>" into the Authorization
 * header of each request being prepared.
 */
package biz.privofen.cimd;

import java.util.Objects;

import microsoft.exchange.webservices.data.core.request.HttpWebRequest;
import microsoft.exchange.webservices.data.credential.ExchangeCredentials;

/**
 * Signs every EWS request with an OAuth2 access token.
 */
public class BearerTokenCredentials extends ExchangeCredentials {

  private final String token;

  public BearerTokenCredentials(String token) {
    // A null token fails here, not at the first request.
    this.token = Objects.requireNonNull(token);
  }

  @Override
  public void prepareWebRequest(HttpWebRequest request) {
    request.getHeaders().put("Authorization", "Bearer " + token);
  }

}
