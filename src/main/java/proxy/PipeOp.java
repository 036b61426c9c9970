/*
 * Copies bytes from one channel to another by alternating one read and one write through a single
 * 16 KiB buffer. At most one operation is outstanding at a time. Each completion picks the next
 * step: a negative status or a cancel ends the pipe, otherwise it writes or reads again. cancel
 * reaches whichever operation is current.
 */
package proxy;

import async.AsyncOp;
import async.AsyncStatus;
import async.channel.AsyncReadOp;
import async.channel.AsyncReadableByteChannel;
import async.channel.AsyncWritableByteChannel;
import async.channel.AsyncWriteOp;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Copies one channel's input to another's output until the input ends, either side fails or
 * the pipe is cancelled.
 */
public class PipeOp extends AsyncOp
{
  private static final Logger log = Logger.getLogger(PipeOp.class.getName());
  private static final int BUFFER_SIZE = 16 * 1024;

  private final Executor executor;
  private final AsyncReadableByteChannel in;
  private final AsyncWritableByteChannel out;
  private final long id;
  /**
   * Reused every round: read clears it, and write flips it to send what was read.
   */
  private final ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
  private AsyncOp current;
  private volatile boolean cancelled;

  public PipeOp(Executor executor, Runnable completion,
                AsyncReadableByteChannel in, AsyncWritableByteChannel out, long id)
  {
    super(completion);
    this.executor = executor;
    this.in = in;
    this.out = out;
    this.id = id;
  }

  public void start()
  {
    read();
  }

  private void read()
  {
    buffer.clear();
    final AsyncReadOp op = in.read(null, buffer);
    op.completion(new Runnable()
    {
      public void run()
      {
        // Cancellation is checked only after an op completes, so data just read is dropped, not
        // written.
        if (op.status() < 0 || cancelled)
          finish(op.status());
        else
          write();
      }
    });
    start(op);
  }

  private void write()
  {
    // flip sets the limit to the bytes read and the position to zero.
    buffer.flip();
    final AsyncWriteOp op = out.write(null, buffer);
    op.completion(new Runnable()
    {
      public void run()
      {
        if (op.status() < 0 || cancelled)
          finish(op.status());
        else
          read();
      }
    });
    start(op);
  }

  private void start(AsyncOp op)
  {
    synchronized (this)
    {
      // Recorded under the same lock cancel takes, so cancel sees the op about to start.
      current = op;
    }
    op.start();
  }

  private void finish(int status)
  {
    log.log(Level.FINER, "Pipe of connection {0} ends: {1}", new Object[]{id, status});
    // A cancelled pipe reports CANCELLED whatever the last op's status was.
    complete(cancelled ? AsyncStatus.CANCELLED : status);
  }

  public void cancel()
  {
    AsyncOp op;
    synchronized (this)
    {
      // The flag is set before current is read, so an op started after this sees it on completion.
      cancelled = true;
      op = current;
    }
    if (op != null)
      op.cancel();
  }

  public Executor executor()
  {
    return executor;
  }
}
