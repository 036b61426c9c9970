package config.xml;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helpers for reading configuration elements. All look at direct children only.
 */
public class XMLConfigurationUtils
{
  public static ArrayList<Element> getChildElementsByTagName(Element parent,
                                                             String tag)
  {
    ArrayList<Element> list = new ArrayList<Element>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n.getNodeType() == Node.ELEMENT_NODE
          && tag.equals(((Element) n).getTagName()))
        list.add((Element) n);
    }
    return list;
  }

  /**
   * The only child element with this tag, null when there is none.
   */
  public static Element getUniqueElement(Element parent, String tag)
    throws XMLConfigurationException
  {
    ArrayList<Element> list = getChildElementsByTagName(parent, tag);
    if (list.size() > 1)
      throw new XMLConfigurationException("More than one <" + tag + "> element",
                                          parent);
    return list.isEmpty() ? null : list.get(0);
  }

  /**
   * The trimmed text of the only child element with this tag, null when there is none.
   */
  public static String getUniqueElementText(Element parent, String tag)
    throws XMLConfigurationException
  {
    Element e = getUniqueElement(parent, tag);
    return e == null ? null : e.getTextContent().trim();
  }

  /**
   * The trimmed texts of all child elements with this tag, null when there are none.
   */
  public static String[] getElementTexts(Element parent, String tag)
  {
    ArrayList<Element> list = getChildElementsByTagName(parent, tag);
    if (list.isEmpty())
      return null;
    String[] texts = new String[list.size()];
    for (int i = 0; i < texts.length; i++)
      texts[i] = list.get(i).getTextContent().trim();
    return texts;
  }
}
