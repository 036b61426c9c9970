package async.channel;

/**
 * Makes the clients of one configuration type.
 */
public interface AsyncChannelClientFactory
{
  AsyncChannelClient createClient();
}
