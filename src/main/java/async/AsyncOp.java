package async;

import java.util.concurrent.Executor;

/**
 * An asynchronous operation. It is started, and on completion its status is set and its
 * completion runs on its executor.
 */
public abstract class AsyncOp
{
  protected Runnable completion;
  protected volatile int status;

  public AsyncOp()
  {
  }

  public AsyncOp(Runnable completion)
  {
    this.completion = completion;
  }

  public Runnable completion()
  {
    return completion;
  }

  public void completion(Runnable completion)
  {
    this.completion = completion;
  }

  public int status()
  {
    return status;
  }

  public void status(int status)
  {
    this.status = status;
  }

  /**
   * Sets the status and hands the completion, if any, to the executor.
   */
  public void complete(int status)
  {
    this.status = status;
    Runnable r = completion;
    if (r != null)
      executor().execute(r);
  }

  public abstract void start();

  public abstract void cancel();

  public abstract Executor executor();
}
