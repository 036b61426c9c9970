/*
 * Admits a decoded token when two conditions hold. Its issue time must lie within a tolerance of
 * the local clock, and some signer's subject must have a permitted pattern that matches the whole
 * route. Patterns are registered per subject DN, with '*' made a wildcard. Registration and checks
 * lock the instance.
 */
package com.sun.ssgd.routingtoken;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

/**
 * Decides which decoded tokens the gateway admits.
 */
public class RoutingTokenGateway
{
  /**
   * Volatile, so setIssueTolerance can change it without the lock that checkAdmission holds.
   */
  private volatile int issueTolerance;
  private final Map<X500Principal, List<Pattern>> permitted =
    new HashMap<X500Principal, List<Pattern>>();

  /**
   * @param issueTolerance minutes that a token's issue time may lie from the gateway's clock
   */
  public RoutingTokenGateway(int issueTolerance)
  {
    this.issueTolerance = issueTolerance;
  }

  public void setIssueTolerance(int issueTolerance)
  {
    this.issueTolerance = issueTolerance;
  }

  /**
   * Permits the route, where '*' matches any text, for tokens signed by the subject DN.
   */
  public synchronized void addPermittedRouteForSenderCertId(String subject, String route)
  {
    // A limit of -1 keeps empty pieces, so a leading, trailing or doubled '*' still yields a
    // wildcard. For example, "h*:80" splits into "h" and ":80" and becomes quoted "h", ".*",
    // quoted ":80".
    String[] parts = route.split("\\*", -1);
    StringBuilder regex = new StringBuilder();
    for (int i = 0; i < parts.length; i++)
    {
      if (i > 0)
        regex.append(".*");
      regex.append(Pattern.quote(parts[i]));
    }
    // X500Principal keys compare by DN, matching the certificate's subject principal used in
    // checkAdmission. Adding the same pattern twice just adds another entry.
    X500Principal key = new X500Principal(subject);
    List<Pattern> list = permitted.get(key);
    if (list == null)
      permitted.put(key, list = new ArrayList<Pattern>());
    list.add(Pattern.compile(regex.toString()));
  }

  public synchronized void checkAdmission(RoutingToken token, X509Certificate[] signers)
    throws RoutingTokenGatewayException
  {
    long skew = Math.abs(System.currentTimeMillis() - token.getIssued().getTime());
    // Minutes become milliseconds in long arithmetic. With a tolerance of 5, a skew of 300000 ms
    // passes and 300001 ms is refused.
    if (skew > issueTolerance * 60000L)
      throw new RoutingTokenGatewayException("Token issued at " + token.getIssued()
                                             + " is outside the tolerance of "
                                             + issueTolerance + " minutes");
    // signers must not be null; decode returns null when no signer is trusted, so the caller
    // checks that first.
    for (X509Certificate signer : signers)
    {
      List<Pattern> routes = permitted.get(signer.getSubjectX500Principal());
      if (routes == null)
        continue;
      for (Pattern p : routes)
      {
        // matches() requires the whole route to fit, and the first match for any signer admits the
        // token.
        if (p.matcher(token.getRoute()).matches())
          return;
      }
    }
    throw new RoutingTokenGatewayException("Route " + token.getRoute()
                                           + " is not permitted for the token's signers");
  }
}
