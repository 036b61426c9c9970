/*
 * Maps a request's method and path to a command that either reports on the proxy's routes,
 * connections and services as an HTML page or tab-separated rows, or changes a route's connection
 * limit. createCommand picks the command. Each command's body appends its output to the builder it
 * is given and returns the content type of what it wrote.
 */
package async.channel.reflection;

import async.AsyncUptimeOp;
import async.channel.AsyncChannelService;
import async.channel.AsyncSubChannelService;
import async.channel.reflection.commands.ReflectionCommand;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import proxy.Connection;
import proxy.Proxy;
import proxy.Route;

/**
 * Makes the command for a request, null for an unknown resource.
 */
public class ReflectionCommandFactory
{
  public static ReflectionCommand createCommand(String uri, String method,
                                                Map<String, Object> idMap)
  {
    // Drops any query and trailing slashes, so "/route/?x=1" becomes "/route" and "/" becomes the
    // empty string that selects Overview.
    String resource = uri.split("\\?")[0].replaceAll("/+$", "");
    String[] path = resource.split("/");
    if (method.equals("GET"))
    {
      switch (resource)
      {
        case "":
          return new Overview(idMap);
        case "/connection":
          return new Connections(idMap);
        case "/connection/history":
          return new ConnectionHistory(idMap);
        case "/route":
          return new Routes(idMap);
        case "/service":
          return new Services(idMap);
        // GET on any other path, including a route's maxConnections path, has no command.
        default:
          return null;
      }
    }
    // For example, "/route/3/maxConnections/10" splits into "", "route", "3", "maxConnections" and
    // "10", five parts. The pattern allows a minus sign, but a number beyond int range still makes
    // parseInt throw NumberFormatException.
    if (method.equals("PUT") && path.length == 5 && path[1].equals("route")
        && path[3].equals("maxConnections") && path[4].matches("-?\\d+"))
    {
      for (Route r : ((Proxy) idMap.get("_proxy")).getRoutes())
      {
        // Route ids are compared as text, so "03" finds no route. The first match wins, and no
        // match falls through to null.
        if (Integer.toString(r.getId()).equals(path[2]))
          return new SetMaxConnections(idMap, r, Integer.parseInt(path[4]));
      }
    }
    return null;
  }

  /** GET /: the uptime page. */
  static class Overview extends ReflectionCommand
  {
    Overview(Map<String, Object> idMap)
    {
      super(idMap);
    }

    protected String body(StringBuilder page)
    {
      // JVM uptime in milliseconds; for example, 93784000 formats as "1d 02:03:04".
      long ms = ManagementFactory.getRuntimeMXBean().getUptime();
      page.append("<html><head><title>Gateway</title></head><body><p>Server Uptime: ")
        .append(AsyncUptimeOp.formatUptime(ms)).append("</p><p>Routes: ")
        .append(routes().size()).append("</p></body></html>\n");
      return "text/html";
    }
  }

  /** GET /connection: one row per running connection. */
  static class Connections extends ReflectionCommand
  {
    Connections(Map<String, Object> idMap)
    {
      super(idMap);
    }

    protected String body(StringBuilder page)
    {
      row(page, "id", "uptime", "route", "start", "client", "server", "bytes out", "bytes in",
          "last activity", "info");
      for (Route r : routes())
      {
        for (Connection c : r.getRunningConnections())
        {
          StringBuilder info = new StringBuilder();
          // Iterates a copy of the connection's info map. Pairs are joined as key=value with "###"
          // between them, in hash order, and an empty map shows "-".
          for (Map.Entry<String, String> e : new HashMap<String, String>(c.getAdditionalInfo()).entrySet())
            info.append(info.length() > 0 ? "###" : "").append(e.getKey()).append('=').append(e.getValue());
          // Last activity is the later of the connection's read and write times.
          row(page, c.getId(), c.getUptime(), r.getId(), c.getStartDate().getTime(),
              c.getClientAddress(), c.getServerAddress(), c.getClientBytesRead(),
              c.getServerBytesWritten(),
              Math.max(c.getLastReadActivity(), c.getLastWriteActivity()),
              info.length() > 0 ? info : "-");
        }
      }
      return "text/tab-separated-values";
    }
  }

  /** GET /connection/history: connections accepted per service that routes use. */
  static class ConnectionHistory extends ReflectionCommand
  {
    ConnectionHistory(Map<String, Object> idMap)
    {
      super(idMap);
    }

    protected String body(StringBuilder page)
    {
      // Insertion order keeps services in the order routes first name them, and routes sharing a
      // service are summed: routes with 5 and 7 connections on one service give 12.
      Map<String, Long> totals = new LinkedHashMap<String, Long>();
      for (Route r : routes())
      {
        String id = idOf(r.getService());
        Long t = totals.get(id);
        totals.put(id, (t == null ? 0 : t) + r.getTotalConnections());
      }
      row(page, "service", "total connections");
      for (Map.Entry<String, Long> e : totals.entrySet())
        row(page, e.getKey(), e.getValue());
      return "text/tab-separated-values";
    }
  }

  /** GET /route: one row per route. */
  static class Routes extends ReflectionCommand
  {
    Routes(Map<String, Object> idMap)
    {
      super(idMap);
    }

    protected String body(StringBuilder page)
    {
      row(page, "id", "uptime", "service", "binding", "client", "address", "running", "total");
      for (Route r : routes())
        row(page, r.getId(), r.getUptime(), idOf(r.getService()), r.getBinding(),
            idOf(r.getClient()), r.getAddress(), r.getRunningConnections().size(),
            r.getTotalConnections());
      return "text/tab-separated-values";
    }
  }

  /** GET /service: one row per service. */
  static class Services extends ReflectionCommand
  {
    Services(Map<String, Object> idMap)
    {
      super(idMap);
    }

    protected String body(StringBuilder page)
    {
      row(page, "id", "type", "uptime", "sub service", "sub binding", "sub type");
      // Sub service and sub binding are filled only for layered services; others get null.
      for (AsyncChannelService s : proxy.getServices().values())
      {
        AsyncChannelService sub = subOf(s);
        row(page, s.getId(), typeOf(s), s.getUptime(), sub == null ? null : sub.getId(),
            s instanceof AsyncSubChannelService ? ((AsyncSubChannelService) s).getSubBinding() : null,
            typeOf(sub));
      }
      return "text/tab-separated-values";
    }
  }

  /** PUT /route/&lt;id&gt;/maxConnections/&lt;n&gt;. */
  static class SetMaxConnections extends ReflectionCommand
  {
    private final Route route;
    private final int max;

    SetMaxConnections(Map<String, Object> idMap, Route route, int max)
    {
      super(idMap);
      this.route = route;
      this.max = max;
    }

    protected String body(StringBuilder page)
    {
      // The limit changes when the body is produced, not when the command is created.
      route.setMaxConnections(max);
      page.append("Route ").append(route.getId()).append(" maxConnections ").append(max)
        .append('\n');
      return "text/plain";
    }
  }
}
