package common;

import config.xml.XMLConfigurationException;

import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.w3c.dom.Element;

/**
 * Makes an SSLContext from a keystore element: its key entries identify this end, its trusted
 * certificates the far end.
 */
public class SSLContextFactory
{
  /** Where the context is used: the whole proxy, or one service or client. */
  public enum ContextLevel
  {
    GLOBAL, SERVICE, CLIENT
  }

  private final KeyStoreFactory keystore;
  private final Element element;

  public SSLContextFactory(Element keystore, Map idMap)
  {
    this.element = keystore;
    this.keystore = new KeyStoreFactory(keystore, idMap);
  }

  public SSLContext initializeSSLContext(ContextLevel level) throws XMLConfigurationException
  {
    KeyStore store = keystore.initializeKeyStore();
    try
    {
      KeyManagerFactory kmf =
        KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(store, keystore.getKeyStorePass());
      TrustManagerFactory tmf =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(store);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
      return context;
    }
    catch (Exception e)
    {
      throw new XMLConfigurationException("Cannot make the " + level + " SSL context: " + e,
                                          element);
    }
  }
}
