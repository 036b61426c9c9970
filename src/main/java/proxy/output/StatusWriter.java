/*
 * Collects status records into a shared buffer. connection and summary turn their arguments into
 * ordered name and value pairs, then pass each group with a kind to the abstract record method,
 * which a subclass formats. getOutputAsString returns everything recorded so far, while error
 * formats one record into a separate string that is not kept. Field order is fixed by the calls,
 * which formats that drop names rely on.
 */
package proxy.output;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes what GatewayStatus reports as records, each a kind and its named values; the
 * subclasses give the form.
 */
public abstract class StatusWriter
{
	/**
	 * Accumulates across calls; nothing in this class clears it.
	 */
	protected final StringBuilder m_out = new StringBuilder();

	/** Appends one record to the output. */
	protected abstract void record(StringBuilder out, String kind, List<String[]> fields);

	private static void field(List<String[]> fields, String name, Object value)
	{
		// String.valueOf turns null into the text "null", so a missing id or address shows that
		// way, unlike info, which becomes empty.
		fields.add(new String[] { name, String.valueOf(value) });
	}

	public void connection(RunningConnection c, String type)
	{
		List<String[]> f = new ArrayList<String[]>();
		field(f, "id", c.getId());
		field(f, "type", type);
		field(f, "route", c.getRouteId());
		field(f, "uptime", c.getUptime());
		field(f, "start", new Date(c.getStartTime()));
		field(f, "client", c.getClientIp());
		field(f, "serverIp", c.getServerIp());
		field(f, "server", c.getServerDns());
		field(f, "port", c.getServerPort());
		field(f, "bytesOut", c.getTotalBytesOut());
		field(f, "bytesIn", c.getTotalBytesIn());
		field(f, "lastActivity", new Date(c.getLastActivity()));
		field(f, "info", c.getInfo() == null ? "" : String.join(",", c.getInfo()));
		record(m_out, "connection", f);
	}

	public void summary(int connections, String uptime,
		HashMap<String, HashMap<String, String>> endpoints,
		HashMap<String, String> servicedConnections, ArrayList<String> servers,
		String security, HashMap<String, Integer> httpServers,
		int aipAvailable, int httpAvailable, int wsAvailable)
	{
		List<String[]> f = new ArrayList<String[]>();
		field(f, "uptime", uptime);
		field(f, "connections", connections);
		field(f, "servers", String.join(" ", servers));
		field(f, "security", security);
		record(m_out, "summary", f);
		// Copied into a TreeMap, so server records come out sorted by name whatever the HashMap
		// order.
		for (Map.Entry<String, HashMap<String, String>> e : new TreeMap<String, HashMap<String, String>>(endpoints).entrySet())
		{
			f = new ArrayList<String[]>();
			field(f, "name", e.getKey());
			// A server with no value for a type gets "null" for it.
			field(f, GatewayStatus.TYPE_TCC, e.getValue().get(GatewayStatus.TYPE_TCC));
			field(f, GatewayStatus.TYPE_WEBSOCKET, e.getValue().get(GatewayStatus.TYPE_WEBSOCKET));
			record(m_out, "server", f);
		}
		for (Map.Entry<String, Integer> e : new TreeMap<String, Integer>(httpServers).entrySet())
		{
			f = new ArrayList<String[]>();
			field(f, "name", e.getKey());
			field(f, GatewayStatus.TYPE_HTTP, e.getValue());
			record(m_out, "http", f);
		}
		f = new ArrayList<String[]>();
		for (String type : new String[] { GatewayStatus.TYPE_TCC, GatewayStatus.TYPE_WEBSOCKET, GatewayStatus.TYPE_HTTP })
			field(f, type, servicedConnections.containsKey(type) ? servicedConnections.get(type) : "0");
		record(m_out, "served", f);
		f = new ArrayList<String[]>();
		// Here the order is TCC, HTTP, websocket, unlike the served record.
		field(f, GatewayStatus.TYPE_TCC, aipAvailable);
		field(f, GatewayStatus.TYPE_HTTP, httpAvailable);
		field(f, GatewayStatus.TYPE_WEBSOCKET, wsAvailable);
		record(m_out, "available", f);
	}

	public String getOutputAsString()
	{
		return m_out.toString();
	}

	/** The error in this writer's form. */
	public String error(Exception ex)
	{
		List<String[]> f = new ArrayList<String[]>();
		// Falls back to toString when the exception has no message, so the record never holds
		// "null" from getMessage.
		field(f, "message", ex.getMessage() != null ? ex.getMessage() : ex.toString());
		// A separate builder keeps the error out of m_out.
		StringBuilder out = new StringBuilder();
		record(out, "error", f);
		return out.toString();
	}
}
