/*
 * Each call to createService returns a new websocket channel service holding the given completion.
 */
package async.channel.websocket;

import async.channel.AsyncChannelService;
import async.channel.AsyncChannelServiceFactory;

public class AsyncWebsocketChannelServiceFactory implements AsyncChannelServiceFactory
{
  public AsyncChannelService createService(Runnable completion)
  {
    return new AsyncWebsocketChannelService(completion);
  }
}
