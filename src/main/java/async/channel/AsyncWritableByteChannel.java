package async.channel;

import java.nio.ByteBuffer;

/**
 * The writable side of a channel.
 */
public interface AsyncWritableByteChannel
{
  /**
   * An op that writes all of the buffer's remaining bytes.
   */
  AsyncWriteOp write(Runnable completion, ByteBuffer buffer);

  /** The far end as ip/hostname:port. */
  String getWriteAddress();

  long getBytesWritten();

  long getLastWriteActivity();
}
