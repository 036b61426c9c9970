/*
 * Opens a non-blocking TCP connection to a "host:port" address and delivers the connected socket
 * as an AsyncTcpChannel in the connect op's result. The op splits the address at its last colon,
 * opens a non-blocking SocketChannel and tries to connect at once. If the connect is still
 * pending, it asks the dispatcher to select for OP_CONNECT and finishes the connect in that
 * callback. Each path ends in connected or failed, which complete the op with OK or ERROR, and
 * cancel can only stop the pending select.
 */
package async.channel.tcp;

import async.AsyncOp;
import async.AsyncStatus;
import async.channel.AsyncChannelClient;
import async.channel.AsyncConnectOp;
import async.dispatch.AsyncDispatcher;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Connects to host:port over TCP.
 */
public class AsyncTcpChannelClient extends AsyncChannelClient
{
  private static final Logger log = Logger.getLogger(AsyncTcpChannelClient.class.getName());

  private final AsyncDispatcher dispatcher;

  public AsyncTcpChannelClient(AsyncDispatcher dispatcher)
  {
    this.dispatcher = dispatcher;
  }

  public AsyncConnectOp connect(Runnable completion, final String address)
  {
    return new AsyncConnectOp(completion)
    {
      private SocketChannel socket;
      private InetSocketAddress far;
      private AsyncOp select;

      public void start()
      {
        try
        {
          // The last colon splits the address, so "::1:8080" gives host "::1" and port 8080; an
          // address without a colon makes substring throw, which ends in failed.
          int colon = address.lastIndexOf(':');
          far = new InetSocketAddress(address.substring(0, colon),
                                      Integer.parseInt(address.substring(colon + 1)));
          socket = SocketChannel.open();
          socket.configureBlocking(false);
          // True only when the connection is made at once; otherwise the connect stays pending
          // until the selector reports OP_CONNECT.
          if (socket.connect(far))
          {
            connected();
            return;
          }
        }
        catch (Exception e)
        {
          failed(e);
          return;
        }
        select = dispatcher.select(new Runnable()
        {
          public void run()
          {
            try
            {
              // A negative select status, such as a cancel or an error, becomes an IOException so
              // that failed closes the socket.
              if (select.status() < 0)
                throw new IOException(address + ": " + select.status());
              socket.finishConnect();
              connected();
            }
            catch (IOException e)
            {
              failed(e);
            }
          }
        }, socket, SelectionKey.OP_CONNECT);
        select.start();
      }

      private void connected() throws IOException
      {
        result = new AsyncTcpChannel(dispatcher, socket, far);
        complete(AsyncStatus.OK);
      }

      private void failed(Exception e)
      {
        log.log(Level.INFO, "Failed to connect to {0}: {1}", new Object[]{address, e.toString()});
        try
        {
          // Null when parsing the address or opening the channel failed before a socket existed.
          if (socket != null)
            socket.close();
        }
        catch (IOException ie)
        {
        }
        complete(AsyncStatus.ERROR);
      }

      public void cancel()
      {
        // Null when start has not yet run or ended without selecting; cancel then does nothing.
        if (select != null)
          select.cancel();
      }

      public Executor executor()
      {
        return dispatcher.executor();
      }
    };
  }

  public String toString()
  {
    return "TCP";
  }
}
