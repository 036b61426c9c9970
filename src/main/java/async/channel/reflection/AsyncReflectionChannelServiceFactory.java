/*
 * Lets configuration create a reflection service, passing the given completion to each new
 * instance it makes.
 */
package async.channel.reflection;

import async.channel.AsyncChannelService;
import async.channel.AsyncChannelServiceFactory;

public class AsyncReflectionChannelServiceFactory implements AsyncChannelServiceFactory
{
  public AsyncChannelService createService(Runnable completion)
  {
    return new AsyncReflectionChannelService(completion);
  }
}
