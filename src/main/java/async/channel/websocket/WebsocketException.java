/*
 * Checked exception that carries only a message text, with no cause.
 */
package async.channel.websocket;

public class WebsocketException extends Exception
{
  public WebsocketException(String message)
  {
    super(message);
  }
}
