package async.dispatch;

import async.AsyncOp;
import async.AsyncStatus;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Provides io multiplexing and scheduling for AsyncOps.
  *
  */
public class AsyncDispatcher implements Runnable {

  private static final Logger log =
    Logger.getLogger(AsyncDispatcher.class.getName());

  /**
   * Executor used to submit AsyncDispatcher tasks
   */
  protected Executor executor;

  /**
   * Pending queue lock
   */
  protected final Object pendingQLock = new Object();

  /**
   * Pending queue
   */
  protected LinkedList<Runnable> pendingQ =
    new LinkedList<Runnable>();

  /**
   * Timer queue
   */
  protected PriorityQueue<TimerOp> timerQ =
    new PriorityQueue<TimerOp>(32, new Comparator<TimerOp>()
    {
      public int compare(TimerOp o1, TimerOp o2)
      {
        return Long.compare(o1.expiry, o2.expiry);
      }
    });

  /**
   * NIO Selector
   */
  protected Selector selector;

  /** Async dispatcher for select operations.
   */
  private class SelectOp
    extends AsyncOp
  {
    private final static int INDEX_COUNT = 4;

    private final SelectableChannel selectableChannel;
    private final int interestOp;
    private SelectionKey selectionKey;
    private final Runnable runStartNow;
    private final Runnable runCancelNow;

    SelectOp(Runnable completion, SelectableChannel sc, int interestOp)
    {
      super(completion);
      this.selectableChannel = sc;
      this.interestOp = interestOp;

      runStartNow = new Runnable()
      {
        public String toString()
        {
          return "run:startNow:" + SelectOp.this.interestOp + ", sk " + SelectOp.this.selectionKey;
        }

        public void run()
        {
          SelectOp.this.startNow();
        }
      };

      runCancelNow = new Runnable()
      {
        public String toString()
        {
          return "run:cancelNow:" + SelectOp.this.interestOp + ", sk " + SelectOp.this.selectionKey;
        }

        public void run()
        {
          SelectOp.this.cancelNow();
        }
      };
    }

    /**
     * Run from inside main loop to avoid locking
     */
    public final void startNow()
    {
      SelectionKey sk = null;
      try
      {
        // A channel has at most one key per selector, so a second op on the same channel reuses
        // the existing key and its array.
        sk = channel().keyFor(selector);
        int index = indexFor(interestOp());
        if (sk == null)
        {
          SelectOp[] ops = new SelectOp[INDEX_COUNT];
          ops[index] = this;
          sk = channel().register(selector, interestOp, ops);
        }
        else
        {
          if (!sk.isValid())
          {
            // The key is no longer valid: select() must be called
            // to trigger the key cancel.
            selector.selectNow();
            // selectNow() flushes the cancelled-key set, after which keyFor() returns null and the
            // retry registers a fresh key; a key still present completes this op with -3.
            if (channel().keyFor(selector) == null)
              // Now it's gone: try again
              this.startNow();
            else
              // If it's not gone now, then give up
              complete(AsyncStatus.CLOSED);
            return;
          }

          // Give up currently running op if waiting on same condition
          SelectOp[] ops = (SelectOp[]) sk.attachment();
          assert (ops != null) : "Failed to find SelectOps attachment";
          // Only one op may wait per slot: an op already waiting on this interest is completed
          // with -2 before this one takes the slot.
          if ( (sk.interestOps() & interestOp) != 0)
          {
            if (ops[index] != null)
              ops[index].complete(AsyncStatus.CANCELLED);
          }
          ops[index] = this;
          sk.interestOps(sk.interestOps() | interestOp());
        }
      }
      catch (Exception ie)
      {
        // Registration failures, for example a closed channel, end this op with status -3 instead
        // of leaving it waiting.
        log.log(Level.FINER, "register() exception: {0}", ie.toString());
        complete(AsyncStatus.CLOSED);
        return;
      }
      if (sk == null)
        log.fine("assert: failed to get selection key");

      // Kept so cancelNow() can find the key; it stays null if registration failed.
      selectionKey(sk);
    }

    /** Run from inside main loop to avoid locking
     */
    public final void cancelNow()
    {
      // Take local copy as complete() may cause reentrant cancel
      SelectionKey sk = selectionKey();
      // Cleared before complete(), so a cancel() re-entered from the completion finds null and
      // returns at once.
      selectionKey(null);

      if (sk == null)
        return;
      try
      {
        // A newer op may hold the slot since this one completed or was replaced: leave it waiting
        if (((SelectOp[]) sk.attachment())[indexFor(interestOp())] != this)
          return;
        // If already complete, don't complete again
        boolean wasRunning = ( (sk.interestOps() & interestOp()) != 0);
        if (wasRunning)
          complete(AsyncStatus.CANCELLED);

        sk.interestOps(sk.interestOps() & ~interestOp());
        SelectOp[] ops = (SelectOp[]) sk.attachment();
        assert(ops != null) : "dispatch array not set for SelectionKey";
        
        ops[indexFor(interestOp())] = null;
        
        // If all SelectOp handlers are cancelled and nulled then cancel the key
        if( ops[0] == null && ops[1] == null && ops[2] == null && ops[3] == null)
        {
          assert(sk.interestOps() == 0) : "No registered SelectOps but interestOps not 0";
          sk.cancel();
        }
      }
      catch (CancelledKeyException ce)
      {}
    }

    public SelectableChannel channel()
    {
      return selectableChannel;
    }

    public int interestOp()
    {
      return interestOp;
    }

    public SelectionKey selectionKey()
    {
      return selectionKey;
    }

    public void selectionKey(SelectionKey key)
    {
      selectionKey = key;
    }

    @Override
    public final void start()
    {
      invokeLater(runStartNow);
    }
    
    @Override
    public final void cancel()
    {
      invokeLater(runCancelNow);
    }

    @Override
    public final Executor executor()
    {
      return executor;
    }
  }

  /** Timer operation for time fixed timeouts
   */
  public class TimerOp
    extends AsyncOp
  {
    private final long timeout;
    private long expiry;
    private final Runnable runStartNow;
    private final Runnable runCancelNow;

    /**
     * @param timeout timeout in milliseconds from start of op
     */
    public TimerOp(Runnable completion, long timeout)
    {
      super(completion);
      this.timeout = timeout;
      expiry = 0L;
      
      runStartNow = new Runnable()
      {
        public void run()
        {
          TimerOp.this.startNow();
        }
      };
      
      runCancelNow = new Runnable()
      {
        public void run()
        {
          TimerOp.this.cancelNow();
        }
      };
    }
    
    private long expiry()
    {
      return expiry;
    }
    
    private void startNow()
    {
      // Expiry on the monotonic clock in ms, for example now 10000 plus timeout 500 gives 10500.
      expiry = System.nanoTime() / 1000000 + timeout;
      timerQ.add(TimerOp.this);
    }
    
    private void cancelNow()
    {
      expiry = 0L;
      // If on the timer queue, remove and set status
      if (timerQ.remove(TimerOp.this))
        complete(AsyncStatus.CANCELLED);
    }

    public Executor executor()
    {
      return executor;
    }

    public void start()
    {
      invokeLater(runStartNow);
    }

    public void cancel()
    {
      invokeLater(runCancelNow);
    }
  }

  /** Constructor
   * Executor provides threads for running dispatch tasks
   */
  public AsyncDispatcher(Executor executor)
  {
    this.executor = executor;
  }

  /** Initialise
   *
   * @throws IOException
   */
  public void init() throws IOException
  {
    log.finest("");
    selector = Selector.open();
  }

  /**
   * Get the dispatcher Executor
   */
  public final Executor executor()
  {
    return executor;
  }

  /**
   * Index in the AsyncOp operations array for this operation
   */
  private static int indexFor(int operation)
  {
    switch (operation)
    {
      case SelectionKey.OP_READ:
        return 0;
      case SelectionKey.OP_WRITE:
        return 1;
      case SelectionKey.OP_CONNECT:
        return 2;
      default:
        return 3;
    }
  }

  /**
   * Schedule a Runnable to run from inside the main run loop.
   * This method also provides a thread safe mechanism for executing operations
   * from outside of the main run loop which removes the need for
   * synchronization.
   */
  private void invokeLater(Runnable r)
  {
    synchronized (pendingQLock)
    {
      pendingQ.add(r);
    }

    // Wakes a blocked select() so the queued Runnable runs on the next pass instead of after the
    // timeout.
    selector.wakeup();
  }

  /**
   * Run all Runnables in the pending queue.
   * Called from within the run() method.
   */
  private void invokeAllPending()
  {
    LinkedList<Runnable> pending;
    synchronized (pendingQLock)
    {
      // Take copy of queue to avoid synchronization while running
      // completions
      pending = pendingQ;
      pendingQ = new LinkedList<Runnable>();
    }

    for (Runnable r : pending)
      r.run();
  }

  /** Create a SelectOp operation.
   * This may be overridden to provide a different AsyncOp implementation to be returned.
   *
   * @param completion Runnable to be run on completion
   * @param sc Channel to be registered with the NIO Selector
   * @param interestOp Bitmask for registered SelectionKey
   *
   * @return SelectOp to use as the select operation
   */
  public AsyncOp select(Runnable completion, SelectableChannel sc,
                        int interestOp)
  {
    log.log(Level.FINER, "New SelectOp of {0} on {1}", new Object[]{interestOp, sc});
    return new SelectOp(completion, sc, interestOp);
  }

  /** Create a timeout operation.
   * This may be overridden to provide a different AsyncOp implementation to be returned.
   *
   * @param completion Runnable to complete on timeout
   * @param timeout timeout in milliseconds
   *
   * @return timer operation to use for the timeout
   */
  public AsyncOp timeout(Runnable completion, long timeout)
  {
    return new TimerOp(completion, timeout);
  }

  /** Run method.
  *   Not intended for calling in normal use.
  */
  public void run()
  {
    // Invoke pending operations
    invokeAllPending();

    // Set up select() timeout based on timer queue
    long timeout = 0;
    TimerOp next = timerQ.peek();
    if (next != null)
    {
      long now = System.nanoTime() / 1000000;
      // For example expiry 10500 at now 10200 gives a 300 ms select timeout; an overdue timer is
      // clamped to 1 ms.
      timeout = next.expiry() - now;
      // Can't allow 0 expiry otherwise it will block
      if( timeout <= 0)
        timeout = 1;
    }

    // get set of ready objects
    int ready = 0;
    try
    {
      ready = selector.select(timeout);
    }
    catch (IOException ie)
    {
      log.log(Level.SEVERE, "select() exception:\n {0}", ie.toString());
    }

    log.log(Level.FINEST, "run, ready: {0}", ready);

    // Iterate through all the ready objects, completing the matching ops.
    if (ready > 0)
    {
      Set<SelectionKey> keys = selector.selectedKeys();
      for (Iterator<SelectionKey> iter = keys.iterator(); iter.hasNext(); )
      {
        try
        {
          // Get next ready key
          SelectionKey sk = iter.next();
          SelectOp[] ops = (SelectOp[]) sk.attachment();
          int ro = sk.readyOps();
          // remove the selected key from the list to prevent re-selection
          iter.remove();

          // Don't look for readiness on this ops any more as this is what is being/been serviced
          sk.interestOps(sk.interestOps() & ~ro);

          // A ready bit always has an op in its slot while the bit was in interestOps, since
          // startNow() sets both together.
          if ( (ro & SelectionKey.OP_ACCEPT) != 0)
            ops[indexFor(SelectionKey.OP_ACCEPT)].
              complete(AsyncStatus.OK);
          if ( (ro & SelectionKey.OP_CONNECT) != 0)
            ops[indexFor(SelectionKey.OP_CONNECT)].complete(AsyncStatus.OK);
          if ( (ro & SelectionKey.OP_READ) != 0)
            ops[indexFor(SelectionKey.OP_READ)].complete(AsyncStatus.OK);
          if ( (ro & SelectionKey.OP_WRITE) != 0)
            ops[indexFor(SelectionKey.OP_WRITE)].
              complete(AsyncStatus.OK);
        }
        catch (CancelledKeyException e)
        {
          // If a CancelledKeyException is thrown then, as the SelectionKey is
          // cancelled, we have to trust that the reason it is cancelled is
          // not for forced resource recovery.
          log.log(Level.FINE, "selection key has already been cancelled. {0}", e.toString());
        }
      }
    }

    // Find expired timers and call callbacks
    long now = System.nanoTime() / 1000000;
    next = timerQ.peek();
    while (next != null
           && next.expiry() <= now)
    {
      // Completed before removal, so a cancel() queued during the callback still finds it on the
      // queue and runs no earlier than the next pass.
      next.complete(AsyncStatus.OK);
      // Remove it from the timerQ after the callback has completed
      timerQ.remove(next);
      next = timerQ.peek();
    }
    // Run again
    executor.execute(this);
  }
}
