/*
 * Accepts each sub-channel from the underlying concurrent sub-channel service and reads a routing
 * token from it, within a timeout. The token is decoded and checked against the sender
 * certificates and receiver decryption keys loaded in initialize, and a protocol status response
 * is written back. The flow runs subChannelAccepted, then ReadRoutingTokenOp, then
 * onRoutingTokenReadComplete, then ValidateRoutingTokenOp on the executor, then
 * onRoutingTokenValidateComplete, RoutingTokenResponseOp and onProtocolResponseComplete. Only
 * there does a validated channel reach listener.pendingAccepted, along with its route details.
 * initialize must run before any channel arrives, because the ops read the dispatcher, timeout,
 * buffer size, certificates and keys it sets. At most one listener is held, in a volatile field.
 */
package async.channel.router;

import async.AsyncOp;
import async.AsyncStatus;
import async.channel.AsyncChannel;
import async.channel.AsyncConcurrentSubChannelService;
import async.channel.AsyncListenOp;
import async.channel.AsyncWritableByteChannel;
import async.channel.AsyncWriteOp;
import async.channel.util.AsyncInsertChannel;
import async.channel.util.AsyncTimeoutReadOp;
import async.dispatch.AsyncDispatcher;

import com.sun.ssgd.routingtoken.RoutingToken;
import com.sun.ssgd.routingtoken.RoutingTokenException;
import com.sun.ssgd.routingtoken.RoutingTokenGateway;
import com.sun.ssgd.routingtoken.RoutingTokenGatewayException;

import common.Base64;
import common.KeyStoreFactory;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.io.IOException;
import java.io.Serializable;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyStore;
import java.security.KeyStore.Entry;
import java.security.KeyStore.PasswordProtection;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.KeyStore.TrustedCertificateEntry;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import proxy.TokenMapping;

public class AsyncRouterChannelService extends AsyncConcurrentSubChannelService {

    private static final Logger log =
	    Logger.getLogger(AsyncRouterChannelService.class.getName());

    /**
     * Given to the gateway when the object is built; an issueTolerance element in the
     * configuration replaces it through setIssueTolerance.
     */
    private static final int TOKEN_ISSUE_TOLERANCE = 15;
    /**
     * Default token read timeout passed to every ReadRoutingTokenOp; a timeout element in the
     * configuration overrides it.
     */
    private static final long DEFAULT_TOKENREAD_TIMEOUT = 30000;
    /**
     * Default size of the buffer each token read uses; a maxTokenSize element overrides it.
     */
    private static final int DEFAULT_TOKENREAD_BUFFERSIZE = 8192;
    /**
     * One gateway shared by every validation; it holds the permitted routes per sender subject
     * added in initialize, and it performs the admission check.
     */
    private final RoutingTokenGateway gateway =
	    new RoutingTokenGateway(TOKEN_ISSUE_TOLERANCE);
    /*
     * XML Config context contents
     */
    private PrivateKeyEntry[] receiverDecryptionKeys;
    /**
     * Filled once by initialize and never left empty after it succeeds; handed to every token
     * decode as the accepted signers.
     */
    private X509Certificate[] senderSigningCerts;
    /**
     * Taken from the configuration context under "_dispatcher"; each ReadRoutingTokenOp is built
     * on it.
     */
    private AsyncDispatcher dispatcher;
    /*
     * Message processing config
     */
    private long tokenReadTimeout = DEFAULT_TOKENREAD_TIMEOUT;
    private int tokenReadBufferSize = DEFAULT_TOKENREAD_BUFFERSIZE;

    public AsyncRouterChannelService(Runnable completion) {
        super(completion);
    }

    /**
     * Delegates to the gateway, which throws when the token or its signers are not admitted;
     * called from ValidateRoutingTokenOp on an executor thread.
     */
    public void validateToken(RoutingToken token, X509Certificate[] subjectSigners)
	    throws RoutingTokenGatewayException {
	gateway.checkAdmission(token, subjectSigners);
    }

    /*
     * Listener management methods
     */
    protected synchronized boolean startListener(ListenOp op) {
	// Only one listener may be active: a second start is refused with false, and the existing one
	// is left in place.
	if (this.listener != null) {
	    return false;
	}
	log.log(Level.FINEST, "Started listening on binding {0}",
		op.binding());
	this.listener = op;
	return true;
    }

    protected synchronized boolean cancelListener(ListenOp op) {	
	// Clears the current listener whichever op is passed; returns false only when none was set.
	if (this.listener == null) {
	    return false;
	}
	this.listener = null;
	return true;
    }

    /**
     * Starts the per-channel pipeline and always reports acceptance; any hand-off to the listener
     * happens later, after the token has been read, validated and answered.
     */
    @SuppressWarnings("unchecked")
    protected boolean subChannelAccepted(AsyncChannel subChannel) {
	final ReadRoutingTokenOp readTokenOp =
		new ReadRoutingTokenOp(subChannel);

	// The completion is attached before start, so a read that finishes at once still reaches the
	// handler.
	readTokenOp.completion(new Runnable () {

	    public void run() {
		onRoutingTokenReadComplete(readTokenOp);
	    }
	});
	readTokenOp.start();
	return true;
    }

    protected void onRoutingTokenReadComplete(
	    final ReadRoutingTokenOp readTokenOp) {
	// A negative status ends the connection with an ERROR response; otherwise the read op is
	// passed on to validation.
	log.log(Level.FINEST, "Token read complete for {0} : status {1}",
		new Object [] { readTokenOp.getChannel(),
			readTokenOp.status() });
	if (readTokenOp.status() < 0) {
	    // Token read failed
	    log.log(Level.WARNING, "Failed to read routing token from {0}",
		    readTokenOp.getChannel());
	    // The response is written first so the peer learns of the failure; the close runs only
	    // from the write's completion.
	    sendProtocolResponse(readTokenOp.getChannel(),
		    RoutingProtocol.Status.ERROR,
		    new Runnable() {
		public void run() {
		    log.log(Level.FINE, "Closing channel from failed read {0}",
			readTokenOp.getChannel());		    
		    closeChannel(readTokenOp.getChannel());
		}
	    });
	    return;
	}

	// The validation op wraps the read op and takes its channel and token from it, so it sees the
	// channel after any spillover wrapping.
	final ValidateRoutingTokenOp validateTokenOp =
		new ValidateRoutingTokenOp(readTokenOp);
	validateTokenOp.completion(new Runnable() {
	    public void run() {
		onRoutingTokenValidateComplete(validateTokenOp);
	    }
	});
	validateTokenOp.start();
    }

    protected void onRoutingTokenValidateComplete(
		final ValidateRoutingTokenOp validateTokenOp) {
	log.log(Level.FINEST, "Token validation complete for {0} : status {1}",
		new Object [] { validateTokenOp.getChannel(),
			validateTokenOp.status() });

	// any non-zero status is reported as an invalid token
	RoutingProtocol.Status status =
		(validateTokenOp.status() == AsyncStatus.OK) ?
			RoutingProtocol.Status.CONNECTED :
			RoutingProtocol.Status.INVALID_TOKEN;
	// A response is always written; whether the channel is handed over or closed is decided after
	// the write, in onProtocolResponseComplete.
	sendProtocolResponse(validateTokenOp.getChannel(), status,
		new Runnable() {
	    public void run() {
		AsyncRouterChannelService.this.
			onProtocolResponseComplete(validateTokenOp);
	    }
	});
    }

    protected void sendProtocolResponse(AsyncChannel channel,
		RoutingProtocol.Status status, Runnable completion) {

	// The response goes to the channel's output side in a fresh eight-byte buffer.
	new RoutingTokenResponseOp(channel.output(), status,
		completion).start();
    }

    private void onProtocolResponseComplete(
	    ValidateRoutingTokenOp validateTokenOp) {
	log.log(Level.FINEST, "Routing protocol complete for {0} : status {1}",
		new Object [] { validateTokenOp.getChannel(),
			validateTokenOp.status() });
	// Handing over needs both an OK status and a decoded token. For example, a validation that
	// completed as CANCELLED gets INVALID_TOKEN written and then falls to the close below.
	if (validateTokenOp.status() == AsyncStatus.OK && validateTokenOp.getToken() != null) {
	    // success; the listener is read once, as another thread may cancel it meanwhile
	    AsyncConcurrentSubChannelService.ListenOp listener = this.listener;
	    if (listener != null) {
		    // The info pairs are collected before pendingAccepted, so an override of
		    // onRoutingComplete can add entries that the listener receives.
		    Vector<String []> info = new Vector<String [] >();
		    onRoutingComplete(validateTokenOp, info);
		    listener.pendingAccepted(validateTokenOp.getChannel(),
			    info);
	    } else {
		log.log(Level.WARNING, "No listener to accept {0}",
			validateTokenOp.getChannel());
		closeChannel(validateTokenOp.getChannel());
	    }
	} else {
	    // validation failure
	    log.log(Level.WARNING, "No token for connection {0}",
		    validateTokenOp.getChannel());
	    closeChannel(validateTokenOp.getChannel());
	}
    }

    /**
     * Adds two key/value pairs: the route carried in the decoded token under "connector.address",
     * and the raw token bytes from the read op, Base64 encoded.
     */
    protected void onRoutingComplete(ValidateRoutingTokenOp op,
	    Vector<String []> info) {
	log.log(Level.FINEST, "Adding route {0} to {1}",
		new Object [] { op.getToken().getRoute(), op.getChannel() });
	info.add(new String [] {
		    "connector.address", op.getToken().getRoute() });
	// The token itself, for a ROUTE client that passes it on to the next gateway.
	info.add(new String [] { AsyncRouterChannelClient.INFO_TOKEN,
		    Base64.encode(op.getReadTokenOp().getToken().token()) });
    }

    protected void closeChannel(AsyncChannel channel) {
	// A failed close is only logged, so the completion callbacks that call this never see the
	// exception.
	try {
	    channel.close();
	    log.log(Level.FINE, "Closed channel {0}", channel);
	} catch (IOException e) {
	    log.log(Level.WARNING, "Failed to close channel {0} : {1}",
		    new Object [] { channel, e });
	}
    }

    /**
     * Volatile so that onProtocolResponseComplete and toString, which read it without the lock,
     * see the changes made by the synchronized start and cancel methods.
     */
    protected volatile AsyncConcurrentSubChannelService.ListenOp listener = null;

    public AsyncListenOp listen(Runnable completion,
	    String bindToInterface) {
	// Only builds the listen op; the listener field is set later, by startListener.
	return new AsyncConcurrentSubChannelService.ListenOp(completion,
			bindToInterface);
    }

    /*
     * Initialization from configuration method
     */
    @SuppressWarnings("unchecked")
    @Override
    public void initialize(Element config, Map<String,Object> config_context)
	    throws XMLConfigurationException {

	// The superclass is initialized first; the parsing below adds only the router's own settings.
	super.initialize(config, config_context);

	dispatcher = (AsyncDispatcher) config_context.get("_dispatcher");
	// Without the dispatcher no token read could be built, so a missing entry aborts
	// configuration.
	if (dispatcher == null) {
	    // This error really should not have happened
	    throw new XMLConfigurationException(
		    "Internal error: Can't find dispatcher. What have you done?", config);
	}

	String sTimeout = XMLConfigurationUtils.getUniqueElementText(config,
		"timeout");

	// A missing element keeps the default; a non-numeric value aborts configuration instead of
	// falling back.
	if (sTimeout != null) {
	    try {
		tokenReadTimeout = Long.parseLong(sTimeout);
	    } catch (NumberFormatException nfe) {
		log.log(Level.INFO, "Parse failure, timeout: {0}",
			sTimeout);
		throw new XMLConfigurationException(
			"Invalid timeout value: " + sTimeout, config);
	    }
	}

	sTimeout = XMLConfigurationUtils.getUniqueElementText(config,
		"maxTokenSize");

	// The same variable is reused here for maxTokenSize, with the same rules: absent keeps the
	// default, non-numeric aborts.
	if (sTimeout != null) {
	    try {
		tokenReadBufferSize = Integer.parseInt(sTimeout);
	    } catch (NumberFormatException nfe) {
		log.log(Level.INFO, "Invalid maxTokenSize value: {0}",
			sTimeout);
		throw new XMLConfigurationException(
			"Invalid maxTokenSize value: " + sTimeout, config);
	    }
	}

	sTimeout = XMLConfigurationUtils.getUniqueElementText(config,
		"issueTolerance");
	// When present, this overrides the tolerance the gateway was constructed with.
	if (sTimeout != null) {
	    try {
		int issueTolerance = Integer.parseInt(sTimeout);
		gateway.setIssueTolerance(issueTolerance);
	    } catch (NumberFormatException nfe) {
		log.log(Level.INFO, "Parse failure, tolerance: {0}",
			sTimeout);
		throw new XMLConfigurationException(
			"Invalid tolerance value: " + sTimeout, config);
	    }
	}

	/*
	 * A keystore element with a file attribute is required.
	 */
	Element keystore_config = 
	    XMLConfigurationUtils.getUniqueElement(config, "keystore");

	if (keystore_config == null) {
	    // No security configuration
	    throw new XMLConfigurationException(
		"Missing keystore element", config);
	} 

	// DOM getAttribute returns an empty string for an absent attribute, so this catches a missing
	// file.
	if (keystore_config.getAttribute("file").equals("")) {
	    throw new XMLConfigurationException(
		"Keystore has missing file attribute", keystore_config);
	}

	// The factory loads the store; its password is kept because recipient keys found by scanning
	// the store are opened with it.
	KeyStoreFactory keyStoreFactory = new KeyStoreFactory(keystore_config, config_context);
	KeyStore store = keyStoreFactory.initializeKeyStore();
        char [] pwd = keyStoreFactory.getKeyStorePass();

	NodeList nl =
	    keystore_config.getElementsByTagName("signature");
	/*
	 * Keys of the keystore: signature does not imply any decryption key
	 * existing for a request, so two loops.
	 */
	ArrayList<X509Certificate> sig_certs =
                new ArrayList<X509Certificate>();
	int i;

	// With no signature elements, every trusted certificate entry in the store becomes an accepted
	// signer, key entries are skipped, and any failure on a certificate aborts configuration.
	if (nl.getLength() == 0) {
	    Enumeration<String> aliases;
	    try {
		aliases = store.aliases();
	    } catch (KeyStoreException ex) {
		log.log(Level.WARNING, "Failed to get keystore aliases : {0}",
                        ex);
		throw new XMLConfigurationException(
			"Failed to obtain keystore alias list for signatures:\n" +
			ex, keystore_config);
	    }
	    String alias;
	    while (aliases.hasMoreElements()) {
		alias = aliases.nextElement();
		try {
                    if (store.isCertificateEntry(alias)) {
                        TrustedCertificateEntry cert = (TrustedCertificateEntry)
                                store.getEntry(alias,null);
                        sig_certs.add((X509Certificate) cert.getTrustedCertificate());
                    }
		} catch (KeyStoreException ksex) {
		    log.log(Level.WARNING, "Certificate keystore failure: {0}",
			    ksex);
		    throw new XMLConfigurationException(
			"Can't load trusted signature certificate: " + alias, keystore_config);
		} catch (NoSuchAlgorithmException alex) {
                    log.log(Level.WARNING, "Cannot find algorithm for keystore entry {0} : {1}",
                            new Object [] { alias, alex });
		    throw new XMLConfigurationException(
			"Can't find algorithm for trusted signature certificate: "
			+ alias, keystore_config);
                } catch (UnrecoverableEntryException urex) {
                    log.log(Level.WARNING, "Cannot recover corrupt keystore entry {0} : {1}",
                            new Object [] { alias, urex });
		    throw new XMLConfigurationException(
			"Cannot recover corrupt trusted signature certificate: "
			+ alias, keystore_config);
                }
	    }
	} else {
	    Element sig_id;
	    // Each signature element must name an entry in its entry attribute; every named entry is
	    // loaded, and any failure aborts configuration.
	    for (i = 0; i < nl.getLength(); i++) {
		sig_id = (Element) nl.item(i);
		String alias = sig_id.getAttribute("entry");
		if (alias.equals("")) {
		    throw new XMLConfigurationException(
			"Signature elment has missing entry attribute", sig_id);
		}
		try {
                    TrustedCertificateEntry cert = (TrustedCertificateEntry)
                                store.getEntry(alias,null);
		    sig_certs.add((X509Certificate) cert.getTrustedCertificate());
		} catch (KeyStoreException ksex) {
		    log.log(Level.WARNING, "Keystore failure while loading entry {1} : {0}", 
                        new Object [] { alias, ksex });
		    throw new XMLConfigurationException(
			"Failed to load keystore entry for specified signature certificate "
			+ sig_id, keystore_config);
		} catch (NoSuchAlgorithmException alex) {
                    log.log(Level.WARNING, "Cannot find algorithm for signature {0} : {1}",
                            new Object [] { alias, alex });
		    throw new XMLConfigurationException(
			"Can't find algorithm for specified trusted signature certificate "
			+ sig_id, keystore_config);
                } catch (UnrecoverableEntryException urex) {
                    log.log(Level.WARNING, "Cannot recover corrupt keystore entry {0} : {1}",
                            new Object [] { alias, urex });
		    throw new XMLConfigurationException(
			"Can't recover corrupt entry for specified trusted signature certificate "
			+ sig_id, keystore_config);
                }                
	    }
	}

	// At least one signer is required, since decoding needs a certificate to verify against.
	if (sig_certs.isEmpty()) {
	    throw new XMLConfigurationException(
		"No trusted signatures found in keystore. Use the \"gateway server add\" command to add a trusted server.",
		keystore_config);
	} 
	this.senderSigningCerts = sig_certs.toArray(new X509Certificate[0]);

	nl =
	    keystore_config.getElementsByTagName("recipient");
	/*
	 * Keys of the keystore: signature does not imply any decryption key
	 * existing for a request, so two loops.
	 */
	ArrayList<PrivateKeyEntry> rec_keys =
	    new ArrayList<PrivateKeyEntry>();
	Element rec_id;
	String alias;
	String apwd;

	// With no recipient elements, every key entry is opened with the store password. Failures are
	// only logged, so an unreadable key is skipped: a store with two key entries, one under
	// another password, ends with one usable key.
	if (nl.getLength() == 0) {
	    Enumeration<String> aliases;
	    try {
		aliases = store.aliases();
	    } catch (KeyStoreException ex) {
		log.log(Level.INFO, "Alias failure: {0}", ex.toString());
		throw new XMLConfigurationException(
			"Failed to obtain keystore alias list for recipients:\n" +
			ex, keystore_config);
	    }
	    while (aliases.hasMoreElements()) {
		alias = aliases.nextElement();
		try {
                    if (store.isKeyEntry(alias)) {
                        Entry entry = store.getEntry(alias, new PasswordProtection(pwd));
                        rec_keys.add((PrivateKeyEntry)entry);
                    }
		} catch (KeyStoreException ksex) {
		    log.log(Level.CONFIG, "Load keystore failed for recipient private key {0} : {1}",
			new Object [] { alias, ksex.toString() });
                } catch (NoSuchAlgorithmException alex) {
                    log.log(Level.CONFIG, "No such algorithm for recipient private key {0} : {1}",
			new Object [] { alias, alex.toString() });
                } catch (UnrecoverableEntryException urex) {
                    log.log(Level.CONFIG, "Cannot recover corrupt entry for recipient private key {0} : {1}",
			new Object [] { alias, urex.toString() });
                }
	    }
	} else {
	    // Each recipient element needs both an entry and its own password; an exception or a null
	    // entry aborts configuration.
	    for (i = 0; i < nl.getLength(); i++) {
		rec_id = (Element) nl.item(i);
		alias = rec_id.getAttribute("entry");
		if (alias.equals("")) {
		    throw new XMLConfigurationException(
			"Recipient elment has missing entry attribute", rec_id);
		}
		apwd = rec_id.getAttribute("password");
		if (apwd.equals("")) {
		    throw new XMLConfigurationException(
			"Recipient elment has missing password attribute", rec_id);
		}
		try {
		    Entry entry = store.getEntry(alias, new PasswordProtection(apwd.toCharArray()));
                    if (entry != null) {
                        rec_keys.add((PrivateKeyEntry) entry);
                    } else {
                        throw new Exception();
                    }
		} catch (Exception ksex) {
		    log.log(Level.INFO, "Key failure: {0}", ksex.toString());
		    throw new XMLConfigurationException(
			"Failed to load keystore entry for recipient private key '"
			+ alias + "'", keystore_config);
		}
	    }
	}

	// At least one decryption key must survive the loading above.
	if (rec_keys.isEmpty()) {
	    throw new XMLConfigurationException("No gateway decryption key found in keystore",
		    keystore_config);
	}
	
        this.receiverDecryptionKeys = rec_keys.toArray(new PrivateKeyEntry[0]);

	NodeList rt_nodes =
	    config.getElementsByTagName("permittedRoute");
	String subject;
	String [] routes;
	Element rnode;
	boolean added_route = false;
	int j;
	// getElementsByTagName matches permittedRoute elements at any depth. Each needs a subject, and
	// each of its route texts is registered; for example, subject S with routes a and b makes two
	// gateway calls.
	for (i = 0; i < rt_nodes.getLength(); i++) {
	    rnode = (Element) rt_nodes.item(i);
	    subject = rnode.getAttribute("subject");
	    if (subject.equals("")) {
		throw new XMLConfigurationException(
		    "permittedRoute element has missing subject attribute",
		    rnode);
	    }
	    routes = XMLConfigurationUtils.getElementTexts(rnode, "route");
	    if (routes != null) {
		for (j = 0; j < routes.length; j++) {
		    gateway.addPermittedRouteForSenderCertId(subject, routes[j]);
		    added_route = true;
		}
	    }
	}
	// Missing routes only produce a warning, so the service still starts.
	if (!added_route) {
	    // No route is permitted for any sender
	    log.log(Level.WARNING, "Route service {0} has no permitted routes", 
		config.getAttribute("id"));
	}
    }

    public String toString() {
	// Yields the sub-service, then ':' and the binding while a listener with a binding is set,
	// then " <- Router".
	return
	    subService +
	    ((this.listener != null && this.listener.binding() != null) ? ':' + this.listener.binding() : "") +
	    " <- Router";
    }

    /**
     * Reads one request: an eight-byte little-endian header, then a token whose length the header
     * gives. Anything after the token is put back for the next reader.
     */
    protected class ReadRoutingTokenOp extends
	    AsyncTimeoutReadOp {

	protected RoutingProtocol.RequestHeader requestHeader = null;
	protected RoutingProtocol.RequestToken requestToken = null;

	public ReadRoutingTokenOp(AsyncChannel channel) {
	    super(null, dispatcher, tokenReadTimeout, channel,
		    tokenReadBufferSize);
	}

	protected void parseBuffer(ByteBuffer buffer) {
	    // A negative status means the read has already failed, so the op is cancelled instead of
	    // parsing partial data.
	    if (status() < 0) {
		log.log(Level.WARNING, "Failed to parse buffer for {0} : {1}", new Object [] { channel, status() });
		cancel();
		return;
	    }
	    try {
		readHeader(buffer);
		readToken(buffer);
		// place back spillover bytes in the stream
                if (buffer.hasRemaining()) {
                    log.log(Level.FINEST, "Inserting {0} bytes back into channel {1}", new Object [] { buffer, channel });
                    // The channel is swapped for an insert channel that returns the leftover bytes
                    // first; getChannel then yields the wrapper for validation and hand-off. For
                    // example, 8 header bytes plus a 100-byte token plus 20 extra bytes leaves 20
                    // bytes reinserted.
                    this.channel = new AsyncInsertChannel(executor(),
                            channel, buffer);
                }
	    } catch (RoutingProtocol.RouteProtocolException ex) {
		log.log(Level.WARNING, "Failed to read token for {0} : {1}", new Object [] { channel, ex });
		// A malformed header or token marks the op as failed rather than throwing into the read
		// machinery.
		status(AsyncStatus.ERROR);
	    }

	}

	protected void readHeader(ByteBuffer buffer)
		throws RoutingProtocol.RouteProtocolException {
            // Throw a BufferUnderFlowException on insufficient data
            if (buffer.remaining() < 8) {
                throw new BufferUnderflowException();
            }
	    // The byte order is set before parsing because header fields are read little-endian.
	    buffer.order(ByteOrder.LITTLE_ENDIAN);
	    this.requestHeader =	new RoutingProtocol.RequestHeader();
	    requestHeader.read(buffer);
	}

        protected void readToken(ByteBuffer buffer)
            throws RoutingProtocol.RouteProtocolException {
            // Throw a BufferUnderFlowException on insufficient data
            if (buffer.remaining() < requestHeader.length()) {
                throw new BufferUnderflowException();
            }
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            this.requestToken = new RoutingProtocol.RequestToken();
            // The token is read using the length just taken from the header, so readHeader must
            // run first.
            requestToken.read(requestHeader.length(), buffer);
        }

	public RoutingProtocol.RequestToken getToken() {
	    return requestToken;
	}

    }

    /**
     * Decoding and admission run on the executor rather than on the dispatcher, since they involve
     * signature and decryption work.
     */
    protected class ValidateRoutingTokenOp extends
	    AsyncOp implements Runnable {

	private final ReadRoutingTokenOp readTokenOp;
	private RoutingToken token = null;

	public ValidateRoutingTokenOp(ReadRoutingTokenOp token_op) {
	    this.readTokenOp = token_op;
	}

	/*
	 * Setup for asynchronous validation execution
	 */
	public void start() {
	    // start only queues run on the executor; the status is set later, by complete.
	    executor().execute(this);
	}

	public void run() {
	    // decode yields the certificates that signed the token; these, not the configured list,
	    // are then checked against the gateway's permitted routes.
	    RoutingProtocol.RequestToken tok = readTokenOp.getToken();
	    X509Certificate [] signingCerts = null;
	    try {
                this.token = new RoutingToken();
                signingCerts = token.decode(
			tok.token(),
			senderSigningCerts,
			receiverDecryptionKeys);
	    } catch (RoutingTokenException e) {
		log.log(Level.WARNING, "Failed to decode token: {0}",
			e.toString());
		complete(AsyncStatus.ERROR);
		return;
	    }
	    // A decode that returns without signer certificates ends as INVALID rather than ERROR.
	    if (this.token != null && signingCerts != null) {
		String tokenDigest = tok.getTokenDigest();
		try {
		    validateToken(this.token, signingCerts);
		    log.log(Level.FINE, "Validated token {0}", this.token);
		    Map<String, Serializable> additionalInfo =
			new HashMap<String, Serializable>();
		    // Place digest in connection profile for later identification
		    additionalInfo.put("TOKEN", tokenDigest);
		    readTokenOp.getChannel().input().
			setAdditionalInfo(additionalInfo);
		    complete(AsyncStatus.OK);
		} catch (RoutingTokenGatewayException e) {
		    log.log(Level.WARNING, "Failed to validate token: {0}", e.toString());
		    /*
		     * Check for duplicate token use
		     */
		    Date dupToken = TokenMapping.getInstance().getMapping(tokenDigest);
		    // The earlier mapping is only logged; the result is ERROR either way.
		    if (dupToken != null) {
			log.log(Level.WARNING, "The token {0} was used for another connection at {1}", new Object [] { tokenDigest, dupToken });
		    }
		    complete(AsyncStatus.ERROR);
		}
	    } else {
		log.log(Level.WARNING,
			"Cannot validate token with {0} and {1}",
			new Object [] { this.token, signingCerts });
		complete(AsyncStatus.INVALID);
	    }
	}

	public Executor executor() {
	    return AsyncRouterChannelService.this.executor();
	}

	/**
	 * Cancelling completes the op at once with CANCELLED; a run already in progress is not
	 * interrupted.
	 */
	public void cancel() {
	    complete(AsyncStatus.CANCELLED);
	}

	public RoutingToken getToken() {
	    return token;
	}

	public ReadRoutingTokenOp getReadTokenOp() {
	    return readTokenOp;
	}

	public AsyncChannel getChannel() {
	    return readTokenOp.getChannel();
	}
    }

    /**
     * Writes the eight-byte status response, then completes through its own completion.
     */
    protected class RoutingTokenResponseOp extends AsyncWriteOp {

	private final AsyncWritableByteChannel channel;
	private final RoutingProtocol.Status protocolStatus;

	RoutingTokenResponseOp(AsyncWritableByteChannel channel,
	    RoutingProtocol.Status protocolStatus,
	    Runnable completion) {
	    super(completion, ByteBuffer.allocate(8));
	    this.channel = channel;
	    this.protocolStatus = protocolStatus;
	}

	public void start() {
	    final RoutingProtocol.Response response =
		    new RoutingProtocol.Response(protocolStatus);
	    final AsyncOp op;

	    // The write op is built on this op's buffer before the buffer is filled, and it is started
	    // only after the response has been written into it.
	    op = channel.write(new Runnable() {
		public void run () {
		    onWriteResponseComplete();
		}
	    }, buffer());
	    buffer().order(ByteOrder.LITTLE_ENDIAN);
	    try {
		// Writing through a duplicate leaves the shared buffer's position at zero, so the write op
		// sends from the start.
		response.write(buffer().duplicate());
		op.start();
	    } catch (RoutingProtocol.RouteProtocolException e) {
		log.log(Level.WARNING, "{0}", e.toString());
		complete(AsyncStatus.ERROR);
	    }
	}

	private synchronized void onWriteResponseComplete() {
	    // Completes with this op's current status, which is CANCELLED if cancel ran while the
	    // write was pending.
	    complete(status());
	}

	public void cancel() {
	    // Only records the cancellation; the pending write still runs and then completes the op.
	    status(AsyncStatus.CANCELLED);
	}

	public Executor executor() {
	    return AsyncRouterChannelService.this.executor();
	}
    }
}
