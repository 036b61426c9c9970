package config.xml;

import org.w3c.dom.Element;

/**
 * A configuration element that cannot be used as it stands.
 */
public class XMLConfigurationException extends Exception
{
  private final Element element;

  public XMLConfigurationException(String message, Element element)
  {
    super(message);
    this.element = element;
  }

  public String toString()
  {
    return super.toString()
      + (element != null ? " in <" + element.getTagName() + ">" : "");
  }
}
