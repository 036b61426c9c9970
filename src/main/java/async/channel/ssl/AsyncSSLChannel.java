/*
 * Runs TLS through an SSLEngine over an inner channel: callers read and write application bytes
 * while the engine's records travel over the channel underneath. Each operation is a Step, whose
 * step method goes as far as it can without blocking. It then waits on one inner read or write, or
 * on delegated tasks run on the executor, and re-enters step when that finishes. netIn and appIn
 * belong to the channel rather than to one op, and they are kept in write mode between steps. A
 * read can also supply tasks or outgoing records that the engine asks for during unwrap.
 */
package async.channel.ssl;

import async.AsyncOp;
import async.AsyncStatus;
import async.channel.AsyncChannel;
import async.channel.AsyncReadOp;
import async.channel.AsyncWriteOp;
import async.channel.util.AsyncFilterChannel;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;

/**
 * A TLS connection on the channel under it: reads and writes the plain bytes.
 */
public class AsyncSSLChannel extends AsyncFilterChannel
{
  private static final Logger log = Logger.getLogger(AsyncSSLChannel.class.getName());
  private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

  private final SSLEngine engine;
  private final Executor executor;
  /** Received records, in write mode. */
  private final ByteBuffer netIn;
  /** Decrypted bytes not yet read, in write mode. */
  private final ByteBuffer appIn;

  public AsyncSSLChannel(AsyncChannel channel, SSLEngine engine, Executor executor)
  {
    super(channel);
    this.engine = engine;
    this.executor = executor;
    // Sized from the session's largest record and largest plaintext, so one full record fits in
    // netIn and its decrypted content fits in appIn.
    netIn = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
    appIn = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
  }

  /**
   * An op on this channel that goes step by step, reading and writing the channel under it.
   */
  private abstract class Step extends AsyncOp
  {
    private AsyncOp under;
    /** The op that completes in this one's place, or null. */
    private final AsyncOp owner;

    Step(Runnable completion, AsyncOp owner)
    {
      super(completion);
      this.owner = owner;
    }

    /**
     * Reads and writes nest a Step inside their own op and pass that op as owner, so the final
     * status lands on the op the caller holds rather than on the inner Step.
     */
    public void complete(int status)
    {
      if (owner != null)
        owner.complete(status);
      else
        super.complete(status);
    }

    /** Goes on as far as it can without waiting. */
    abstract void step() throws Exception;

    /**
     * Any exception from the engine or from a helper ends the op with ERROR instead of escaping to
     * whichever thread resumed it.
     */
    void run()
    {
      try
      {
        step();
      }
      catch (Exception e)
      {
        log.log(Level.FINE, "{0}: {1}", new Object[]{AsyncSSLChannel.this, e.toString()});
        complete(AsyncStatus.ERROR);
      }
    }

    /** Reads more records, then steps again. */
    void readNet()
    {
      // If netIn is already full and the engine still wants more bytes, reading cannot help, so
      // the op fails instead of waiting.
      if (!netIn.hasRemaining())
      {
        complete(AsyncStatus.ERROR);
        return;
      }
      final AsyncOp op = channel.input().read(null, netIn);
      wait(op);
    }

    /** Writes the records that engine.wrap gives for the source, then steps again. */
    void writeNet(ByteBuffer source) throws Exception
    {
      // Each call wraps at most one record's worth of source into a fresh buffer, so a long write
      // takes several steps, each sending the next part.
      ByteBuffer out = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
      SSLEngineResult r = engine.wrap(source, out);
      // CLOSED with nothing produced means the engine has nothing more to send, so the op ends as
      // CLOSED; a closing record that was produced is still written.
      if (r.getStatus() == SSLEngineResult.Status.CLOSED && r.bytesProduced() == 0)
      {
        complete(AsyncStatus.CLOSED);
        return;
      }
      out.flip();
      wait(channel.output().write(null, out));
    }

    /** Runs the engine's delegated tasks on the executor, then steps again. */
    void runTasks()
    {
      executor.execute(new Runnable()
      {
        public void run()
        {
          Runnable task;
          // Tasks run one after another on the executor thread, and only then does the step
          // resume, because the engine's handshake status moves on only after them.
          while ((task = engine.getDelegatedTask()) != null)
            task.run();
          Step.this.run();
        }
      });
    }

    /**
     * Records the inner op so cancel can reach it. A negative inner status ends this op with that
     * same status; any other status re-enters step.
     */
    private void wait(final AsyncOp op)
    {
      synchronized (this)
      {
        under = op;
      }
      op.completion(new Runnable()
      {
        public void run()
        {
          if (op.status() < 0)
            complete(op.status());
          else
            Step.this.run();
        }
      });
      op.start();
    }

    /** Unwraps what has been received; the result's status tells whether more is needed. */
    SSLEngineResult unwrap() throws Exception
    {
      // netIn is flipped to read mode for the engine and compacted back afterwards, even on
      // exception, so the unconsumed bytes of a partial record stay at the front for the next
      // read.
      netIn.flip();
      try
      {
        return engine.unwrap(netIn, appIn);
      }
      finally
      {
        netIn.compact();
      }
    }

    public void start()
    {
      run();
    }

    /**
     * Only the inner op currently in flight is cancelled; if none has started yet, nothing is
     * cancelled.
     */
    public void cancel()
    {
      AsyncOp op;
      synchronized (this)
      {
        op = under;
      }
      if (op != null)
        op.cancel();
    }

    public Executor executor()
    {
      return executor;
    }
  }

  /**
   * An op that completes, with 0, once the handshake is done.
   */
  public AsyncOp handshake(Runnable completion)
  {
    return new Step(completion, null)
    {
      public void start()
      {
        try
        {
          // If beginHandshake fails, the op ends with ERROR before any step runs.
          engine.beginHandshake();
        }
        catch (Exception e)
        {
          complete(AsyncStatus.ERROR);
          return;
        }
        super.start();
      }

      void step() throws Exception
      {
        // Loops again only after a successful unwrap; every other case either returns to wait on
        // I/O or tasks, or completes the op.
        while (true)
        {
          switch (engine.getHandshakeStatus())
          {
            case NEED_TASK:
              runTasks();
              return;
            case NEED_WRAP:
              writeNet(EMPTY);
              return;
            case NEED_UNWRAP:
            case NEED_UNWRAP_AGAIN:
              SSLEngineResult r = unwrap();
              if (r.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW)
              {
                readNet();
                return;
              }
              // Any other unwrap status, such as CLOSED or BUFFER_OVERFLOW, ends the handshake as
              // CLOSED.
              if (r.getStatus() != SSLEngineResult.Status.OK)
              {
                complete(AsyncStatus.CLOSED);
                return;
              }
              break;
            // NOT_HANDSHAKING or FINISHED means the handshake is done, so the op completes OK.
            default:
              complete(AsyncStatus.OK);
              return;
          }
        }
      }
    };
  }

  protected AsyncReadOp filterRead(Runnable completion, final ByteBuffer buffer)
  {
    return new AsyncReadOp(completion, buffer)
    {
      private final Step step = new Step(null, this)
      {
        void step() throws Exception
        {
          while (true)
          {
            // appIn is locked while it is drained, since ops on this channel can resume on
            // different threads.
            synchronized (appIn)
            {
              // Already decrypted bytes are served first. For example, with 100 bytes in appIn and
              // room for 40 in the caller's buffer, 40 are copied and 60 stay for the next read.
              if (appIn.position() > 0)
              {
                appIn.flip();
                int n = Math.min(appIn.remaining(), buffer.remaining());
                // A duplicate limited to n bytes copies exactly n without disturbing appIn's
                // limit; appIn's position then skips those bytes, and compact moves the rest to
                // the front in write mode.
                ByteBuffer part = appIn.duplicate();
                part.limit(part.position() + n);
                buffer.put(part);
                appIn.position(appIn.position() + n);
                appIn.compact();
                complete(AsyncStatus.OK);
                return;
              }
            }
            // Nothing is buffered yet, so more records are decrypted into appIn and the loop tries
            // again.
            SSLEngineResult r = unwrap();
            switch (r.getStatus())
            {
              case CLOSED:
                complete(AsyncStatus.END_OF_STREAM);
                return;
              case BUFFER_UNDERFLOW:
                readNet();
                return;
              // Overflow ends the read with ERROR rather than growing appIn.
              case BUFFER_OVERFLOW:
                complete(AsyncStatus.ERROR);
                return;
              // On OK, a renegotiation may need tasks run or a record sent before data flows;
              // otherwise the loop goes round to serve what was just decrypted.
              default:
                if (r.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK)
                {
                  runTasks();
                  return;
                }
                if (r.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP)
                {
                  writeNet(EMPTY);
                  return;
                }
            }
          }
        }
      };

      public void start()
      {
        step.start();
      }

      public void cancel()
      {
        step.cancel();
      }

      public Executor executor()
      {
        return executor;
      }
    };
  }

  protected AsyncWriteOp filterWrite(Runnable completion, final ByteBuffer buffer)
  {
    return new AsyncWriteOp(completion, buffer)
    {
      private final Step step = new Step(null, this)
      {
        void step() throws Exception
        {
          // After each record is sent the step runs again, so the op completes only once the whole
          // buffer has been wrapped and written.
          if (buffer.hasRemaining())
            writeNet(buffer);
          else
            complete(AsyncStatus.OK);
        }
      };

      public void start()
      {
        step.start();
      }

      public void cancel()
      {
        step.cancel();
      }

      public Executor executor()
      {
        return executor;
      }
    };
  }

  public String toString()
  {
    return "SSL " + channel;
  }
}
