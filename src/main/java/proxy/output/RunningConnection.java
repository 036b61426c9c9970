/*
 * Mutable holder of one connection's figures. Its fields are set one by one and read by
 * StatusWriter.connection to build a record.
 */
package proxy.output;

import java.util.ArrayList;

/**
 * One row of the gateway's connection page.
 */
public class RunningConnection
{
	private String m_id;
	/**
	 * Kept as preformatted text and written unchanged.
	 */
	private String m_uptime;
	private String m_routeId;
	/**
	 * Milliseconds since the epoch; StatusWriter shows it as a Date.
	 */
	private long m_startTime;
	private String m_clientIp;
	private String m_serverIp;
	private String m_serverDns;
	private String m_serverPort;
	/**
	 * Both byte counts are written as plain decimal numbers.
	 */
	private long m_totalBytesOut;
	private long m_totalBytesIn;
	/**
	 * Milliseconds since the epoch, also shown as a Date.
	 */
	private long m_lastActivity;
	/**
	 * Joined with commas in the status record; null gives an empty value.
	 */
	private ArrayList<String> m_info;

	public String getId() { return m_id; }
	public void setId(String id) { m_id = id; }
	public String getUptime() { return m_uptime; }
	public void setUptime(String uptime) { m_uptime = uptime; }
	public String getRouteId() { return m_routeId; }
	public void setRouteId(String routeId) { m_routeId = routeId; }
	public long getStartTime() { return m_startTime; }
	public void setStartTime(long startTime) { m_startTime = startTime; }
	public String getClientIp() { return m_clientIp; }
	public void setClientIp(String clientIp) { m_clientIp = clientIp; }
	public String getServerIp() { return m_serverIp; }
	public void setServerIp(String serverIp) { m_serverIp = serverIp; }
	public String getServerDns() { return m_serverDns; }
	public void setServerDns(String serverDns) { m_serverDns = serverDns; }
	public String getServerPort() { return m_serverPort; }
	public void setServerPort(String serverPort) { m_serverPort = serverPort; }
	public long getTotalBytesOut() { return m_totalBytesOut; }
	public void setTotalBytesOut(long bytes) { m_totalBytesOut = bytes; }
	public long getTotalBytesIn() { return m_totalBytesIn; }
	public void setTotalBytesIn(long bytes) { m_totalBytesIn = bytes; }
	public long getLastActivity() { return m_lastActivity; }
	public void setLastActivity(long lastActivity) { m_lastActivity = lastActivity; }
	public ArrayList<String> getInfo() { return m_info; }
	public void setInfo(ArrayList<String> info) { m_info = info; }
}
