package async.channel;

/**
 * Makes the services of one configuration type.
 */
public interface AsyncChannelServiceFactory
{
  AsyncChannelService createService(Runnable completion);
}
