/*
 * Each call to createClient returns a new websocket channel client with no arguments.
 */
package async.channel.websocket;

import async.channel.AsyncChannelClient;
import async.channel.AsyncChannelClientFactory;

public class AsyncWebsocketChannelClientFactory implements AsyncChannelClientFactory
{
  public AsyncChannelClient createClient()
  {
    return new AsyncWebsocketChannelClient();
  }
}
