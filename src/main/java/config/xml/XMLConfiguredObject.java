package config.xml;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * An object that is set up from its configuration element and the shared id map.
 */
public interface XMLConfiguredObject
{
  void initialize(Element element, Map<String, Object> idMap)
    throws XMLConfigurationException;
}
