/*
 * Answers small HTTP-style requests on connections accepted from a wrapped sub-service. start
 * listens on the sub-service's binding and keeps one accept op running, starting it again after
 * each connection or failed accept. Each accepted channel gets a ReflectionCommandExecutor that
 * reads one buffer, takes the method and URI from the request line, asks ReflectionCommandFactory
 * for a command using the idMap saved by initialize, writes the ASCII-encoded result or an error
 * report, and closes the channel. Executors that are running are kept in executingCommands, so
 * cancelling the service can cancel each one.
 */
package async.channel.reflection;

import async.AsyncOp;
import async.AsyncStatus;
import async.channel.AsyncAcceptOp;
import async.channel.AsyncChannel;
import async.channel.AsyncListenOp;
import async.channel.AsyncReadOp;
import async.channel.AsyncSubChannelService;
import async.channel.AsyncWriteOp;
import async.channel.reflection.commands.ReflectionCommand;
import async.channel.reflection.output.HTTPErrorReporter;

import config.xml.XMLConfigurationException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * Answers RESTful queries on its accepted channels.
 *
 *
 */
public class AsyncReflectionChannelService extends AsyncSubChannelService
{
  private static final Logger log = Logger.getLogger(AsyncReflectionChannelService.class.getName());
  
  /**
   * Iterating a synchronized list still requires holding its lock, which is why cancel wraps its
   * loop in a synchronized block.
   */
  private List<ReflectionCommandExecutor> executingCommands =
          Collections.synchronizedList(new ArrayList<ReflectionCommandExecutor>());
  
  private AsyncListenOp subListener;

  private AsyncAcceptOp subAcceptOp;

  /**
   * Null until initialize runs; every command created by an executor receives this map.
   */
  private Map<String, Object> idMap;
  
  /**
   * Handles one accepted connection: one read, one response written in as many writes as needed,
   * then close.
   */
  public class ReflectionCommandExecutor extends AsyncOp
  {
    private final AsyncChannel channel;
    private final Charset ascii = Charset.forName("ASCII");
    /**
     * Only the bytes delivered by one completed read, at most 1024, are parsed, so the request
     * line must arrive within them.
     */
    private final ByteBuffer readBuffer = ByteBuffer.allocate(1024);

    /**
     * Filled by parseReadBuffer or executeCommand before the write op is created.
     */
    private ByteBuffer writeBuffer;

    private AsyncReadOp readOp;

    private AsyncWriteOp writeOp;

    public ReflectionCommandExecutor(Runnable runOnComplete, AsyncChannel channel)
    {
      super(runOnComplete);
      this.channel = channel;
    }

    /**
     * Stops any pending read or write and closes the channel before completing with CANCELLED.
     */
    @Override
    public void cancel()
    {
      if (readOp != null) {
        readOp.cancel();
      }
      
      if (writeOp != null) {
        writeOp.cancel();
      }
      
      if (channel != null) {
        try {
          channel.close();
        } catch (IOException ex) {
          log.log(Level.SEVERE, "Failed to close accepted channel: {0}", ex.toString());
        }
      }
      
      // Cancelled.
      complete(AsyncStatus.CANCELLED);
    }

    @Override
    public Executor executor()
    {
      // Shares the service's executor, which comes from subListener.
      return AsyncReflectionChannelService.this.executor();
    }

    @Override
    public void start()
    {
      // Registered before the read starts, so cancelling the service can reach an executor that is
      // waiting for input.
      executingCommands.add(this);
      
      readOp = channel.input().read(new Runnable() {
        @Override
        public void run()
        {
          onReadRequestComplete();
        }
      }, readBuffer);

      readOp.start();
    }

    private void onReadRequestComplete()
    {
      // A nonnegative read status leads to a response. The status -6 restarts the read, and any
      // other status closes the channel with no reply.
      if (readOp.status() >= 0) {

        parseReadBuffer();
        
        writeOp = channel.output().write(new Runnable(){

          @Override
          public void run()
          {
            // A write may send only part of the buffer. The same buffer is written again until its
            // position reaches the limit, unless the write failed.
            if (writeOp.status() >= 0 && writeBuffer.position() < writeBuffer.limit()) {
              (writeOp = channel.output().write(this, writeBuffer)).start();
            } else {
              onWriteResponseComplete();
            }
          }
        }, writeBuffer);
        
        writeOp.start();
        
      } else if (readOp.status() == -6) {
        // Read again.
        executingCommands.remove(this);
        // start adds this executor to executingCommands again, which is why it was removed first;
        // readBuffer is reused with whatever it already holds.
        start();
      } else {
        // A failed read ends the command without a response.
        onWriteResponseComplete();
      }
    }

    /**
     * Parse the request in the read buffer.
     */
    private void parseReadBuffer()
    {
      // Switches the buffer from filling to draining, so decoding covers only the bytes that were
      // read.
      readBuffer.flip();

      // Extract the method and requested URI from first line of the header.
      CharBuffer cb = ascii.decode(readBuffer);
      // "GET /status HTTP/1.1" splits into method, URI and version. The third part must look like
      // HTTP/d.d for a command to run; any other request is answered 400.
      String[] parts = cb.toString().split("\\s");

      // The split is on single whitespace characters, so in "GET /s HTTP/1.1\r\nHost" the line
      // break ends the third part and it is still "HTTP/1.1".
      if (parts.length >= 3 && parts[2].matches("HTTP/\\d\\.\\d")) {
        executeCommand(parts[0], parts[1]);
      } else {
        writeBuffer = ascii.encode(HTTPErrorReporter.createErrorReport(400, "Bad Request",
                                                                       "The request line is not HTTP"));
      }
    }

    private void executeCommand(String method, String requestedURI)
    {
      // The factory's null result means no command matches the URI and method; that case becomes a
      // 404 report.
      ReflectionCommand command = ReflectionCommandFactory.createCommand(requestedURI, method, idMap);
      
      CharBuffer responseData;
      if (command != null) {
        responseData = command.execute();
      } else {
        // The URI comes straight from the request, so its HTML-significant characters are escaped
        // before it goes into the report text.
        StringBuilder msg = new StringBuilder("The requested URL ").append(escapeHtml(requestedURI)).append(" does not relate to a ").append("REST resource on this server");
        responseData = HTTPErrorReporter.createErrorReport(404, "Resource Not Found", msg.toString());
      }

      // Charset.encode replaces characters that ASCII can't represent instead of failing.
      writeBuffer = ascii.encode(responseData);
    }

    private void onWriteResponseComplete()
    {
      try {
        channel.close();
      } catch (IOException ex) {
        log.log(Level.SEVERE, "Failed to close accepted channel: {0}", ex.toString());
      }
    
      executingCommands.remove(this);
      
      // Completes with the write status when a response was attempted; after a failed read writeOp
      // is still null, so the read's status is used.
      complete((writeOp != null ? writeOp : readOp).status());
    }
    
  }

  public AsyncReflectionChannelService(Runnable runOnClose)
  {
    super(runOnClose);
  }

  /**
   * Escapes the five HTML-significant characters, e.g. <a href='x'> becomes &lt;a
   * href=&#39;x&#39;&gt;.
   */
  private static String escapeHtml(String text)
  {
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Returns null, so a caller trying to listen on this service gets no listen op.
   */
  @Override
  public AsyncListenOp listen(Runnable operation, String binding)
  {
    // No binding allowed.
    return null;
  }

  @Override
  public void cancel()
  {
    // The sub-listener is cancelled first, then each executor still in the list, while the list's
    // lock is held.
    subListener.cancel();
    
    synchronized (executingCommands) {
      for (ReflectionCommandExecutor executor : executingCommands) {
        executor.cancel();
      }
    }
    
    // Cancelled.
    complete(AsyncStatus.CANCELLED);
  }

  @Override
  public Executor executor()
  {
    // Valid only once start has assigned subListener.
    return subListener.executor();
  }

  @Override
  public final void start()
  {
    super.start();
    // subService is read after super.start; without one, the service completes with ERROR at once.
    if (subService == null) {
      complete(AsyncStatus.ERROR);
      return;
    }

    subListener = subService.listen(new Runnable() {

      @Override
      public void run()
      {
        onSubListenerComplete();
      }
    }, subBinding);

    // A null listen or accept result ends the service with NO_RESOURCE, and no later step runs.
    if (subListener == null) {
      // No resource.
      complete(AsyncStatus.NO_RESOURCE);
      return;
    } else {
      subListener.start();
    }

    // Create accepts for the above
    subAcceptOp = subListener.accept(new Runnable() {
      @Override
      public void run()
      {
        onSubAcceptComplete();
      }
    });
    if (subAcceptOp == null) {
      // No resource.
      complete(AsyncStatus.NO_RESOURCE);
      return;
    } else {
      subAcceptOp.start();
    }

  }
  

  private void onSubListenerComplete()
  {
    // When the sub-listener finishes, this service completes with the listener's status.
    complete(subListener.status());
  }

  private void onSubAcceptComplete()
  {
    int status = subAcceptOp.status();

    // A cancelled accept is dropped, NO_RESOURCE ends the service, any other negative status
    // restarts the same accept op, and success starts an executor and then restarts the accept.
    if (status == AsyncStatus.CANCELLED) {
      subAcceptOp = null;
      return;
    } else if (status == AsyncStatus.NO_RESOURCE) {
      log.severe("Accept failed: No Resource");
      complete(status);
      return;
    } else if (status < 0) {
      log.fine("Accept failed: " + AsyncStatus.toString(status) + ". Restarting.");
      subAcceptOp.start();
      return;
    } else {
      
      // Create an ReflectionCommandExecutor to handle this request.
      new ReflectionCommandExecutor(new Runnable(){

        @Override
        public void run()
        {
           onCommandComplete();
        }
        
      }, subAcceptOp.result()).start();
      
      // And restart the accept.
      subAcceptOp.start();
    }
  }
  
  /**
   * Nothing to do here: each executor removes itself from executingCommands when it finishes.
   */
  private void onCommandComplete()
  {
  }


  @Override
  public void initialize(Element e, Map<String, Object> idMap)
          throws XMLConfigurationException
  {
    super.initialize(e, idMap);
    
    // Must run before start, because executors pass this map to every command they create.
    this.idMap = idMap;
  }


  @Override
  public String toString() {
    // The binding is appended after a colon only when subBinding is set.
    return (subService + (subBinding != null ? (":" + subBinding) : "")
            + " <- Reflection");
  }
}
