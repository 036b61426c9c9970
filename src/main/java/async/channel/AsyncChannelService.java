/*
 * Base for services that accept connections. Initialize takes the service's id and shared executor
 * from the configuration. Cancelling completes the service with the cancelled status, which runs
 * its completion on that executor.
 */
package async.channel;

import async.AsyncStatus;
import async.AsyncUptimeOp;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfiguredObject;

import java.util.Map;
import java.util.concurrent.Executor;

import org.w3c.dom.Element;

/**
 * A service accepts connections; routes listen on it.
 */
public abstract class AsyncChannelService
  extends AsyncUptimeOp
  implements XMLConfiguredObject
{
  private String id;
  private Executor executor;

  public AsyncChannelService(Runnable completion)
  {
    super(completion);
  }

  public abstract AsyncListenOp listen(Runnable completion, String binding);

  public void initialize(Element element, Map<String, Object> idMap)
    throws XMLConfigurationException
  {
    id = element.getAttribute("id");
    // Until initialize has run, the executor is null, so complete() with a completion set needs
    // initialize first.
    executor = (Executor) idMap.get("_executor");
  }

  public String getId()
  {
    return id;
  }

  public void cancel()
  {
    complete(AsyncStatus.CANCELLED);
  }

  public Executor executor()
  {
    return executor;
  }
}
