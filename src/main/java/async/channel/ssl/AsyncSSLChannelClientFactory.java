/*
 * Creates TLS clients that all share the one executor given here, on which the engines' delegated
 * tasks run.
 */
package async.channel.ssl;

import async.channel.AsyncChannelClient;
import async.channel.AsyncChannelClientFactory;

import java.util.concurrent.Executor;

public class AsyncSSLChannelClientFactory implements AsyncChannelClientFactory
{
  private final Executor executor;

  /**
   * @param executor runs the TLS engines' delegated tasks
   */
  public AsyncSSLChannelClientFactory(Executor executor)
  {
    this.executor = executor;
  }

  public AsyncChannelClient createClient()
  {
    return new AsyncSSLChannelClient(executor);
  }
}
