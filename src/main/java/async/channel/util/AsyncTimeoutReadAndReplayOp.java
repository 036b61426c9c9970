package async.channel.util;

import async.channel.AsyncChannel;
import async.dispatch.AsyncDispatcher;

import java.nio.ByteBuffer;

/**
 * An AsyncTimeoutReadOp whose channel afterwards gives back the bytes that parseBuffer left
 * unread, so that nothing that followed them is lost.
 */
public abstract class AsyncTimeoutReadAndReplayOp extends AsyncTimeoutReadOp
{
  public AsyncTimeoutReadAndReplayOp(Runnable completion, AsyncDispatcher dispatcher,
                                     long timeout, AsyncChannel channel, int bufferSize)
  {
    super(completion, dispatcher, timeout, channel, bufferSize);
  }

  protected void parsed(ByteBuffer rest)
  {
    if (rest.hasRemaining())
      channel = new AsyncInsertChannel(executor(), channel, rest);
  }
}
