/*
 * Opens a TLS connection as a client. It first connects through the configured sub client, then
 * wraps the resulting channel in an AsyncSSLChannel in client mode and runs the handshake. The
 * op's result is set to the TLS channel only after a successful handshake; on failure the TLS
 * channel is closed and the op fails. The SSL context comes from initialize, which must have run
 * before connect.
 */
package async.channel.ssl;

import async.AsyncOp;
import async.AsyncStatus;
import async.channel.AsyncConnectOp;
import async.channel.AsyncSubChannelClient;

import common.SSLContextFactory;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.w3c.dom.Element;

/**
 * Connects through its sub client and starts TLS to the address, trusting the certificates
 * of its keystore, else of the global one.
 */
public class AsyncSSLChannelClient extends AsyncSubChannelClient
{
  private final Executor executor;
  private SSLContext context;

  public AsyncSSLChannelClient(Executor executor)
  {
    this.executor = executor;
  }

  public void initialize(Element element, Map<String, Object> idMap)
    throws XMLConfigurationException
  {
    super.initialize(element, idMap);
    // A keystore element of this client's own takes precedence over the shared context under
    // _sslcontext; with neither present, configuration fails.
    Element keystore = XMLConfigurationUtils.getUniqueElement(element, "keystore");
    if (keystore != null)
      context = new SSLContextFactory(keystore, idMap)
        .initializeSSLContext(SSLContextFactory.ContextLevel.CLIENT);
    else
      context = (SSLContext) idMap.get("_sslcontext");
    if (context == null)
      throw new XMLConfigurationException("No keystore for the SSL client", element);
  }

  public AsyncConnectOp connect(Runnable completion, final String address)
  {
    return new AsyncConnectOp(completion)
    {
      // Holds the op currently in progress, first the sub connect and then the handshake, so
      // cancel reaches whichever one is running.
      private AsyncOp under;

      public void start()
      {
        final AsyncConnectOp sub = connectSubClient(this, address);
        // A null sub op ends this op with ERROR at once.
        if (sub == null)
        {
          complete(AsyncStatus.ERROR);
          return;
        }
        sub.completion(new Runnable()
        {
          public void run()
          {
            connected(sub);
          }
        });
        under = sub;
        sub.start();
      }

      private void connected(AsyncConnectOp sub)
      {
        // A failed sub connect passes its own negative status on.
        if (sub.status() < 0)
        {
          complete(sub.status());
          return;
        }
        // The address is split at its last colon into host and port: "example.org:443" gives the
        // engine host example.org and port 443.
        int colon = address.lastIndexOf(':');
        SSLEngine engine = context.createSSLEngine(address.substring(0, colon),
                                                   Integer.parseInt(address.substring(colon + 1)));
        engine.setUseClientMode(true);
        final AsyncSSLChannel ssl = new AsyncSSLChannel(sub.result(), engine, executor);
        final AsyncOp handshake = ssl.handshake(null);
        handshake.completion(new Runnable()
        {
          public void run()
          {
            if (handshake.status() == AsyncStatus.OK)
            {
              result = ssl;
              complete(AsyncStatus.OK);
              return;
            }
            try
            {
              // The op already fails with ERROR on this path, so an error while closing the TLS
              // channel is ignored.
              ssl.close();
            }
            catch (IOException e)
            {
            }
            complete(AsyncStatus.ERROR);
          }
        });
        under = handshake;
        handshake.start();
      }

      public void cancel()
      {
        if (under != null)
          under.cancel();
      }

      public Executor executor()
      {
        return executor;
      }
    };
  }
}
