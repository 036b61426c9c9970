/*
 * Opens a token in two layers. It decrypts the enveloped data with the first configured private
 * key whose certificate matches a recipient. It then parses the inner signed data, verifies each
 * signer against the given certificates, and reads the route and issue time from the signed text.
 * The decoded values stay in the instance for the getters, which
 * RoutingTokenGateway.checkAdmission reads.
 */
package com.sun.ssgd.routingtoken;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;

/**
 * A routing token: CMS enveloped data for one of the gateway's keys, holding CMS signed data
 * by a sender, whose content is the text
 * <pre>
 * route=host:port[:type]
 * issued=&lt;milliseconds since the epoch&gt;
 * </pre>
 */
public class RoutingToken
{
  /**
   * Line prefixes are matched after trimming, and the rest of the line is the value.
   */
  public static final String ROUTE = "route=";
  public static final String ISSUED = "issued=";

  private String route;
  private Date issued;

  /**
   * Opens the token with the gateway's keys and checks its signatures against the trusted
   * signers.
   *
   * @return the trusted certificates that signed it, null when none did
   */
  public X509Certificate[] decode(byte[] token, X509Certificate[] signers,
                                  PrivateKeyEntry[] keys) throws RoutingTokenException
  {
    byte[] content = null;
    try
    {
      CMSEnvelopedData enveloped = new CMSEnvelopedData(token);
      for (RecipientInformation recipient : enveloped.getRecipientInfos().getRecipients())
      {
        for (PrivateKeyEntry key : keys)
        {
          X509Certificate cert = (X509Certificate) key.getCertificate();
          // Only the first recipient whose id matches a key's certificate is decrypted; the null
          // test skips any later match.
          if (content == null && recipient.getRID().match(new JcaX509CertificateHolder(cert)))
            content = recipient.getContent(new JceKeyTransEnvelopedRecipient(key.getPrivateKey()));
        }
      }
    }
    catch (Exception e)
    {
      // Any parse or decryption failure becomes one RoutingTokenException, and the cause is kept.
      throw new RoutingTokenException("Cannot open token: " + e, e);
    }
    if (content == null)
      throw new RoutingTokenException("Token is not for a key of this gateway");

    // A certificate is added once for each signer entry it matches and verifies.
    List<X509Certificate> trusted = new ArrayList<X509Certificate>();
    String text;
    try
    {
      CMSSignedData signed = new CMSSignedData(content);
      for (SignerInformation signer : signed.getSignerInfos().getSigners())
      {
        for (X509Certificate cert : signers)
        {
          // A signer with no matching certificate, or whose signature fails, is skipped rather
          // than failing the whole token.
          if (signer.getSID().match(new JcaX509CertificateHolder(cert))
              && signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)))
            trusted.add(cert);
        }
      }
      // The signed content is read as UTF-8 text, whether or not any signer was trusted.
      text = new String((byte[]) signed.getSignedContent().getContent(),
                        StandardCharsets.UTF_8);
    }
    catch (Exception e)
    {
      throw new RoutingTokenException("Cannot verify token: " + e, e);
    }

    // Lines are split on LF and trimmed, so CRLF endings also parse. Unknown lines are ignored,
    // and a repeated key keeps its last value: for example, "issued=1000" gives Date(1000).
    for (String line : text.split("\n"))
    {
      line = line.trim();
      if (line.startsWith(ROUTE))
        route = line.substring(ROUTE.length());
      else if (line.startsWith(ISSUED))
      {
        try
        {
          issued = new Date(Long.parseLong(line.substring(ISSUED.length())));
        }
        catch (NumberFormatException e)
        {
          throw new RoutingTokenException("Invalid issue time: " + line);
        }
      }
    }
    // Route and issue time are required, but trust is not: an untrusted token still decodes,
    // returns null and leaves the decision to the caller.
    if (route == null || issued == null)
      throw new RoutingTokenException("Token has no route or issue time");
    return trusted.isEmpty() ? null : trusted.toArray(new X509Certificate[0]);
  }

  public String getRoute()
  {
    return route;
  }

  public Date getIssued()
  {
    return issued;
  }

  public String toString()
  {
    return "RoutingToken[" + route + ", issued " + issued + "]";
  }
}
