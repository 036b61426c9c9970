package async;

import java.util.Date;

/**
 * An operation that knows when it started and how long it has run.
 */
public abstract class AsyncUptimeOp extends AsyncOp
{
  private Date startDate = new Date();

  public AsyncUptimeOp()
  {
  }

  public AsyncUptimeOp(Runnable completion)
  {
    super(completion);
  }

  public void start()
  {
    startDate = new Date();
  }

  public Date getStartDate()
  {
    return startDate;
  }

  /**
   * The time since start, as days, hours, minutes and seconds: "2d 03:04:05".
   */
  public String getUptime()
  {
    return formatUptime(System.currentTimeMillis() - startDate.getTime());
  }

  public static String formatUptime(long millis)
  {
    long s = millis / 1000;
    return String.format("%dd %02d:%02d:%02d", s / 86400, (s / 3600) % 24,
                         (s / 60) % 60, s % 60);
  }
}
