package async.channel;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfiguredObject;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * A client makes the outgoing connections of routes.
 */
public abstract class AsyncChannelClient implements XMLConfiguredObject
{
  private String fallback;

  /**
   * An op that connects to the address, or null when it cannot be tried.
   */
  public abstract AsyncConnectOp connect(Runnable completion, String address);

  public void initialize(Element element, Map<String, Object> idMap)
    throws XMLConfigurationException
  {
  }

  public void setFallback(String fallback)
  {
    this.fallback = fallback;
  }

  public String getFallback()
  {
    return fallback;
  }
}
