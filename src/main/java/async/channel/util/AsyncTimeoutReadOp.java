package async.channel.util;

import async.AsyncOp;
import async.AsyncStatus;
import async.channel.AsyncChannel;
import async.channel.AsyncReadOp;
import async.dispatch.AsyncDispatcher;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

/**
 * Reads from a channel into its buffer until parseBuffer takes what it has read without a
 * BufferUnderflowException, a read fails (its status), the buffer is full (-5) or the timeout
 * fires (-7). parseBuffer gets the bytes read so far from their start each time, and may set a
 * negative status to fail the op.
 */
public abstract class AsyncTimeoutReadOp extends AsyncReadOp
{
  protected AsyncChannel channel;
  private final AsyncDispatcher dispatcher;
  private final long timeout;
  private AsyncOp timer;
  private AsyncReadOp read;
  private boolean done;

  public AsyncTimeoutReadOp(Runnable completion, AsyncDispatcher dispatcher,
                            long timeout, AsyncChannel channel, int bufferSize)
  {
    super(completion, ByteBuffer.allocate(bufferSize));
    this.dispatcher = dispatcher;
    this.timeout = timeout;
    this.channel = channel;
  }

  public AsyncChannel getChannel()
  {
    return channel;
  }

  protected abstract void parseBuffer(ByteBuffer buffer)
    throws BufferUnderflowException;

  /**
   * Called with what parseBuffer left unread, once it has succeeded.
   */
  protected void parsed(ByteBuffer rest)
  {
  }

  public void start()
  {
    timer = dispatcher.timeout(new Runnable()
    {
      public void run()
      {
        if (timer.status() == AsyncStatus.OK && finish(AsyncStatus.TIMEOUT))
          read.cancel();
      }
    }, timeout);
    timer.start();
    readMore();
  }

  private void readMore()
  {
    if (!buffer().hasRemaining())
    {
      finish(AsyncStatus.NO_RESOURCE);
      return;
    }
    read = channel.input().read(new Runnable()
    {
      public void run()
      {
        onRead();
      }
    }, buffer());
    read.start();
  }

  private void onRead()
  {
    if (read.status() < 0)
    {
      finish(read.status());
      return;
    }
    synchronized (this)
    {
      if (done)
        return;
    }
    ByteBuffer view = buffer().duplicate();
    view.flip();
    try
    {
      parseBuffer(view);
    }
    catch (BufferUnderflowException e)
    {
      if (status() < 0)
        finish(status());
      else
        readMore();
      return;
    }
    if (status() >= 0)
      parsed(view);
    finish(status());
  }

  private boolean finish(int result)
  {
    synchronized (this)
    {
      if (done)
        return false;
      done = true;
    }
    timer.cancel();
    complete(result);
    return true;
  }

  public void cancel()
  {
    if (finish(AsyncStatus.CANCELLED) && read != null)
      read.cancel();
  }

  public Executor executor()
  {
    return dispatcher.executor();
  }
}
