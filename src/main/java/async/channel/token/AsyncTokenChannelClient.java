package async.channel.token;

import async.channel.AsyncChannelClient;
import async.channel.AsyncConnectOp;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * Channel client for routing tokens.
 * <p>
 * Selects one of the configured available clients by the type given in the routing token
 * address (host:port:type) and passes the connection on to it. Addresses without a type
 * use the fallback client.
 * 
 */
public class AsyncTokenChannelClient extends AsyncChannelClient {

	private static final Logger log = Logger.getLogger(AsyncTokenChannelClient.class.getName());
	
	private Map<String,Object> idMap;
	/**
	 * Maps each configured type to the id of the client that handles it.
	 */
	private Map<String,String> typeMap;
	private AsyncChannelClient client;
	
	
	@Override
	public void initialize(Element element, Map<String, Object> idMap) throws XMLConfigurationException {
		this.idMap = idMap;
		typeMap = new HashMap<String,String>();
		
		ArrayList<Element> clients;
		clients = XMLConfigurationUtils.getChildElementsByTagName(element, "availableClient");
		if(clients.size() == 0) 
			throw new XMLConfigurationException("No availableClients specified",element);
		for( Element type : clients ) {
			String id,t;
			id = type.getAttribute("id");
			if(id == null || id.length() == 0)
				throw new XMLConfigurationException("No id specified",type);
			t = type.getAttribute("type");
			if(t == null || t.length() == 0) 
				throw new XMLConfigurationException("No type specified",type);
			if(this.idMap.get(id) == null)
				throw new XMLConfigurationException("Client uses undefined availableClient id:"+id,type);
			// A later availableClient with the same type replaces the earlier mapping, so the last
			// one listed wins.
			typeMap.put(t, id);
		}
	}

	@Override
	public AsyncConnectOp connect(Runnable completion, String address) {
		log.log(Level.FINEST,"Client requested for connection to {0}",address);
		String type,id,newAddress;
		String[] tokens;
		
		// "host:port:type" gives three parts and "host:port" gives two. Any other count is
		// rejected with null, including an address with an extra colon.
		tokens = address.split(":");
		if(tokens.length == 3) {
			type = tokens[2];
			id = typeMap.get(type);
			if(id == null) {
				log.log(Level.SEVERE,"Token type does not map to an available client. {0}",type);
				return null;
			}
			// The type is stripped before delegation, so "h:80:ws" is passed on as "h:80".
			newAddress = tokens[0]+":"+tokens[1];
		} else if(tokens.length == 2) {
			// The fallback id is looked up directly in idMap and does not go through typeMap.
			id = getFallback();
			if(id == null) {
				log.log(Level.SEVERE,"No fallback defined for this route");
				return null;
			}
			newAddress = address;
			log.log(Level.FINEST,"No protocol specified in the routing token. Falling back to {0}",id);
		} else {
			log.log(Level.SEVERE,"Invalid address supplied in routing token {0}",address);
			return null;
		}
		
		// Kept in a field so that toString describes the last client selected by any connect call,
		// or the token client itself before the first.
		client = (AsyncChannelClient)idMap.get(id);
		log.log(Level.FINEST,"Selected client {0}",client);
		return client.connect(completion, newAddress);
	}

	@Override
	public String toString() {
		return client != null ? client.toString() : "Token";
	}

}
