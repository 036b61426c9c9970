package async.channel;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * A client that connects through another, named by its subClient element.
 */
public abstract class AsyncSubChannelClient extends AsyncChannelClient
{
  protected AsyncChannelClient subClient;

  public void initialize(Element element, Map<String, Object> idMap)
    throws XMLConfigurationException
  {
    Element sub = XMLConfigurationUtils.getUniqueElement(element, "subClient");
    Object o = sub == null ? null : idMap.get(sub.getAttribute("id"));
    if (!(o instanceof AsyncChannelClient))
      throw new XMLConfigurationException("Missing or unknown subClient", element);
    subClient = (AsyncChannelClient) o;
  }

  /**
   * A connect op of the sub client, not yet started, that carries the accepted channel's info
   * of the op it works for; null when the sub client cannot connect there.
   */
  protected AsyncConnectOp connectSubClient(AsyncConnectOp op, String address)
  {
    AsyncConnectOp sub = subClient.connect(null, address);
    if (sub != null)
      sub.additionalInfo(op.additionalInfo());
    return sub;
  }

  public String toString()
  {
    return subClient + " <- " + getClass().getSimpleName();
  }
}
