package async.channel;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * The readable side of a channel.
 */
public interface AsyncReadableByteChannel
{
  /**
   * An op that reads at least one byte into the buffer (status 0), or ends with the end of the
   * stream (-4) or an error.
   */
  AsyncReadOp read(Runnable completion, ByteBuffer buffer);

  /** The far end as ip/hostname:port. */
  String getReadAddress();

  long getBytesRead();

  long getLastReadActivity();

  /** Information about the connection, never null. */
  HashMap<String, String> getAdditionalInfo();

  /** Adds the entries, as text, to the additional info. */
  void setAdditionalInfo(Map<String, ? extends Serializable> info);
}
