/*
 * Produces Connections by pairing a channel accepted on a service binding with a client channel
 * connected to an address. Each CreateConnectionOp first takes a channel parked during a stop.
 * Without one, it lazily starts a single shared listener and issues one accept on it. On
 * acceptance it connects the client and wraps both channels in a Connection with a fresh id. The
 * listener, the pending accept, the parked channel and the stopped flag are shared state guarded
 * by the Connector's lock.
 */
package proxy;

import async.AsyncOp;
import async.AsyncStatus;
import async.channel.AsyncAcceptOp;
import async.channel.AsyncChannel;
import async.channel.AsyncChannelClient;
import async.channel.AsyncChannelService;
import async.channel.AsyncConnectOp;
import async.channel.AsyncListenOp;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Joins what a service accepts to what a client connects, one Connection at a time.
 */
public class Connector
{
  private static final Logger log = Logger.getLogger(Connector.class.getName());
  /**
   * Static, so connection ids start at 1 and never repeat across all Connector instances.
   */
  private static final AtomicLong nextId = new AtomicLong(1);

  private final AsyncChannelService server;
  private final String binding;
  private final AsyncChannelClient client;
  private final String address;

  /**
   * One listener is shared by every op of this connector; it is created on first need and cleared
   * when it ends.
   */
  private AsyncListenOp listenOp;
  /**
   * The accept now waiting, so stop and cancel can reach it.
   */
  private AsyncAcceptOp acceptOp;
  /**
   * Holds a channel accepted while stopped; the first op started after start() takes it instead of
   * accepting.
   */
  private AsyncChannel parked;
  private boolean stopped;

  public Connector(AsyncChannelService server, String binding,
                   AsyncChannelClient client, String address)
  {
    this.server = server;
    this.binding = binding;
    this.client = client;
    this.address = address;
  }

  public Executor executor()
  {
    return server.executor();
  }

  /**
   * Lets create ops accept again.
   */
  public synchronized void start()
  {
    stopped = false;
  }

  /**
   * Stops accepting: a waiting accept is cancelled, and create ops do not start, until start().
   * Listening goes on, so new connections wait.
   */
  public void stop()
  {
    // The accept is cancelled outside the lock, since its completion runs accepted, which takes
    // this lock too.
    AsyncAcceptOp op;
    synchronized (this)
    {
      stopped = true;
      op = acceptOp;
    }
    if (op != null)
      op.cancel();
  }

  public CreateConnectionOp createConnection(Runnable completion)
  {
    return new CreateConnectionOp(completion);
  }

  /**
   * Accepts one channel, connects the client for it and gives the Connection as its result.
   */
  public class CreateConnectionOp extends AsyncOp
  {
    private Connection result;

    CreateConnectionOp(Runnable completion)
    {
      super(completion);
    }

    public Connection result()
    {
      return result;
    }

    public void start()
    {
      final AsyncAcceptOp op;
      AsyncChannel channel;
      synchronized (Connector.this)
      {
        if (stopped)
          return;
        // The parked channel is taken and cleared under the lock, so only one op can get it.
        channel = parked;
        parked = null;
      }
      if (channel != null)
      {
        connect(channel);
        return;
      }
      synchronized (Connector.this)
      {
        // The listener is created and started once; later ops reuse it and only issue another
        // accept.
        if (listenOp == null)
        {
          listenOp = server.listen(new Runnable()
          {
            public void run()
            {
              listenEnded();
            }
          }, binding);
          if (listenOp == null)
          {
            complete(AsyncStatus.NO_RESOURCE);
            return;
          }
          listenOp.start();
        }
        // acceptOp records only the most recent accept, so with several ops waiting, stop and
        // cancel reach that one.
        op = listenOp.accept(null);
        if (op == null)
        {
          complete(AsyncStatus.NO_RESOURCE);
          return;
        }
        acceptOp = op;
      }
      // The completion is set and the accept started outside the lock, because accepted takes the
      // lock itself.
      op.completion(new Runnable()
      {
        public void run()
        {
          accepted(op);
        }
      });
      op.start();
    }

    /**
     * The next start listens anew; a listener refused for want of a resource ends this op with
     * -5.
     */
    private void listenEnded()
    {
      AsyncListenOp ended;
      synchronized (Connector.this)
      {
        ended = listenOp;
        listenOp = null;
        acceptOp = null;
      }
      log.log(Level.FINE, "Listening ended on {0}", server);
      if (ended != null && ended.status() == AsyncStatus.NO_RESOURCE)
        complete(AsyncStatus.NO_RESOURCE);
    }

    private void accepted(AsyncAcceptOp op)
    {
      synchronized (Connector.this)
      {
        // Cleared only if it is still this op, so a newer accept stays reachable for cancel.
        if (acceptOp == op)
          acceptOp = null;
        if (stopped)
        {
          // Accepted as the connector stopped: it waits for the next start
          if (op.status() == AsyncStatus.OK)
            parked = op.result();
          return;
        }
      }
      // A negative status ends this op with that same status.
      if (op.status() < 0)
      {
        complete(op.status());
        return;
      }
      connect(op.result());
    }

    private void connect(final AsyncChannel accepted)
    {
      // A fixed address takes precedence. Otherwise the address comes from the accepted channel's
      // "connector.address" info; with neither, the channel is closed and the op fails with ERROR.
      String to = address != null
        ? address : accepted.input().getAdditionalInfo().get("connector.address");
      final AsyncConnectOp connectOp = to == null ? null : client.connect(null, to);
      if (connectOp == null)
      {
        log.log(Level.WARNING, "No connection to {0} for {1}", new Object[]{to, accepted});
        close(accepted);
        complete(AsyncStatus.ERROR);
        return;
      }
      // The accepted side's additional info is handed on to the connect op.
      connectOp.additionalInfo(accepted.input().getAdditionalInfo());
      connectOp.completion(new Runnable()
      {
        public void run()
        {
          if (connectOp.status() < 0)
          {
            // On a failed connect the accepted channel is closed here, since no Connection will
            // own it.
            close(accepted);
            complete(connectOp.status());
            return;
          }
          // Both channels pass to the Connection only when the connect succeeded.
          result = new Connection(executor(), null, accepted, connectOp.result(),
                                  nextId.getAndIncrement());
          complete(AsyncStatus.OK);
        }
      });
      connectOp.start();
    }

    private void close(AsyncChannel channel)
    {
      try
      {
        channel.close();
      }
      catch (IOException e)
      {
        log.log(Level.FINE, "close() exception: {0}", e.toString());
      }
    }

    /**
     * Cancels the connector's current accept, which may belong to another op when several wait; a
     * connect already under way is not cancelled.
     */
    public void cancel()
    {
      AsyncAcceptOp op;
      synchronized (Connector.this)
      {
        op = acceptOp;
      }
      if (op != null)
        op.cancel();
    }

    public Executor executor()
    {
      return Connector.this.executor();
    }
  }
}
