package async.channel;

import async.AsyncOp;

/**
 * Gives a channel when it completes with status 0.
 */
public abstract class AsyncAcceptOp extends AsyncOp
{
  protected AsyncChannel result;

  public AsyncAcceptOp(Runnable completion)
  {
    super(completion);
  }

  public AsyncChannel result()
  {
    return result;
  }
}
