/*
 * Each call to createClient returns a new TCP channel client, and every one of them shares the
 * dispatcher passed to this factory.
 */
package async.channel.tcp;

import async.channel.AsyncChannelClient;
import async.channel.AsyncChannelClientFactory;
import async.dispatch.AsyncDispatcher;

public class AsyncTcpChannelClientFactory implements AsyncChannelClientFactory
{
  private final AsyncDispatcher dispatcher;

  public AsyncTcpChannelClientFactory(AsyncDispatcher dispatcher)
  {
    this.dispatcher = dispatcher;
  }

  public AsyncChannelClient createClient()
  {
    return new AsyncTcpChannelClient(dispatcher);
  }
}
