/*
 * Base for read ops: each holds the one buffer, fixed at construction, that its read fills for the
 * caller.
 */
package async.channel;

import async.AsyncOp;

import java.nio.ByteBuffer;

/**
 * Reads a channel through its buffer.
 */
public abstract class AsyncReadOp extends AsyncOp
{
  private final ByteBuffer buffer;

  public AsyncReadOp(Runnable completion, ByteBuffer buffer)
  {
    super(completion);
    this.buffer = buffer;
  }

  public ByteBuffer buffer()
  {
    return buffer;
  }
}
