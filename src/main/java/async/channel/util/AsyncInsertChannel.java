/*
 * Serves reads from a fixed run of inserted bytes until they are used up, then passes reads on to
 * the wrapped channel. A read op copies as many inserted bytes as fit in the caller's buffer and
 * completes OK. If another read took the rest first, it starts a read on the wrapped channel
 * instead. Access to the inserted bytes is synchronized on that buffer.
 */
package async.channel.util;

import async.AsyncStatus;
import async.channel.AsyncChannel;
import async.channel.AsyncReadOp;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

/**
 * A channel that first gives back the given bytes, then reads on from the channel under it.
 */
public class AsyncInsertChannel extends AsyncFilterChannel
{
  private final Executor executor;
  private final ByteBuffer inserted;

  /**
   * @param inserted its remaining bytes are read first
   */
  public AsyncInsertChannel(Executor executor, AsyncChannel channel,
                            ByteBuffer inserted)
  {
    super(channel);
    this.executor = executor;
    // The slice gets its own position, so consuming inserted bytes here does not move the caller's
    // buffer.
    this.inserted = inserted.slice();
  }

  protected AsyncReadOp filterRead(Runnable completion, ByteBuffer buffer)
  {
    // Once the inserted bytes are used up, reads skip this wrapper's own op entirely.
    synchronized (inserted)
    {
      if (!inserted.hasRemaining())
        return super.filterRead(completion, buffer);
    }
    return new AsyncReadOp(completion, buffer)
    {
      private AsyncReadOp under;

      public void start()
      {
        synchronized (inserted)
        {
          if (!inserted.hasRemaining())
          {
            // Taken by an earlier read: read from the channel instead
            under = channel.input().read(new Runnable()
            {
              public void run()
              {
                complete(under.status());
              }
            }, buffer());
            under.start();
            return;
          }
          // For example, with 10 inserted bytes and room for 4, the read copies 4 bytes and leaves
          // 6 for the next read.
          int n = Math.min(inserted.remaining(), buffer().remaining());
          // The limit is narrowed on a duplicate, so the limit of inserted stays as it was.
          ByteBuffer part = inserted.duplicate();
          part.limit(part.position() + n);
          buffer().put(part);
          inserted.position(inserted.position() + n);
        }
        complete(AsyncStatus.OK);
      }

      public void cancel()
      {
        if (under != null)
          under.cancel();
      }

      public Executor executor()
      {
        return executor;
      }
    };
  }
}
