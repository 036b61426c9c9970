/*
 * Accepts websocket sub-channels by chaining three async operations, each started from the
 * completion callback of the one before. First comes a timed read of the handshake request, then a
 * write of the handshake response, then a read of the routing token from the first websocket
 * message. A negative status after the handshake read or the response write closes the channel.
 * The token read reuses the router service's routing-token flow with websocket frame parsing, and
 * stores the negotiated protocol, version and compression in the channel input's additional info,
 * where onRoutingComplete reads the protocol back.
 */
package async.channel.websocket;

import async.AsyncStatus;
import async.channel.AsyncChannel;
import async.channel.AsyncWritableByteChannel;
import async.channel.AsyncWriteOp;
import async.channel.router.AsyncRouterChannelService;
import async.channel.router.RoutingProtocol;
import async.channel.util.AsyncTimeoutReadAndReplayOp;
import async.dispatch.AsyncDispatcher;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * A sub channel handler that performs a websocket handshake prior to accepting the connection.
 * <p>
 * After the handshake, the routing token is read from the first websocket message and
 * processed in the same manner as the binary router protocol.
 * 
 */
public class AsyncWebsocketChannelService extends AsyncRouterChannelService {

	private static final Logger log = Logger.getLogger(AsyncWebsocketChannelService.class.getName());
	/**
	 * Keys into the channel input's additional info; readToken writes all three, and
	 * onRoutingComplete reads the protocol key.
	 */
	protected static final String INFO_WEBSOCK_VERSION = "websock-version", INFO_WEBSOCK_PROTOCOL = "websock-protocol", INFO_WEBSOCK_COMPRESSED = "websock-compressed";
	public static final String DEFAULT_WEBSOCK_BINDING = "websocket";
	/**
	 * Default handshake timeout of 30*1000 = 30000, replaced when a websocketTimeout element is
	 * configured.
	 */
	private static final long DEFAULT_HANDSHAKE_TIMEOUT = 30*1000L;
	/**
	 * Default handshake read buffer of 8*1024 = 8192 bytes, replaced by a websocketReadSize
	 * element.
	 */
	private static final int DEFAULT_HANDSHAKE_READSIZE = 8*1024;
	
	/*******************************************************************************
	 * CONSTRUCTOR
	 *******************************************************************************/
	
	/**
	 * Create a new websocket channel service.
	 * 
	 * @param handler passed on to the router channel service
	 */
	public AsyncWebsocketChannelService(Runnable handler) {
		super(handler);
	}

	/**
	 * HandshakeOp reads these fields in its constructor, so initialize must have run before any
	 * sub-channel is accepted.
	 */
	private long handshakeTimeout = DEFAULT_HANDSHAKE_TIMEOUT;
	private int handshakeReadBufferSize = DEFAULT_HANDSHAKE_READSIZE;
	private AsyncDispatcher dispatcher;
	private boolean websocketCompression;

	
	/*******************************************************************************
	 * HANDSHAKE OPERATION
	 *******************************************************************************/
	
	/**
	 * Class for reading the handshake request from a websocket client. Reads until the full
	 * request is received, an error occurs or the read times out.
	 *
	 */
	protected class HandshakeOp extends AsyncTimeoutReadAndReplayOp {

		private Websocket.HandshakeRequest request;

		public HandshakeOp(AsyncChannel channel) {
			// Completion is passed as null here and assigned later through completion() in
			// subChannelAccepted.
			super(null, AsyncWebsocketChannelService.this.dispatcher, AsyncWebsocketChannelService.this.handshakeTimeout, channel, AsyncWebsocketChannelService.this.handshakeReadBufferSize);
		}

		
		/*******************************************************************************
		 * AsyncTimeoutReadAndReplayOp implementation
		 *******************************************************************************/
		
		@Override
		protected void parseBuffer(ByteBuffer buffer) throws BufferUnderflowException {
			// A negative status means the op has already failed, so parsing is skipped and the op
			// is cancelled.
			if(status() < 0) {
				log.log(Level.WARNING,"Failed to parse buffer for {0} : {1}",new Object[] { channel, status() });
				cancel();
				return;
			}
			// Each call parses into a new request object, so getRequest returns only the result of
			// the latest call.
			request = new Websocket.HandshakeRequest();
			int e;
			try {
				e = request.read(buffer);
				switch(e) {
				case Websocket.NEED_MORE: // not enough bytes
					log.log(Level.FINE,"read {0} bytes. Failed to receive the full handshake.",buffer.position());
					// An incomplete request is reported as BufferUnderflowException, the exception
					// this method declares; any other return value from read counts as a parsed
					// request.
					throw new BufferUnderflowException();
				}
			} catch(WebsocketException w) {
				log.log(Level.WARNING,"Websocket handshake failed for {0} : {1}",new Object[] { channel , w.toString() } );
				// A malformed handshake is recorded in the op's status rather than thrown, and
				// onHandshakeReadComplete checks that status.
				status(AsyncStatus.ERROR);
			}
		}
		
		public Websocket.HandshakeRequest getRequest() {
			return request;
		}
	}
	
	
	/*******************************************************************************
	 * HANDSHAKE RESPONSE OPERATION
	 *******************************************************************************/
	
	/**
	 * Class for writing the handshake response to a websocket client, or an error response
	 * if the operation already has a failed status.
	 *
	 */
	protected class HandshakeResponseOp extends AsyncWriteOp {
		
		private final Websocket.HandshakeRequest request;
		private final AsyncWritableByteChannel channel;
		private boolean compression;

		public HandshakeResponseOp(Websocket.HandshakeRequest request, AsyncWritableByteChannel channel) {
			super(null, null);
			this.request = request;
			this.channel = channel;
		}

		
		/*******************************************************************************
		 * AsyncWriteOp implementation
		 *******************************************************************************/

		@Override
		public Executor executor() {
			return AsyncWebsocketChannelService.this.executor();
		}

		@Override
		public void start() {
			try {
				// The service-wide compression setting is offered here; getCompression afterwards
				// gives the value the response settled on.
				Websocket.HandshakeResponse response = new Websocket.HandshakeResponse(request, websocketCompression);
				// A negative status set before start produces an error response carrying that
				// status instead of the normal handshake reply.
				if(status<0)
					response.error(status);
				else
					response.generateResponse();
				compression = response.getCompression();
				// The buffer is sized to exactly the response length.
				ByteBuffer out = ByteBuffer.allocate(response.getLength());
				AsyncWriteOp write = channel.write(completion, out);
				// Filling a duplicate leaves out at position 0 with its limit at capacity, so for
				// a 200-byte response the write op sends all 200 bytes, not zero.
				response.writeResponse(out.duplicate());
				// The write was created with this op's completion, so onHandshakeResponseComplete
				// runs when the bytes have been written.
				write.start();
			} catch (WebsocketException e) {
				log.log(Level.WARNING,"Failed send websocket response to {0} : {1}",new Object[] { channel , e } );
				// Completing with ERROR still runs the completion callback, where the negative
				// status closes the channel.
				complete(AsyncStatus.ERROR);
			}
		}

		@Override
		public void cancel() {
			complete(AsyncStatus.CANCELLED);
		}


		/*******************************************************************************
		 * Response access methods
		 *******************************************************************************/

		public boolean isCompressed() {
			// Valid only after start has built the response; before that it holds false.
			return compression;
		}
	}

	
	/*******************************************************************************
	 * CUSTOM WEBSOCKET ROUTING TOKEN OP
	 *******************************************************************************/
	
	protected class ReadWSRoutingTokenOp extends ReadRoutingTokenOp {

		/**
		 * Minimum number of buffered bytes before the token length is parsed.
		 */
		private static final int WEBSOCKET_HEADERLENGTH_READSIZE = 4;

		private final Websocket.HandshakeRequest request;
		private final boolean compression;
		private Websocket.RoutingToken websocketRoutingToken;

		public ReadWSRoutingTokenOp(AsyncChannel channel, Websocket.HandshakeRequest request, boolean compression) {
			super(channel);
			this.request = request;
			this.compression = compression;
		}


		/*******************************************************************************
		 * Implement abstracts
		 *******************************************************************************/
		

		@Override
		protected void readHeader(ByteBuffer buffer) throws RoutingProtocol.RouteProtocolException {
			int e;
			// With 3 bytes buffered, 3 < 4, so the op asks for more input without trying to parse.
			if(buffer.remaining() < WEBSOCKET_HEADERLENGTH_READSIZE) {
				throw new BufferUnderflowException();
			}
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			// The token is parsed using the version from the handshake request and the compression
			// the response settled on.
			websocketRoutingToken = new Websocket.RoutingToken(request.getVersion(), compression);
			e = websocketRoutingToken.readTokenLength(buffer);
			if(e == Websocket.NEED_MORE) { // not enough bytes
				log.log(Level.FINE,"Not enough bytes to read token length from {0}",channel);
				throw new BufferUnderflowException();
			} else if(e != 0) {
				throw new RoutingProtocol.RouteProtocolException("Could not read token length from websocket",RoutingProtocol.Status.ERROR);
			}
			// Wrapping the body length in the router's request header lets the inherited routing
			// flow treat the websocket token like a binary one.
			requestHeader = new RoutingProtocol.RequestHeader(websocketRoutingToken.getTokenBodyLength());
		}

		@Override
		protected void readToken(ByteBuffer buffer) throws RoutingProtocol.RouteProtocolException {
			int e;
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			e = websocketRoutingToken.readTokenBody(buffer);
			if(e == Websocket.NEED_MORE) { // not enough bytes
				log.log(Level.FINE,"Not enough bytes to read token from {0}",channel);
				throw new BufferUnderflowException();
			} else if(e != 0) {
				throw new RoutingProtocol.RouteProtocolException("Could not read token body from websocket",RoutingProtocol.Status.ERROR);
			}
			// Only a complete token body reaches this point, because NEED_MORE and other errors
			// have already thrown.
			requestToken = new RoutingProtocol.RequestToken(websocketRoutingToken.getToken()); 
			// Stores the negotiated protocol on the channel so that onRoutingComplete can add it
			// to the routing entries, with the version and compression for the websocket client.
			channel.input().getAdditionalInfo().put(INFO_WEBSOCK_PROTOCOL, request.getProtocol());
			channel.input().getAdditionalInfo().put(INFO_WEBSOCK_VERSION, Integer.toString(request.getVersion()));
			channel.input().getAdditionalInfo().put(INFO_WEBSOCK_COMPRESSED, Boolean.toString(compression));
		}
	}
	

	/*******************************************************************************
	 * AsyncChannelService implementations
	 *******************************************************************************/
	
	@Override
	protected boolean subChannelAccepted(final AsyncChannel channel) {
		// Each accepted sub-channel gets its own handshake op, so no handshake state is shared
		// between connections.
		final HandshakeOp handshakeOp = new HandshakeOp(channel);
		handshakeOp.completion(new Runnable() {
			@Override
			public void run() {
				onHandshakeReadComplete(handshakeOp);
			}
		});
		handshakeOp.start();
		log.log(Level.FINEST,"Websocket channel {0} accepted",channel);
		// Returns as soon as the read is started; the rest of the handshake runs in the completion
		// callbacks.
		return true;
	}
	
	protected void onHandshakeReadComplete(final HandshakeOp op) {
		log.log(Level.FINEST,"Handshake read complete for {0} : status {1}",new Object[] { op.getChannel(), op.status() });
		if(op.status() < 0) {
			log.log(Level.WARNING,"Failed to read websocket handshake for {0} : status {1}",new Object[] { op.getChannel(), op.status() });
			closeChannel(op.getChannel());
			return;
		}
		// The request parsed by the handshake op is passed on, together with the channel's output
		// side for writing the reply.
		final HandshakeResponseOp responseOp = new HandshakeResponseOp(op.request, op.getChannel().output());
		responseOp.completion(new Runnable() {
			@Override
			public void run() {
				onHandshakeResponseComplete(op, responseOp);
			}
		});
		responseOp.start();
	}
	
	protected void onHandshakeResponseComplete(final HandshakeOp op, final HandshakeResponseOp responseOp) {
		log.log(Level.FINEST,"Handshake response complete for {0} : status {1}",new Object[] { op.getChannel(), op.status() });
		if(responseOp.status() < 0) {
			log.log(Level.WARNING,"Failed to complete websocket handshake for {0} : status {1}",new Object[] { op.getChannel(), responseOp.status() });
			closeChannel(op.getChannel());
			return;
		}
		final ReadWSRoutingTokenOp readTokenOp;
		// The routing token is read with the same version and compression that the response
		// settled on.
		readTokenOp = new ReadWSRoutingTokenOp(op.getChannel(), op.getRequest(), responseOp.isCompressed());
		readTokenOp.completion(new Runnable() {
			@Override
			public void run() {
				onRoutingTokenReadComplete(readTokenOp);
			}
		});
		readTokenOp.start();
	}

	@Override
	protected void sendProtocolResponse(AsyncChannel channel, RoutingProtocol.Status status, Runnable next) {
		// Websocket clients get no router-protocol reply, so the next step is simply handed to the
		// executor instead of being called inline.
		log.log(Level.FINE,"No RP response required for {0}",channel);
		executor().execute(next);
	}
	
	@Override
	protected void onRoutingComplete(ValidateRoutingTokenOp op, Vector<String[]> entries) {
		// The parent fills the entries first; the websocket protocol saved by readToken is then
		// appended as an extra entry.
		super.onRoutingComplete(op, entries);
		String protocol = op.getChannel().input().getAdditionalInfo().get(INFO_WEBSOCK_PROTOCOL);
		log.log(Level.FINEST,"Adding websocket protocol {0} to {1}",new Object[] { protocol, op.getChannel() });
		entries.add(new String[]{ "websocket-protocol", protocol });
	}

	@Override
	public void initialize(Element element, Map<String, Object> map) throws XMLConfigurationException {
		super.initialize(element, map);	
		// The dispatcher is looked up under the "_dispatcher" key; without it HandshakeOp could
		// not be built, so initialization fails.
		dispatcher = (AsyncDispatcher) map.get("_dispatcher");
		if(dispatcher == null) 
			throw new XMLConfigurationException("Internal error: Can't find dispatcher. What have you done?",element);
		// A missing element turns compression on; "on" or "off" is matched ignoring case, so "OFF"
		// disables it, and any other text disables it and logs at FINE.
		String text = XMLConfigurationUtils.getUniqueElementText(element, "websocketCompression");
		if(text == null)
			websocketCompression = true;
		else if(text.equalsIgnoreCase("on"))
			websocketCompression = true;
		else if(text.equalsIgnoreCase("off"))
			websocketCompression = false;
		else {
			websocketCompression = false;
			log.log(Level.FINE,"Invalid value for the websocket compression: {0}",text);
		}
		text = XMLConfigurationUtils.getUniqueElementText(element, "websocketTimeout");
		if(text != null) {
			try {
				// Only the number format is checked; a value such as "abc" makes initialization
				// fail instead of keeping the default.
				handshakeTimeout = Long.parseLong(text);
			} catch (NumberFormatException e) {
				log.log(Level.INFO,"Parse failure, websocket timeout: {0}",text);
				throw new XMLConfigurationException("Invalid websocket timeout value: "+text,element);
			}
		}
		text = XMLConfigurationUtils.getUniqueElementText(element, "websocketReadSize");
		if(text != null) {
			try {
				// Only the number format is checked, so any parsable integer replaces the
				// 8192-byte default.
				handshakeReadBufferSize = Integer.parseInt(text);
			} catch (NumberFormatException e) {
				log.log(Level.INFO,"Parse failure, websocket read size: {0}",text);
				throw new XMLConfigurationException("Invalid websocket read size value: "+text,element);
			}
		}
		// The "websocket" binding is used only when the parent's initialize has left subBinding
		// unset.
		if(subBinding == null)
			subBinding = DEFAULT_WEBSOCK_BINDING;
	}
	
	@Override
	public String toString() {
		// With a listener binding the result reads subService:binding <- Websocket; without one
		// the colon part is left out.
		return subService+(listener.binding() != null ? ":"+listener.binding() : "")+" <- Websocket";
	}
}
