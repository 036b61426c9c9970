/*
 * Builds a new routing service on each call and hands the caller's completion straight to its
 * constructor.
 */
package async.channel.router;

import async.channel.AsyncChannelService;
import async.channel.AsyncChannelServiceFactory;

public class AsyncRouterChannelServiceFactory implements AsyncChannelServiceFactory
{
  public AsyncChannelService createService(Runnable completion)
  {
    return new AsyncRouterChannelService(completion);
  }
}
