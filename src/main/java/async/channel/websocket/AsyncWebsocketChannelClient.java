/*
 * Opens a websocket over a connection made by the sub client, building the upgrade request from
 * the channel's additional info. The request carries a fresh random key, the version, an optional
 * subprotocol and an optional deflate extension. The expected accept value is computed from the
 * key while the request is built. answered then checks that the reply is a 101 carrying that same
 * accept value.
 */
package async.channel.websocket;

import async.channel.AsyncConnectOp;
import async.channel.AsyncSubChannelClient;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;

/**
 * Connects through its sub client and opens a websocket there, asking for the version,
 * subprotocol and compression of the accepted connection; once the far side accepts, frames
 * pass through unchanged both ways.
 */
public class AsyncWebsocketChannelClient extends AsyncSubChannelClient
{
  private static final int HANDSHAKE_READSIZE = 8 * 1024;
  private static final SecureRandom random = new SecureRandom();

  public AsyncConnectOp connect(Runnable completion, final String address)
  {
    return new HandshakeConnectOp(completion, address, HANDSHAKE_READSIZE)
    {
      private String accept;

      protected ByteBuffer request()
      {
        Map<String, String> info = additionalInfo();
        // 16 random bytes encode to a 24-character Base64 key, and the accept value computed from
        // it is kept for answered.
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        String key = Base64.getEncoder().encodeToString(nonce);
        accept = Websocket.acceptKey(key);
        // When no version is given in the additional info, the request uses Websocket.VERSION.
        String version = info.get(AsyncWebsocketChannelService.INFO_WEBSOCK_VERSION);
        String protocol = info.get(AsyncWebsocketChannelService.INFO_WEBSOCK_PROTOCOL);
        StringBuilder sb = new StringBuilder("GET / HTTP/1.1\r\n");
        sb.append("Host: ").append(address).append("\r\n");
        sb.append("Upgrade: websocket\r\nConnection: Upgrade\r\n");
        sb.append("Sec-WebSocket-Key: ").append(key).append("\r\n");
        sb.append("Sec-WebSocket-Version: ")
          .append(version != null ? version : Integer.toString(Websocket.VERSION)).append("\r\n");
        if (protocol != null)
          sb.append("Sec-WebSocket-Protocol: ").append(protocol).append("\r\n");
        // Compression is requested only when the info value parses as true; a missing value parses
        // as false.
        if (Boolean.parseBoolean(info.get(AsyncWebsocketChannelService.INFO_WEBSOCK_COMPRESSED)))
          sb.append("Sec-WebSocket-Extensions: ").append(Websocket.DEFLATE_RESPONSE).append("\r\n");
        return ByteBuffer.wrap(sb.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
      }

      protected boolean answered(ByteBuffer answer)
      {
        Map<String, String> head = Websocket.readHead(answer);
        // A null head means the blank line after the headers has not arrived yet, and the
        // exception reports that more bytes are needed.
        if (head == null)
          throw new BufferUnderflowException();
        // The status line must read exactly "HTTP/1.1 101", optionally followed by a reason
        // phrase, and the accept header must equal the value computed from the key.
        return head.get("").matches("HTTP/1\\.1 101( .*)?")
          && accept.equals(head.get("sec-websocket-accept"));
      }
    };
  }
}
