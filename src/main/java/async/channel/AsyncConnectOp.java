package async.channel;

import async.AsyncOp;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives a channel when it completes with status 0.
 */
public abstract class AsyncConnectOp extends AsyncOp
{
  protected AsyncChannel result;

  public AsyncConnectOp(Runnable completion)
  {
    super(completion);
  }

  public AsyncChannel result()
  {
    return result;
  }

  /**
   * The additional info of the accepted channel this connection is made for, never null.
   */
  protected Map<String, String> additionalInfo = new HashMap<String, String>();

  public Map<String, String> additionalInfo()
  {
    return additionalInfo;
  }

  public void additionalInfo(Map<String, String> info)
  {
    additionalInfo = info;
  }
}
