/*
 * Builds a new TLS-terminating service on each call and hands the given completion to its
 * constructor.
 */
package async.channel.ssl;

import async.channel.AsyncChannelService;
import async.channel.AsyncChannelServiceFactory;

public class AsyncSSLChannelServiceFactory implements AsyncChannelServiceFactory
{
  public AsyncChannelService createService(Runnable completion)
  {
    return new AsyncSSLChannelService(completion);
  }
}
