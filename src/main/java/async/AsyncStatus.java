/*
 * Defines the integer status codes that ops complete with: zero for success and a negative value
 * for each kind of failure. It also turns a code into a short text for logs.
 */
package async;

/**
 * The status codes of AsyncOps.
 */
public class AsyncStatus
{
  public static final int OK = 0;
  public static final int ERROR = -1;
  public static final int CANCELLED = -2;
  public static final int CLOSED = -3;
  public static final int END_OF_STREAM = -4;
  public static final int NO_RESOURCE = -5;
  public static final int TIMEOUT = -7;
  public static final int INVALID = -8;

  public static String toString(int status)
  {
    switch (status)
    {
      case OK: return "OK";
      case ERROR: return "error";
      case CANCELLED: return "cancelled";
      case CLOSED: return "closed";
      case END_OF_STREAM: return "end of stream";
      case NO_RESOURCE: return "no resource";
      case TIMEOUT: return "timed out";
      case INVALID: return "invalid";
      // Any other code, such as 5, is shown by its number, giving "status 5".
      default: return "status " + status;
    }
  }
}
