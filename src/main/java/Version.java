/**
 * Version string of the proxy.
 */
public class Version
{
  /**
   * Matches JARP.VERSION, the string main prints for --version.
   */
  public static final String VERSION = "1.13.101";
}
