/*
 * STAND-IN: a small routing token issuer. It stands in for the server that issues routing
 * tokens in production, for trying the gateway and for its tests; it is not part of the
 * gateway.
 *
 * java -cp 'target/classes:target/lib/*' stubs/TokenIssuer.java \
 *      <keystore> <password> <signer alias> <gateway alias> <route> <token file> [minutes]
 *
 * Signs "route=<route>\nissued=<now + minutes>" with the signer's key, envelopes it for the
 * gateway's certificate (both in the PKCS12 or JKS keystore) and writes the token.
 */
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;

public class TokenIssuer
{
  public static byte[] issue(KeyStore store, char[] password, String signer, String gateway,
                             String route, long issued) throws Exception
  {
    X509Certificate cert = (X509Certificate) store.getCertificate(signer);
    PrivateKey key = (PrivateKey) store.getKey(signer, password);
    CMSSignedDataGenerator signing = new CMSSignedDataGenerator();
    signing.addSignerInfoGenerator(
      new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", key, cert));
    signing.addCertificate(new JcaX509CertificateHolder(cert));
    byte[] content = ("route=" + route + "\nissued=" + issued + "\n")
      .getBytes(StandardCharsets.UTF_8);
    byte[] signed = signing.generate(new CMSProcessableByteArray(content), true).getEncoded();

    CMSEnvelopedDataGenerator enveloping = new CMSEnvelopedDataGenerator();
    enveloping.addRecipientInfoGenerator(
      new JceKeyTransRecipientInfoGenerator((X509Certificate) store.getCertificate(gateway)));
    return enveloping.generate(new CMSProcessableByteArray(signed),
                               new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build())
      .getEncoded();
  }

  public static void main(String[] args) throws Exception
  {
    if (args.length < 6)
    {
      System.err.println("TokenIssuer <keystore> <password> <signer alias> <gateway alias>"
                         + " <route> <token file> [minutes]");
      System.exit(1);
    }
    char[] password = args[1].toCharArray();
    KeyStore store = KeyStore.getInstance(new File(args[0]), password);
    long minutes = args.length > 6 ? Long.parseLong(args[6]) : 0;
    Files.write(Paths.get(args[5]), issue(store, password, args[2], args[3], args[4],
                                          System.currentTimeMillis() + minutes * 60000));
  }
}
