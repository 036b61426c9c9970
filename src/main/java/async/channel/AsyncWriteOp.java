/*
 * Base for write ops: each holds the one buffer, fixed at construction, whose remaining bytes its
 * write sends.
 */
package async.channel;

import async.AsyncOp;

import java.nio.ByteBuffer;

/**
 * Writes a channel through its buffer.
 */
public abstract class AsyncWriteOp extends AsyncOp
{
  private final ByteBuffer buffer;

  public AsyncWriteOp(Runnable completion, ByteBuffer buffer)
  {
    super(completion);
    this.buffer = buffer;
  }

  public ByteBuffer buffer()
  {
    return buffer;
  }
}
