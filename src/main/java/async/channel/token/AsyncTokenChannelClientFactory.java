/*
 * Each call to createClient returns a new AsyncTokenChannelClient, which takes no arguments.
 */
package async.channel.token;

import async.channel.AsyncChannelClient;
import async.channel.AsyncChannelClientFactory;

public class AsyncTokenChannelClientFactory implements AsyncChannelClientFactory
{
  public AsyncChannelClient createClient()
  {
    return new AsyncTokenChannelClient();
  }
}
