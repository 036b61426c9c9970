package common;

/**
 * Base64 encoding as used for token digests.
 */
public class Base64
{
  public static String encode(byte[] data)
  {
    return java.util.Base64.getEncoder().encodeToString(data);
  }

  public static byte[] decode(String text)
  {
    return java.util.Base64.getDecoder().decode(text.trim());
  }
}
