/*
 * Relays a proxied connection both ways with two PipeOps: up copies the server channel's input to
 * the client channel's output, and down copies the client's input to the server's output. Each
 * pipe's completion calls completed(), which drops that pipe and cancels the other, and once both
 * are gone closes both channels and completes this op with OK. start() must be called after
 * construction to run the pipes, and cancel() and completed() share one lock over the up and down
 * fields.
 */
package proxy;

import async.AsyncStatus;
import async.AsyncUptimeOp;
import async.channel.AsyncChannel;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Proxy connection
 *
 */
public class Connection
  extends AsyncUptimeOp
{
  private static final Logger log =
    Logger.getLogger(Connection.class.getName());
  // SimpleDateFormat is not thread safe, and connections start and end on several threads
  private static final ThreadLocal<DateFormat> df =
    ThreadLocal.withInitial(() -> new SimpleDateFormat("HH:mm:ss yyyy/MM/dd"));

  private Executor executor;

  private AsyncChannel server;
  private AsyncChannel client;

  private PipeOp up;
  private PipeOp down;
  
  private long id;

  public Connection(Executor executor, Runnable completion, AsyncChannel server, AsyncChannel client, long id)
  {
    super(completion);

    this.executor = executor;
    this.server = server;
    this.client = client;
    this.id = id;

    // The completion reads the up field when it runs, not when it is built, so after completed()
    // has nulled it the same call passes null.
    up = new PipeOp(executor, new Runnable()
    {
      public void run()
      {
        completed(up);
      }
    }, server.input(), client.output(), id);

    down = new PipeOp(executor, new Runnable()
    {
      public void run()
      {
        completed(down);
      }
    }, client.input(), server.output(), id);
    
    storeConnectionInfo();
  }

  public final void start()
  {
    super.start();

    up.start();
    down.start();
    
    // A null start date is logged as a premature completion instead of a creation.
    Date start = getStartDate();
    if(start != null)
      log.log(Level.FINE, "Connection created at {0}\n"
        + "\tFrom: {1} \n"
        + "\tTo: {2}",
        new Object[]{df.get().format(start), server, client});
    else
      log.log(Level.WARNING, "Connection completed prematurely\n"
        + "\tFrom: {0} \n"
        + "\tTo: {1}",
        new Object[]{server, client});
          
  }

  /**
   * Synchronized with completed(), so a pipe already finished and nulled there is skipped here.
   */
  public final synchronized void cancel()
  {
    if( up != null)
      up.cancel();
    if( down != null)
      down.cancel();
  }

  public final Executor executor()
  {
    return executor;
  }
  
  public long getId()
  {
    return id;
  }
  
  public String getClientAddress()
  {
    return server.output().getWriteAddress();
  }

  public String getServerAddress()
  {
    return client.input().getReadAddress();
  }

  public long getClientBytesRead()
  {
    return server.output().getBytesWritten();
  }
  
  public long getServerBytesWritten()
  {
    return server.input().getBytesRead();
  }
  
  public HashMap<String, String> getAdditionalInfo()
  {
    return server.input().getAdditionalInfo();
  }
  
  public long getLastReadActivity()
  {
    return server.output().getLastWriteActivity();
  }

  public long getLastWriteActivity()
  {
    return server.input().getLastReadActivity();
  }
  
  private synchronized void completed(PipeOp op)
  {
    // A null op comes from a pipe completion arriving after its field was cleared, and is ignored
    // so it cannot count as the other pipe ending.
    if( op == null)
    {
      return;
    }
    
    if( op == up)
    {
      log.finer("up pipe");
      up = null;
      if( down != null)
        down.cancel();
    }
    else
    {
      log.finer("down pipe");
      down = null;
      if( up != null)
        up.cancel();
    }
    
    // Only the second pipe to end closes the channels and completes the connection.
    if( up == null && down == null)
    {
      log.finer("closing server and client channels");
      try
      {
        log.log(Level.FINE, "Connection closing after {0} at {1}\n"
                + "\tFrom: {2}\n"
                + "\tTo: {3}",
                new Object[]{getUptime(), df.get().format(new Date()), server, client});

        // The nested finally closes the client even when closing the server throws; an IOException
        // from either is logged and the op still completes OK.
        try
        {
          server.close();
        }
        finally
        {
          client.close();
        }
      }
      catch (IOException ioe)
      {
        log.log(Level.FINE, "close() exception:\n{0}", ioe.toString());
      }
      complete(AsyncStatus.OK);
    }
  }
  
  private void storeConnectionInfo()
  {
    // With no TOKEN entry in the server input's additional info nothing is passed to TokenMapping.
    String connID = getAdditionalInfo().get("TOKEN");
    if (connID == null)
      return;
    
    TokenMapping.getInstance().addMapping(connID, this.getStartDate());
  }
}
