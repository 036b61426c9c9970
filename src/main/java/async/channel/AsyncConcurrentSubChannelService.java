package async.channel;

import async.AsyncStatus;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A service on a sub service that works on each accepted sub channel before it hands the
 * channel on to one of its listeners, many channels at once.
 */
public abstract class AsyncConcurrentSubChannelService extends AsyncSubChannelService
{
  private static final Logger log =
    Logger.getLogger(AsyncConcurrentSubChannelService.class.getName());

  private AsyncListenOp subListener;

  public AsyncConcurrentSubChannelService(Runnable completion)
  {
    super(completion);
  }

  /** Takes on a listener; false when it cannot be taken. */
  protected abstract boolean startListener(ListenOp op);

  protected abstract boolean cancelListener(ListenOp op);

  /**
   * Works on a channel accepted by the sub service; it ends with pendingAccepted on a listener,
   * or closes the channel. False closes it at once.
   */
  protected abstract boolean subChannelAccepted(AsyncChannel subChannel);

  /**
   * Listens on the sub service, once for all listeners, and accepts from it until it ends.
   */
  private synchronized void listenOnSubService()
  {
    if (subListener != null)
      return;
    subListener = subService.listen(null, subBinding);
    subListener.start();
    final AsyncAcceptOp accept = subListener.accept(null);
    accept.completion(new Runnable()
    {
      public void run()
      {
        int status = accept.status();
        if (status == AsyncStatus.OK)
        {
          AsyncChannel channel = accept.result();
          accept.start();
          if (!subChannelAccepted(channel))
            closeChannel(channel);
        }
        else if (status != AsyncStatus.CANCELLED && status != AsyncStatus.CLOSED)
          accept.start();
        else
          log.log(Level.FINE, "Stopped accepting on {0}", subService);
      }
    });
    accept.start();
  }

  /**
   * Closes a channel that goes to no listener; a failure is only logged.
   */
  protected void closeChannel(AsyncChannel channel)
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

  public synchronized void cancel()
  {
    if (subListener != null)
      subListener.cancel();
    subListener = null;
    super.cancel();
  }

  /**
   * A listener of this service: its accept ops give the channels handed to pendingAccepted.
   */
  public class ListenOp extends AsyncListenOp
  {
    private final LinkedList<AsyncChannel> ready = new LinkedList<AsyncChannel>();
    private final LinkedList<AcceptOp> waiting = new LinkedList<AcceptOp>();

    public ListenOp(Runnable completion, String binding)
    {
      super(completion, binding);
    }

    public void start()
    {
      if (!startListener(this))
      {
        complete(AsyncStatus.NO_RESOURCE);
        return;
      }
      listenOnSubService();
    }

    public void cancel()
    {
      cancelListener(this);
      complete(AsyncStatus.CANCELLED);
    }

    public Executor executor()
    {
      return AsyncConcurrentSubChannelService.this.executor();
    }

    /**
     * Adds the entries to the channel's additional info and gives the channel to an accept.
     */
    public void pendingAccepted(AsyncChannel channel, List<String[]> entries)
    {
      for (String[] entry : entries)
        channel.input().getAdditionalInfo().put(entry[0], entry[1]);
      AcceptOp op;
      synchronized (this)
      {
        op = waiting.poll();
        if (op == null)
        {
          ready.add(channel);
          return;
        }
      }
      op.done(channel);
    }

    public AsyncAcceptOp accept(Runnable completion)
    {
      return new AcceptOp(completion);
    }

    private class AcceptOp extends AsyncAcceptOp
    {
      AcceptOp(Runnable completion)
      {
        super(completion);
      }

      void done(AsyncChannel channel)
      {
        result = channel;
        complete(AsyncStatus.OK);
      }

      public void start()
      {
        AsyncChannel channel;
        synchronized (ListenOp.this)
        {
          channel = ready.poll();
          if (channel == null)
          {
            waiting.add(this);
            return;
          }
        }
        done(channel);
      }

      public void cancel()
      {
        boolean removed;
        synchronized (ListenOp.this)
        {
          removed = waiting.remove(this);
        }
        if (removed)
          complete(AsyncStatus.CANCELLED);
      }

      public Executor executor()
      {
        return ListenOp.this.executor();
      }
    }
  }
}
