/*
 * Provides non-blocking TCP reads and writes driven by the dispatcher's readiness selects. Each op
 * tries the socket at once. If it makes no progress, it asks the dispatcher to select on the
 * socket and tries again when the socket is ready, repeating until the op ends. The ops update
 * byte counts and last-activity times, which the getters expose. The channel serves as both its
 * own input and its own output.
 */
package async.channel.tcp;

import async.AsyncOp;
import async.AsyncStatus;
import async.channel.AsyncChannel;
import async.channel.AsyncReadOp;
import async.channel.AsyncReadableByteChannel;
import async.channel.AsyncWritableByteChannel;
import async.channel.AsyncWriteOp;
import async.dispatch.AsyncDispatcher;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A TCP connection, read and written through the dispatcher's select ops.
 */
public class AsyncTcpChannel
  implements AsyncChannel, AsyncReadableByteChannel, AsyncWritableByteChannel
{
  private static final Logger log = Logger.getLogger(AsyncTcpChannel.class.getName());

  private final AsyncDispatcher dispatcher;
  private final SocketChannel socket;
  private final String address;
  private final HashMap<String, String> additionalInfo = new HashMap<String, String>();
  private volatile long bytesRead;
  private volatile long bytesWritten;
  private volatile long lastRead;
  private volatile long lastWrite;

  public AsyncTcpChannel(AsyncDispatcher dispatcher, SocketChannel socket,
                         InetSocketAddress far) throws IOException
  {
    this.dispatcher = dispatcher;
    this.socket = socket;
    // Non-blocking mode is needed, because the ops rely on zero-byte results and readiness selects
    // rather than on blocking calls.
    socket.configureBlocking(false);
    address = far.getAddress().getHostAddress() + "/" + far.getHostName() + ":" + far.getPort();
    // Both activity times start at creation, so an idle connection's quiet time counts from when
    // it was made.
    lastRead = lastWrite = System.currentTimeMillis();
  }

  /**
   * Runs the transfer whenever the socket is ready for it, until it is done.
   */
  private abstract class SocketOp
  {
    private final int interest;
    /**
     * The pending readiness select, kept so cancel can stop it.
     */
    private AsyncOp select;
    /**
     * Volatile so that a cancel from another thread is seen at the next attempt.
     */
    private volatile boolean cancelled;

    SocketOp(int interest)
    {
      this.interest = interest;
    }

    /** Returns the status to complete with, or 1 to wait for the socket. */
    abstract int transfer() throws IOException;

    abstract void done(int status);

    void attempt()
    {
      int result;
      try
      {
        // A cancel between tries ends the op as CANCELLED without touching the socket.
        result = cancelled ? AsyncStatus.CANCELLED : transfer();
      }
      catch (IOException e)
      {
        log.log(Level.FINER, "{0}: {1}", new Object[]{AsyncTcpChannel.this, e.toString()});
        result = AsyncStatus.ERROR;
      }
      // Any result other than 1 completes the op; 1 means no progress yet and arms a select for
      // this op's interest.
      if (result != 1)
      {
        done(result);
        return;
      }
      select = dispatcher.select(new Runnable()
      {
        public void run()
        {
          // A failed or cancelled select ends the op with its status; otherwise the transfer is
          // tried again.
          if (select.status() < 0)
            done(select.status());
          else
            attempt();
        }
      }, socket, interest);
      select.start();
    }

    void cancel()
    {
      cancelled = true;
      // select is null until the first wait begins, but the cancelled flag still stops the next
      // try.
      if (select != null)
        select.cancel();
    }
  }

  public AsyncReadOp read(Runnable completion, ByteBuffer buffer)
  {
    return new AsyncReadOp(completion, buffer)
    {
      private final SocketOp op = new SocketOp(SelectionKey.OP_READ)
      {
        int transfer() throws IOException
        {
          int n = socket.read(buffer());
          // -1 from the socket means the peer has closed its side.
          if (n < 0)
            return AsyncStatus.END_OF_STREAM;
          // Zero bytes with room left means no data has arrived yet, so the op waits; a buffer
          // with no room gives 0 and completes OK.
          if (n == 0 && buffer().hasRemaining())
            return 1;
          // A read completes after the first nonzero chunk and does not wait to fill the buffer.
          bytesRead += n;
          lastRead = System.currentTimeMillis();
          return AsyncStatus.OK;
        }

        void done(int status)
        {
          complete(status);
        }
      };

      public void start()
      {
        op.attempt();
      }

      public void cancel()
      {
        op.cancel();
      }

      public Executor executor()
      {
        return dispatcher.executor();
      }
    };
  }

  public AsyncWriteOp write(Runnable completion, ByteBuffer buffer)
  {
    return new AsyncWriteOp(completion, buffer)
    {
      private final SocketOp op = new SocketOp(SelectionKey.OP_WRITE)
      {
        int transfer() throws IOException
        {
          int n = socket.write(buffer());
          bytesWritten += n;
          if (n > 0)
            lastWrite = System.currentTimeMillis();
          // Writes continue until the buffer is empty, waiting for writability between partial
          // writes: 10000 bytes at 4000 per try complete after three tries.
          return buffer().hasRemaining() ? 1 : AsyncStatus.OK;
        }

        void done(int status)
        {
          complete(status);
        }
      };

      public void start()
      {
        op.attempt();
      }

      public void cancel()
      {
        op.cancel();
      }

      public Executor executor()
      {
        return dispatcher.executor();
      }
    };
  }

  public AsyncReadableByteChannel input()
  {
    return this;
  }

  public AsyncWritableByteChannel output()
  {
    return this;
  }

  public void close() throws IOException
  {
    socket.close();
    // Wake the dispatcher so that the closed socket leaves its selector at once
    dispatcher.timeout(null, 0).start();
  }

  public String getReadAddress()
  {
    return address;
  }

  public String getWriteAddress()
  {
    return address;
  }

  public long getBytesRead()
  {
    return bytesRead;
  }

  public long getBytesWritten()
  {
    return bytesWritten;
  }

  public long getLastReadActivity()
  {
    return lastRead;
  }

  public long getLastWriteActivity()
  {
    return lastWrite;
  }

  public HashMap<String, String> getAdditionalInfo()
  {
    // The live map is returned, so changes made by callers are seen by the channel.
    return additionalInfo;
  }

  public void setAdditionalInfo(Map<String, ? extends Serializable> info)
  {
    // Each value is stored as text through String.valueOf, so null becomes "null", and existing
    // keys are overwritten.
    for (Map.Entry<String, ? extends Serializable> e : info.entrySet())
      additionalInfo.put(e.getKey(), String.valueOf(e.getValue()));
  }

  public String toString()
  {
    return "TCP " + address;
  }
}
