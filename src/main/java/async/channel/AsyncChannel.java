package async.channel;

import java.io.IOException;

/**
 * A connection: what is read from the far end, and what is written to it.
 */
public interface AsyncChannel
{
  AsyncReadableByteChannel input();

  AsyncWritableByteChannel output();

  void close() throws IOException;
}
