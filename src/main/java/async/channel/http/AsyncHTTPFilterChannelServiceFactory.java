/*
 * Lets configuration create an HTTP filter service, passing the given completion to each new
 * instance.
 */
package async.channel.http;

import async.channel.AsyncChannelService;
import async.channel.AsyncChannelServiceFactory;

public class AsyncHTTPFilterChannelServiceFactory implements AsyncChannelServiceFactory
{
  public AsyncChannelService createService(Runnable completion)
  {
    return new AsyncHTTPFilterChannelService(completion);
  }
}
