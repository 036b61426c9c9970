/*
 * Supplies a new routing-protocol client on each call, so no client state is shared between
 * connections.
 */
package async.channel.router;

import async.channel.AsyncChannelClient;
import async.channel.AsyncChannelClientFactory;

public class AsyncRouterChannelClientFactory implements AsyncChannelClientFactory
{
  public AsyncChannelClient createClient()
  {
    return new AsyncRouterChannelClient();
  }
}
