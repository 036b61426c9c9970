package async.channel.reflection.commands;

import async.channel.AsyncChannelService;
import async.channel.AsyncSubChannelService;

import java.nio.CharBuffer;
import java.util.List;
import java.util.Map;

import proxy.Proxy;
import proxy.Route;

/**
 * A status page of the running gateway, read through "_proxy" in the shared map.
 */
public abstract class ReflectionCommand
{
  protected final Map<String, Object> idMap;
  protected final Proxy proxy;

  public ReflectionCommand(Map<String, Object> idMap)
  {
    this.idMap = idMap;
    this.proxy = (Proxy) idMap.get("_proxy");
  }

  /** The whole HTTP response. */
  public CharBuffer execute()
  {
    StringBuilder body = new StringBuilder();
    String type = body(body);
    return CharBuffer.wrap("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\n"
                           + "Content-Length: " + body.length() + "\r\n"
                           + "Connection: close\r\n\r\n" + body);
  }

  /** Writes the page and returns its content type. */
  protected abstract String body(StringBuilder page);

  /** Appends a tab-separated row. */
  protected static void row(StringBuilder page, Object... fields)
  {
    for (int i = 0; i < fields.length; i++)
      page.append(i > 0 ? "\t" : "").append(fields[i] == null ? "-" : fields[i]);
    page.append('\n');
  }

  protected List<Route> routes()
  {
    return proxy.getRoutes();
  }

  /** The id under which the object stands in the shared map. */
  protected String idOf(Object o)
  {
    if (o instanceof AsyncChannelService)
      return ((AsyncChannelService) o).getId();
    for (Map.Entry<String, Object> e : idMap.entrySet())
    {
      if (e.getValue() == o)
        return e.getKey();
    }
    return null;
  }

  /** The class's simple name without Async and Channel: "TcpService". */
  protected static String typeOf(Object o)
  {
    return o == null ? null
      : o.getClass().getSimpleName().replace("Async", "").replace("Channel", "");
  }

  /** The service's sub service, or null. */
  protected static AsyncChannelService subOf(AsyncChannelService s)
  {
    return s instanceof AsyncSubChannelService ? ((AsyncSubChannelService) s).getSubService()
      : null;
  }
}
