/*
 * Builds a new service on each call that tells TLS from plain connections on one port, passing the
 * completion on.
 */
package async.channel.ssl.filter;

import async.channel.AsyncChannelService;
import async.channel.AsyncChannelServiceFactory;

public class AsyncSSLFilterChannelServiceFactory implements AsyncChannelServiceFactory
{
  public AsyncChannelService createService(Runnable completion)
  {
    return new AsyncSSLFilterChannelService(completion);
  }
}
