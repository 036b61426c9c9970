/*
 * Checks that the configuration lookups search only the direct children of an element. A keystore
 * nested under service is not found, element text is trimmed, and a missing name gives null. A
 * name that occurs twice gives both texts from the list lookup but is an error for the unique
 * lookup.
 */
package config.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class XMLConfigurationUtilsTest
{
  static Element parse(String xml) throws Exception
  {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(new ByteArrayInputStream(xml.getBytes())).getDocumentElement();
  }

  @Test
  void looksAtDirectChildrenOnly() throws Exception
  {
    Element root = parse("<p><service><keystore file='a'/></service><t> 4 </t><r>x</r><r>y</r></p>");
    assertNull(XMLConfigurationUtils.getUniqueElement(root, "keystore"));
    assertEquals("4", XMLConfigurationUtils.getUniqueElementText(root, "t"));
    assertNull(XMLConfigurationUtils.getUniqueElementText(root, "none"));
    assertEquals(2, XMLConfigurationUtils.getElementTexts(root, "r").length);
    assertNull(XMLConfigurationUtils.getElementTexts(root, "keystore"));
    assertThrows(XMLConfigurationException.class,
                 () -> XMLConfigurationUtils.getUniqueElement(root, "r"));
  }
}
