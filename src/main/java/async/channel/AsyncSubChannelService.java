/*
 * Base for services layered on another service. Initialize looks up the lower service by the id in
 * the subService element, and keeps its binding for subclasses that listen on it.
 */
package async.channel;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * A service that sits on another, named by its subService element.
 */
public abstract class AsyncSubChannelService extends AsyncChannelService
{
  protected AsyncChannelService subService;
  protected String subBinding;

  public AsyncSubChannelService(Runnable completion)
  {
    super(completion);
  }

  public void initialize(Element element, Map<String, Object> idMap)
    throws XMLConfigurationException
  {
    // The superclass sets the id and executor first, so they exist even when no sub service is
    // configured.
    super.initialize(element, idMap);
    Element sub = XMLConfigurationUtils.getUniqueElement(element, "subService");
    // Without a subService element, subService and subBinding stay null.
    if (sub == null)
      return;
    Object o = idMap.get(sub.getAttribute("id"));
    if (!(o instanceof AsyncChannelService))
      throw new XMLConfigurationException("Unknown sub service: "
                                          + sub.getAttribute("id"), sub);
    subService = (AsyncChannelService) o;
    subBinding = XMLConfigurationUtils.getUniqueElementText(sub, "binding");
  }

  public AsyncChannelService getSubService()
  {
    return subService;
  }

  public String getSubBinding()
  {
    return subBinding;
  }
}
