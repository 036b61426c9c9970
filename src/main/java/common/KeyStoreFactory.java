package common;

import config.xml.XMLConfigurationException;

import java.io.File;
import java.security.KeyStore;
import java.util.Map;

import org.w3c.dom.Element;

import sun.security.util.Password;

/**
 * Loads the keystore that a keystore element names. Its password is the password attribute;
 * without one, the default password read at start; without that, and when the proxy was
 * started to prompt for passwords, one asked for on the console.
 */
public class KeyStoreFactory
{
  private final Element keystore;
  private final Map idMap;
  private char[] password;

  public KeyStoreFactory(Element keystore, Map idMap)
  {
    this.keystore = keystore;
    this.idMap = idMap;
  }

  public KeyStore initializeKeyStore() throws XMLConfigurationException
  {
    String file = keystore.getAttribute("file");
    if (!new File(file).isFile())
      throw new XMLConfigurationException("Keystore file not found: " + file, keystore);

    if (!keystore.getAttribute("password").equals(""))
      password = keystore.getAttribute("password").toCharArray();
    else if (idMap.get("_defaultpwd") != null)
      password = (char[]) idMap.get("_defaultpwd");
    else if (Boolean.TRUE.equals(idMap.get("_pwdpromptflag")))
    {
      try
      {
        System.out.print("Password for keystore " + file + ": ");
        System.out.flush();
        password = Password.readPassword(System.in);
      }
      catch (Exception e)
      {
        throw new XMLConfigurationException("Cannot read the password of " + file, keystore);
      }
    }
    if (password == null)
      throw new XMLConfigurationException("No password for keystore " + file, keystore);

    try
    {
      return KeyStore.getInstance(new File(file), password);
    }
    catch (Exception e)
    {
      throw new XMLConfigurationException("Cannot load keystore " + file + ": " + e, keystore);
    }
  }

  public char[] getKeyStorePass()
  {
    return password;
  }
}
