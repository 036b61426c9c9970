package async.channel;

import async.AsyncOp;

/**
 * Listens on a binding of a service; its accept ops give the accepted channels. It completes
 * only when listening ends.
 */
public abstract class AsyncListenOp extends AsyncOp
{
  private final String binding;

  public AsyncListenOp(Runnable completion, String binding)
  {
    super(completion);
    this.binding = binding;
  }

  public String binding()
  {
    return binding;
  }

  public abstract AsyncAcceptOp accept(Runnable completion);
}
