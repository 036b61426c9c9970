/*
 * Accepts connections on a service binding, pairs each with a client at an address through a
 * Connector, and keeps the resulting Connections until they end. start() builds the Connector and
 * a single create op whose completion is this route, so run() handles every accept result and
 * restarts the op for the next one. Each accepted Connection is wrapped in a RunningConnection
 * that becomes its completion and removes it from the running list. With limiting on, reaching
 * maxConnections stops the connector, and a connection ending or a setMaxConnections call restarts
 * it. initialize() or the full constructor supplies the service and client that start() passes to
 * the Connector.
 */
package proxy;

import async.AsyncStatus;
import async.AsyncUptimeOp;
import async.channel.AsyncChannelClient;
import async.channel.AsyncChannelService;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;
import config.xml.XMLConfiguredObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * A route defines a protocol mapping between server and client
 *
 */
public class Route
  extends AsyncUptimeOp
  implements Runnable, XMLConfiguredObject
{
  private static final Logger log = Logger.getLogger(Route.class.getName());

  private final int id;

  private AsyncChannelService server;
  private AsyncChannelClient client;
  private String binding;
  private String address;

  private Connector connector;
  /**
   * One op reused for every accept: it is restarted after each result rather than replaced.
   */
  private Connector.CreateConnectionOp createOp;

  /**
   * Tracks one live Connection; being its completion, run() fires when the connection ends.
   */
  private class RunningConnection
    implements Runnable
  {
    private Connection connection;

    RunningConnection(Connection connection)
    {
      // Replaces the completion the Connection was created with, so its end is reported here
      // instead.
      connection.completion(this);
      this.connection = connection;
    }

    public void cancel()
    {
      connection.cancel();
    }

    public Connection getConnection()
    {
      return connection;
    }

    public void run()
    {
      boolean startRoute = false;
      synchronized (running)
      {
        // Removal matches this wrapper by identity, as RunningConnection does not override equals;
        // a false result is only logged.
        boolean removed = running.remove(this);

        log.log(Level.FINE, "- {0} has {1} connections", new Object[]
          {
            Route.this, running.size()
          });
        if (!removed)
          log.fine(
            "assert: tried to remove non-existant connection from route");

        // Restart only when accepting had stopped and a slot is now free, for example limit 10
        // with 10 running drops to 9. Done under the lock, so of two connections ending at once
        // only one restarts the route.
        startRoute = (!routeRunning && running.size() < maxConnections);

        if (startRoute)
        {
          routeRunning = true;
          log.log(Level.INFO,
                  "Resources now available to service connections on {0}. Restarting route.",
                  Route.this);
          connector.start();
          createOp.start();
        }
      }
    }
  };

  /**
   * A Vector locks on itself, so the synchronized blocks on it also exclude its single calls;
   * adding, counting and restart decisions are made under that lock.
   */
  private final List<RunningConnection> running =
    new Vector<RunningConnection>();

  /**
   * While false, maxConnections is not consulted when accepting; initialize() or
   * setMaxConnections() turns it on.
   */
  private boolean limitConnections = false;
  private int maxConnections;

  /**
   * Decides whether a NO_RESOURCE result restarts the create op or drops it.
   */
  private boolean continueOnNoResource = true;
  /**
   * True while the create op is meant to be accepting; changed together with connector.start() or
   * stop().
   */
  private boolean routeRunning = false;
  /**
   * Counts every accepted connection and is never decreased; it is updated under the running lock
   * but read without it.
   */
  private long totalConnections = 0;

  public Route(Runnable completion,
               AsyncChannelService server, String binding,
               AsyncChannelClient client, String address, int id)
  {
    super(completion);

    this.server = server;
    this.binding = binding;
    this.client = client;
    this.address = address;
    this.id = id;
  }

  public Route(Runnable completion, int id)
  {
    super(completion);
    this.id = id;
  }

  /**
   * Cancels the create op when the route is garbage collected.
   */
  @Override
  protected void finalize() throws Throwable
  {
    cancel();
    super.finalize();
  }

  public String toString()
  {
    return "Route ["
      + "From: " + server + (binding != null ? ":" + binding : "")
      + ", To: " + client + (address != null ? ":" + address : "")
      + "]";
  }

  public void start()
  {
    super.start();

    // A new Connector is built on each start; createConnection(this) makes run() the create op's
    // completion.
    connector = new Connector(server, binding, client, address);
    createOp = connector.createConnection(this);
    // A limit of 0 or less with limiting enabled starts accepting only once setMaxConnections
    // raises it.
    if (!limitConnections || maxConnections > 0)
    {
      // Start route
      routeRunning = true;
      createOp.start();
    }
  }

  public void cancel()
  {
    // Only the create op is cancelled, so running connections go on; a null op, before start or
    // after a NO_RESOURCE drop, is skipped.
    if (createOp != null)
      createOp.cancel();
  }

  public Executor executor()
  {
    return connector.executor();
  }

  public void run()
  {
    Connection conn;
    // Each completion of the create op arrives here and is handled by its status.
    switch (createOp.status())
    {
      case AsyncStatus.NO_RESOURCE:
        log.log(Level.WARNING,
                "Route {0} stopped due to no available resource. No further connections to be accepted for this route.",
                this.toString());
        // Restarting retries the accept; otherwise the op is dropped and this route accepts no
        // more.
        if (continueOnNoResource)
        {
          createOp.start();
        }
        else
          createOp = null;
        break;
      case AsyncStatus.CANCELLED:
        // Will only happen on deliberate route cancel, which stops the route
        log.info("Route status cancelled");
        break;
      case AsyncStatus.OK:
        log.finest("");
        conn = createOp.result();
        boolean complete = false;
        // Update the running list under its lock
        synchronized (running)
        {
          // The wrapper is built before conn.start(), so the connection's completion points here
          // before it can end.
          RunningConnection rc = new RunningConnection(conn);
          running.add(rc);

          totalConnections ++;
          log.log(Level.FINE, "+ {0} has {1} connections", new Object[]
          {
            Route.this, running.size()
          });

          // Reaching the limit stops the connector instead of restarting createOp;
          // RunningConnection.run() restarts it when a connection ends. Stopped under the lock,
          // so a connection that ends at once still sees the route stopped.
          complete = limitConnections && running.size() == maxConnections;
          if (complete)
          {
            connector.stop();
            routeRunning = false;
          }
        }

        // The connection is started outside the lock, so its pipes begin without holding the
        // running list.
        conn.start();

        // Worked case, limit 3: the third accepted connection makes the size 3, stops the
        // connector and leaves the create op idle.
        if (complete)
        {
          log.log(Level.WARNING,
                  "Connection limit reached for {0} no further connections will be accepted until resources become available",
                  this.toString());
        }
        else
          createOp.start();
        break;

      default:
        // Any other status restarts the accept; CLOSED is logged at FINER and the rest at INFO.
        if (createOp.status() == AsyncStatus.CLOSED)
          log.log(Level.FINER, "Error: Route {0} {1}. Restarting.", new Object[]
          {
            Route.this, AsyncStatus.toString(createOp.status())
          });
        else
          log.log(Level.INFO, "Error: Route {0} {1}. Restarting.", new Object[]
          {
            Route.this, AsyncStatus.toString(createOp.status())
          });
        createOp.start();
        break;
    }
  }

  public ArrayList<Connection> getRunningConnections()
  {
    // Returns a snapshot copied under the lock, so later changes to the running list do not show
    // in it.
    ArrayList<Connection> conns = new ArrayList<Connection>();
    synchronized (running)
    {
      for (RunningConnection rc : running)
      {
        conns.add(rc.getConnection());
      }
    }
    return conns;
  }
  
  public long getTotalConnections()
  {
    return totalConnections;
  }

  public AsyncChannelService getService()
  {
    return server;
  }

  public AsyncChannelClient getClient()
  {
    return client;
  }

  public String getBinding()
  {
    return binding;
  }

  public int getId()
  {
    return id;
  }

  public String getAddress()
  {
    return address;
  }

  /**
   * A value of 0 or less stops accepting, a stopped route restarts when the limit leaves a free
   * slot, and a limit at or below the running count stops new accepts while current connections
   * continue.
   */
  public void setMaxConnections(int maxConnections)
  {
    this.maxConnections = maxConnections;
    // Any call turns limiting on, and nothing here turns it off.
    limitConnections = true;

    // Worked case: with the route accepting, a limit of 0 stops the connector; connections already
    // running continue.
    if (maxConnections <= 0 && routeRunning)
    {
      // Don't accept any further connections
      log.log(Level.FINE,
              "Max connections for {0} set to {1}. No further connections will be accepted.",
              new Object[]
              {
                this.toString(), maxConnections
              });
      connector.stop();
      routeRunning = false;
    }
    else if (!routeRunning && running.size() < maxConnections)
    {
      // Worked case: a stopped route with 4 connections given a limit of 5 restarts the connector
      // and the create op, both of which start() must already have created.
      log.log(Level.FINE,
              "Max connections changed for {0} to {1}. Route starting.",
              new Object[]
              {
                this.toString(), maxConnections
              });
      connector.start();
      createOp.start();
      routeRunning = true;
    }
    else if (routeRunning && maxConnections <= running.size())
    {
      // Worked case: 6 running and a limit lowered to 5 stops accepting while the 6 continue.
      log.log(Level.FINE,
              "Max connections decreased for {0}.\n"
              + " This change has saturated max connections."
              + " All currently running connections will continue to be serviced,\n"
              + " but no further connections will be accepted until resource becomes available",
              this.toString());
      connector.stop();
      routeRunning = false;
    }
  }

  public void initialize(Element element,
                         Map<String, Object> configObjects) throws
    XMLConfigurationException
  {
    // The service element's id attribute names an entry in configObjects that must be an
    // AsyncChannelService; binding is optional text inside it.
    Element el = XMLConfigurationUtils.getUniqueElement(element, "service");
    if (el == null)
      throw new XMLConfigurationException("Service element missing from route",
                                          element);
    String ref = el.getAttribute("id");
    if (ref == null)
      throw new XMLConfigurationException(
        "id missing from route service", el);
    server = (AsyncChannelService) configObjects.get(ref);
    if (server == null)
      throw new XMLConfigurationException("Unknown route service: " + ref,
                                          el);

    binding = XMLConfigurationUtils.getUniqueElementText(el, "binding");

    el = XMLConfigurationUtils.getUniqueElement(element, "client");
    if (el == null)
      throw new XMLConfigurationException("Client element missing from route",
                                          el);
    String clientRef = el.getAttribute("id");
    if (clientRef == null)
      throw new XMLConfigurationException(
        "id missing from route client", el);
    // The client reference is resolved the same way and must be an AsyncChannelClient; address is
    // optional text inside the client element.
    client = (AsyncChannelClient) configObjects.get(clientRef);
    if (client == null)
      throw new XMLConfigurationException("Unknown route client: " + clientRef, el);

    address = XMLConfigurationUtils.getUniqueElementText(el, "address");

    String fallback = XMLConfigurationUtils.getUniqueElementText(el,
      "fallback");
    // A fallback value, when given, is handed to the client.
    if (fallback != null)
      client.setFallback(fallback);

    log.log(Level.FINE, "route: server {0}[{1}], client {2}[{3}]",
            new Object[]
            {
              ref, binding, clientRef, address
            });

    String maxStr = XMLConfigurationUtils.getUniqueElementText(element,
      "maxConnections");
    String maxFile = element.getAttribute("maxConnectionsFile");
    // A non-empty maxConnections element takes precedence over the maxConnectionsFile attribute;
    // with neither, the limit is -1 and limiting keeps its current setting.
    if (maxStr != null
        && !maxStr.equals(""))
    {
      limitConnections = true;
      try
      {
        // For example the text 10 gives 10, while text such as ten throws a configuration
        // exception.
        maxConnections = Integer.parseInt(maxStr);
      }
      catch (NumberFormatException nfe)
      {
        throw new XMLConfigurationException("Max connections must be an integer value", element);
      }
    }
    else if (!maxFile.equals(""))
    {
      limitConnections = true;
      maxConnections = getMaxConnectionsFromFile(maxFile, element);
    }
    else
      maxConnections = -1;

    String contStr = XMLConfigurationUtils.getUniqueElementText(element,
      "continueOnNoResource");
    // Boolean.parseBoolean gives true only for true in any letter case; any other text gives
    // false.
    if (contStr != null)
      continueOnNoResource = Boolean.parseBoolean(contStr);
  }

  private int getMaxConnectionsFromFile(String maxFile,
                                        Element element) throws
    XMLConfigurationException
  {
    try (BufferedReader in = new BufferedReader(new FileReader(maxFile)))
    {
      // Only the first line is read and it is not trimmed, so a leading space fails; an empty file
      // gives a null line, which parseInt rejects with NumberFormatException.
      String maxStr = in.readLine();
      return Integer.parseInt(maxStr);
    }
    catch (NumberFormatException nfe)
    {
      throw new XMLConfigurationException("Max connections value in file "
                                          + maxFile
                                          + " must be an integer value",
                                          element);
    }
    catch (FileNotFoundException fnfe)
    {
      throw new XMLConfigurationException(
        "Could not find max connections file " + maxFile, element);
    }
    catch (IOException ie)
    {
      // Other read errors become a configuration exception carrying the original stack trace.
      XMLConfigurationException xe = new XMLConfigurationException(ie.
        toString(),
        element);
      xe.setStackTrace(ie.getStackTrace());
      throw xe;
    }
  }

}
