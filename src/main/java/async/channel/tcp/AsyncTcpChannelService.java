/*
 * Listens for TCP connections on a "host:port" binding and turns each accepted socket into an
 * AsyncTcpChannel. listen returns a ListenOp whose start opens and binds a non-blocking server
 * channel. It retries the bind for a short while, because a listener that was just closed may
 * still hold the port. Each accept op first tries a non-blocking accept. When nothing is waiting,
 * it selects for OP_ACCEPT and calls start again. Cancelling the listener closes the server
 * channel, which makes pending accepts complete CLOSED.
 */
package async.channel.tcp;

import async.AsyncOp;
import async.AsyncStatus;
import async.channel.AsyncAcceptOp;
import async.channel.AsyncChannelService;
import async.channel.AsyncListenOp;
import async.dispatch.AsyncDispatcher;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Accepts TCP connections; the binding of a listener is the host:port to listen on.
 */
public class AsyncTcpChannelService extends AsyncChannelService
{
  private static final Logger log = Logger.getLogger(AsyncTcpChannelService.class.getName());

  private final AsyncDispatcher dispatcher;

  public AsyncTcpChannelService(Runnable completion, AsyncDispatcher dispatcher)
  {
    super(completion);
    this.dispatcher = dispatcher;
  }

  public Executor executor()
  {
    return dispatcher.executor();
  }

  /**
   * Binds when started; a binding that cannot be listened on throws IllegalStateException.
   */
  public AsyncListenOp listen(Runnable completion, String binding)
  {
    return new ListenOp(completion, binding);
  }

  private class ListenOp extends AsyncListenOp
  {
    private ServerSocketChannel server;

    ListenOp(Runnable completion, String binding)
    {
      super(completion, binding);
    }

    public void start()
    {
      // A second start does nothing once the server channel exists.
      if (server != null)
        return;
      try
      {
        int colon = binding().lastIndexOf(':');
        server = ServerSocketChannel.open();
        // SO_REUSEADDR is set before the bind, which is the only point where it takes effect.
        server.setOption(java.net.StandardSocketOptions.SO_REUSEADDR, Boolean.TRUE);
        InetSocketAddress local = new InetSocketAddress(binding().substring(0, colon),
                                                        Integer.parseInt(binding().substring(colon + 1)));
        // A listener closed just before, on the same port, leaves only when the dispatcher
        // next selects: give it a moment
        for (int tries = 1; ; tries++)
        {
          try
          {
            server.bind(local);
            break;
          }
          catch (java.net.BindException e)
          {
            // There are 20 tries with 100 ms sleeps between them, so the bind waits about 1.9
            // seconds before the last BindException is rethrown and then wrapped below.
            if (tries == 20)
              throw e;
            Thread.sleep(100);
          }
        }
        server.configureBlocking(false);
        log.log(Level.FINE, "Listening on {0}", binding());
      }
      catch (Exception e)
      {
        throw new IllegalStateException("Cannot listen on " + binding() + ": " + e, e);
      }
    }

    public void cancel()
    {
      try
      {
        if (server != null)
          server.close();
        // A zero timeout started on the dispatcher makes it run again soon, so the closed listener
        // can leave as the comment in start describes.
        dispatcher.timeout(null, 0).start();
      }
      catch (IOException e)
      {
        log.log(Level.FINE, "close() exception: {0}", e.toString());
      }
      // The op completes CANCELLED even when close threw.
      complete(AsyncStatus.CANCELLED);
    }

    public Executor executor()
    {
      return dispatcher.executor();
    }

    public AsyncAcceptOp accept(Runnable completion)
    {
      return new AsyncAcceptOp(completion)
      {
        private AsyncOp select;

        public void start()
        {
          // result is cleared because start runs again after each select, so an earlier value must
          // not be left in place.
          result = null;
          try
          {
            // The server channel is non-blocking, so accept returns null when no connection is
            // waiting.
            SocketChannel sc = server.accept();
            if (sc != null)
            {
              result = new AsyncTcpChannel(dispatcher, sc,
                                           (InetSocketAddress) sc.getRemoteAddress());
              complete(AsyncStatus.OK);
              return;
            }
          }
          catch (IOException e)
          {
            // Once cancel has closed the server channel, accept throws, and the op reports CLOSED.
            complete(AsyncStatus.CLOSED);
            return;
          }
          select = dispatcher.select(new Runnable()
          {
            public void run()
            {
              // A non-negative status means a connection may be waiting, so start accepts again;
              // if accept still returns null, start selects again.
              if (select.status() < 0)
                complete(select.status());
              else
                start();
            }
          }, server, SelectionKey.OP_ACCEPT);
          select.start();
        }

        public void cancel()
        {
          if (select != null)
            select.cancel();
        }

        public Executor executor()
        {
          return dispatcher.executor();
        }
      };
    }
  }

  public String toString()
  {
    return "TCP";
  }
}
