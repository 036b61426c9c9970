/*
 * Checks that cancelling a select op whose callback has already run leaves a newer op on the same
 * pipe and interest untouched. The second op must still fire, reporting status 0, when the next
 * byte arrives.
 */
package async.dispatch;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;

import async.AsyncOp;

import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.nio.channels.SelectionKey;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

/**
 * Select ops of the dispatcher on a pipe.
 */
class AsyncDispatcherTest
{
  @Test
  void cancelOfCompletedOpLeavesNewerOpWaiting() throws Exception
  {
    ExecutorService executor = Executors.newCachedThreadPool();
    AsyncDispatcher dispatcher = new AsyncDispatcher(executor);
    dispatcher.init();
    executor.execute(dispatcher);
    Pipe pipe = Pipe.open();
    pipe.source().configureBlocking(false);
    BlockingQueue<String> done = new LinkedBlockingQueue<String>();
    AsyncOp[] ops = new AsyncOp[2];
    for (int i = 0; i < 2; i++)
    {
      final int n = i;
      ops[i] = dispatcher.select(() -> done.add(n + ":" + ops[n].status()), pipe.source(),
                                 SelectionKey.OP_READ);
    }
    ops[0].start();
    pipe.sink().write(ByteBuffer.wrap(new byte[1]));
    assertEquals("0:0", done.poll(5, SECONDS));
    // Drains the first byte so the source is not readable before the second op starts; otherwise
    // that op could fire on the old byte, not the new write.
    pipe.source().read(ByteBuffer.allocate(1));
    ops[1].start();
    // The cancel comes after the newer op has started, which is the order under test.
    ops[0].cancel();
    pipe.sink().write(ByteBuffer.wrap(new byte[1]));
    assertEquals("1:0", done.poll(5, SECONDS));
    executor.shutdownNow();
  }
}
