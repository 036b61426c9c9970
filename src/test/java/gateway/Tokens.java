package gateway;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.security.KeyStore;

/**
 * Keystores for a gateway and a token issuer, and tokens from the stub issuer.
 */
class Tokens
{
  final Path dir;
  final KeyStore issuer;

  /**
   * gw.p12: the gateway's key and the trusted issuer; issuer.p12: the issuer's key, a rogue
   * key the gateway does not trust, and the gateway's certificate.
   */
  Tokens(Path dir) throws Exception
  {
    this.dir = dir;
    Gateway.keyPair(dir, "gw.p12", "gateway", "CN=gateway");
    Gateway.keyPair(dir, "issuer.p12", "issuer", "CN=issuer,O=Test");
    Gateway.keyPair(dir, "issuer.p12", "rogue", "CN=issuer,O=Test");
    Gateway.trust(dir, "issuer.p12", "issuer", "gw.p12");
    Gateway.trust(dir, "gw.p12", "gateway", "issuer.p12");
    issuer = KeyStore.getInstance(new File(dir.resolve("issuer.p12").toString()),
                                  "secret".toCharArray());
  }

  byte[] token(String signer, String route, long minutes) throws Exception
  {
    return (byte[]) Class.forName("TokenIssuer")
      .getMethod("issue", KeyStore.class, char[].class, String.class, String.class,
                 String.class, long.class)
      .invoke(null, issuer, "secret".toCharArray(), signer, "gateway", route,
              System.currentTimeMillis() + minutes * 60000);
  }

  byte[] token(String route) throws Exception
  {
    return token("issuer", route, 0);
  }

  /** Sends a routing-protocol request and gives the response status, -1 for none. */
  static int request(Socket s, byte[] token, String after) throws IOException
  {
    ByteBuffer b = ByteBuffer.allocate(8 + token.length).order(ByteOrder.LITTLE_ENDIAN);
    b.putInt(1).putInt(token.length).put(token);
    s.getOutputStream().write(b.array());
    Gateway.write(s.getOutputStream(), after);
    return response(s);
  }

  static int response(Socket s) throws IOException
  {
    byte[] r = Gateway.read(s.getInputStream(), 8).getBytes("ISO-8859-1");
    return r.length < 8 ? -1 : ByteBuffer.wrap(r).order(ByteOrder.LITTLE_ENDIAN).getInt(4);
  }
}
