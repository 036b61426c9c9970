/*
 * Lets configuration create a remote-desktop routing-token service, passing the completion to each
 * new instance it makes.
 */
package async.channel.rdp.routingtoken;

import async.channel.AsyncChannelService;
import async.channel.AsyncChannelServiceFactory;

public class AsyncRDPRoutingTokenChannelServiceFactory implements AsyncChannelServiceFactory
{
  public AsyncChannelService createService(Runnable completion)
  {
    return new AsyncRDPRoutingTokenChannelService(completion);
  }
}
