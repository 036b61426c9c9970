/*
 * Each call to createService returns a new TCP channel service with the given completion, and all
 * of them share the dispatcher passed to this factory.
 */
package async.channel.tcp;

import async.channel.AsyncChannelService;
import async.channel.AsyncChannelServiceFactory;
import async.dispatch.AsyncDispatcher;

public class AsyncTcpChannelServiceFactory implements AsyncChannelServiceFactory
{
  private final AsyncDispatcher dispatcher;

  public AsyncTcpChannelServiceFactory(AsyncDispatcher dispatcher)
  {
    this.dispatcher = dispatcher;
  }

  public AsyncChannelService createService(Runnable completion)
  {
    return new AsyncTcpChannelService(completion, dispatcher);
  }
}
