/*
 * Wraps another channel and presents it through its own input and output views. Reads and writes
 * go through filterRead and filterWrite, which pass them straight to the wrapped channel. A
 * subclass changes the data path by overriding those two methods. Addresses, byte counts, activity
 * times and additional info are always read from the wrapped channel, so they reflect its traffic
 * and not the bytes this filter hands back.
 */
package async.channel.util;

import async.channel.AsyncChannel;
import async.channel.AsyncReadOp;
import async.channel.AsyncReadableByteChannel;
import async.channel.AsyncWritableByteChannel;
import async.channel.AsyncWriteOp;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * A channel on another: it passes reads and writes on unless a subclass changes them, and
 * reports the addresses, byte counts and additional info of the channel under it.
 */
public class AsyncFilterChannel implements AsyncChannel
{
  /**
   * Protected so that subclasses can read from the wrapped channel directly.
   */
  protected final AsyncChannel channel;

  /**
   * Each getter looks up channel.input() again on every call instead of keeping a reference to it.
   */
  private final AsyncReadableByteChannel in = new AsyncReadableByteChannel()
  {
    public AsyncReadOp read(Runnable completion, ByteBuffer buffer)
    {
      return filterRead(completion, buffer);
    }

    public String getReadAddress()
    {
      return channel.input().getReadAddress();
    }

    public long getBytesRead()
    {
      return channel.input().getBytesRead();
    }

    public long getLastReadActivity()
    {
      return channel.input().getLastReadActivity();
    }

    public HashMap<String, String> getAdditionalInfo()
    {
      return channel.input().getAdditionalInfo();
    }

    public void setAdditionalInfo(Map<String, ? extends Serializable> info)
    {
      channel.input().setAdditionalInfo(info);
    }
  };

  private final AsyncWritableByteChannel out = new AsyncWritableByteChannel()
  {
    public AsyncWriteOp write(Runnable completion, ByteBuffer buffer)
    {
      return filterWrite(completion, buffer);
    }

    public String getWriteAddress()
    {
      return channel.output().getWriteAddress();
    }

    public long getBytesWritten()
    {
      return channel.output().getBytesWritten();
    }

    public long getLastWriteActivity()
    {
      return channel.output().getLastWriteActivity();
    }
  };

  public AsyncFilterChannel(AsyncChannel channel)
  {
    this.channel = channel;
  }

  /**
   * Overriding this method changes every read made through input().
   */
  protected AsyncReadOp filterRead(Runnable completion, ByteBuffer buffer)
  {
    return channel.input().read(completion, buffer);
  }

  protected AsyncWriteOp filterWrite(Runnable completion, ByteBuffer buffer)
  {
    return channel.output().write(completion, buffer);
  }

  public AsyncReadableByteChannel input()
  {
    return in;
  }

  public AsyncWritableByteChannel output()
  {
    return out;
  }

  /**
   * Closing the filter closes the wrapped channel.
   */
  public void close() throws IOException
  {
    channel.close();
  }

  public String toString()
  {
    return channel.toString();
  }
}
