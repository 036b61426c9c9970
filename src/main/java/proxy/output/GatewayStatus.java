/*
 * Command-line reporter that reads tab-separated status tables from a gateway's HTTPS admin
 * endpoints and prints its running connections or a summary of them. main builds an instance from
 * host, port and a server list, parseArguments sets the filters and picks a StatusWriter, getData
 * fills the shared lists and maps, generateResults sends connections or a summary to the writer,
 * and printResults prints what the writer built. getData has a fixed order: connection rows, then
 * services, then routes, because route types are resolved through the service map. Those route
 * types drive both the -type filter and the summary counts.
 */
package proxy.output;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class GatewayStatus
{

	static
	{
		// The verifier is installed once, process-wide, as the default for every
		// HttpsURLConnection, so each admin request made here is judged by it; it returns true
		// only for the exact host name localhost.
		HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier()
		{
			public boolean verify(String hostname, SSLSession session)
			{
				// allow only localhost
		    	if (hostname.equals("localhost"))
		    	{
		    		return true;
		    	}
		    	return false;
			}
		});
	}

	public static final String CONNECTION = "connection";
	public static final String CONN_HISTORY = "connection/history";
	public static final String ROUTE = "route";
	public static final String LOCALHOST = "localhost";
	public static final String SERVER_UPTIME_MSG = "Server Uptime: ";
	public static final String BALANCEID = "balanceid";

	public static final String ARG_SERVER = "-server";
	public static final String ARG_CLIENT = "-client";
	public static final String ARG_TYPE = "-type";
	public static final String ARG_TIME = "-time";
	public static final String ARG_ALL = "-all";
	public static final String ARG_HELP = "-help";
	public static final String ARG_XML = "-xml";
	public static final String ARG_DELIMITER = "-delimiter";
	public static final String ARG_MAXCONNS = "-maxconns";

	public static final String SERVICE_SSL = "SSLService";
	public static final String SERVICE_ROUTER = "RouterService";
	public static final String SERVICE_WEBSOCKET = "WebsocketService";
	public static final String SERVICE_HTTP = "HTTPFilterService";

	public static final String STD = "STD";
	public static final String SSL = "SSL";
	public static final String TOKEN = "Token defined";

	public static final String TYPE_WEBSOCKET = "WS";
	public static final String TYPE_HTTP = "HTTP";
	public static final String TYPE_TCC = "TCC";
	public static final String TYPE_ALL = "ALL";

	/**
	 * Used with String.replace so each "*" in a server or client pattern becomes a run of letters,
	 * digits or dots; for example "10.0.*" becomes the regex "10.0.[a-z0-9A-Z.]+", which matches
	 * 10.0.1.5.
	 */
	private final StringBuilder star = new StringBuilder("*");
	private final StringBuilder exp = new StringBuilder("[a-z0-9A-Z.]+");
	private int m_port;
	private String m_host;
	private ArrayList<String> m_sgdServers;
	/**
	 * m_conns holds every parsed row, m_endpoints groups the rows whose server was not localhost
	 * by server DNS name, and m_httpConnections holds the localhost rows.
	 */
	private ArrayList<RunningConnection> m_conns;
	private HashMap<String, ArrayList<RunningConnection>> m_endpoints;
	private ArrayList<RunningConnection> m_httpConnections;
	/**
	 * Route id to TYPE_TCC, TYPE_WEBSOCKET or TYPE_HTTP, filled by getRouteData and read by the
	 * type filter, writeConnection and summary.
	 */
	private HashMap<String, String> m_routeMappings;
	private HashMap<String, String> m_serviceMappings;
	private StatusWriter m_statusWriter;
	/**
	 * Uptime and serviced counts are only fetched on the summary path; m_securityIn is set by
	 * getServices from the router service row.
	 */
	private String m_uptime;
	private HashMap<String, String> m_servicedConnections;
	private String m_securityIn;

	private boolean m_all;
	private boolean m_summary;
	private boolean m_xml;
	private String m_namedServer;
	private String m_namedClient;
	private String m_namedType;
	private Date m_startTime;
	private Date m_endTime;

	// maximum connection counts, used to calculate the available connections
	private int m_maxAipConnections = -1;
	/**
	 * -1 means "not given"; parseArguments checks for it to reject a summary request without
	 * -maxconns.
	 */
	private int m_maxHttpConnections = -1;
	private int m_maxWsConnections = -1;

	private String m_delimiter;

	public static void main(String[] args)
	{
		// Host, port and server list are positional, so fewer than three arguments cannot build
		// the instance.
		if (args.length < 3)
		{
			usage();
			return;
		}
		GatewayStatus status = null;
		try
		{
			status = new GatewayStatus(args[0], Integer.parseInt(args[1]), args[2]);
			// false only when -help was seen, after usage has been printed.
			if (status.parseArguments(args))
			{
				status.getData();
				status.generateResults();
				status.printResults();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// If parseArguments threw before choosing a writer, error falls back to printing the
			// exception's text.
			if (status != null)
				status.error(ex);
			else
				System.out.println(ex);
		}
	}

	public GatewayStatus(String host, int port, String servers) throws MalformedURLException, IOException
	{
		m_port = port;
		m_host = host;

		m_conns = new ArrayList<RunningConnection>();
		m_endpoints = new HashMap<String, ArrayList<RunningConnection>>();
		m_httpConnections = new ArrayList<RunningConnection>();
		m_routeMappings = new HashMap<String, String>();
		m_servicedConnections = new HashMap<String, String>();
		m_serviceMappings = new HashMap<String, String>();
		m_sgdServers = new ArrayList<String>();

		// servers are delimited by spaces or newlines
		String[] serverArray = servers.split(" |\n");
		for (String str : serverArray)
		{
			m_sgdServers.add(str);
		}
	}

	public static void usage()
	{
		System.out.println("GatewayStatus <host> <port> <args>");
		System.out.println("where <args> are : ");
		System.out.println("  [-help|-all| ");
		System.out.println("  [-server <server>] [-client <client IP>]");
		System.out.println("  [-type [TCC|WS|HTTP]] [-time <start> <end>]");
		System.out.println("  [-maxconns <maxaip> <maxhttp> <maxws>]");
		System.out.println("");
		System.out.println("If no arguments are given a summary is provided.");
		System.out.println("-maxconns is mandatory when a summary is requested");
	}

	public void getData() throws MalformedURLException, IOException
	{
		try
		{
			// Routes must come after services, since getRouteData looks each route's service id up
			// in m_serviceMappings.
			this.getConnectionData();
			this.getServices();
			this.getRouteData();

			if (m_summary)
			{
				this.getOverviewData();
				this.getTotalConnections();
			}
		}
		catch (ConnectException cx)
		{
			// Only a refused connection is turned into this fixed message; other IOExceptions pass
			// through unchanged.
			throw new IOException("CONNECTION_FAILED");
		}
	}

	public boolean parseArguments(String[] args) throws Exception
	{
		// Starts at 3 to skip host, port and servers; an argument matching no flag is ignored.
		for (int i = 3; i < args.length; i++)
		{
			if (args[i].equals(ARG_ALL))
			{
				m_all = true;
			}
			else
			if (args[i].equals(ARG_XML))
			{
				m_xml = true;
			}
			else
			if (args[i].equals(ARG_HELP))
			{
				usage();
				return false; // tell main to stop
			}
			else
			if (args[i].equals(ARG_SERVER))
			{
				if ((i + 1) >= args.length)
					throw new Exception("MISSING_SERVER");
				m_namedServer = args[i + 1];
				i++;
			}
			else
			if (args[i].equals(ARG_CLIENT))
			{
				if ((i + 1) >= args.length)
					throw new Exception("MISSING_CLIENT");
				m_namedClient = args[i + 1];
				i++;
			}
			else
			if (args[i].equals(ARG_TYPE))
			{
				if ((i + 1) >= args.length)
					throw new Exception("MISSING_TYPE");
				m_namedType = args[i + 1];
				i++;
			}
			else
			if (args[i].equals(ARG_TIME))
			{
				if ((i + 2) >= args.length)
					throw new Exception("MISSING_TIME");

				m_startTime = parseDate(args[i + 1]);
				m_endTime = parseDate(args[i + 2]);
				i = i + 2;
			}
			else
			if (args[i].equals(ARG_MAXCONNS))
			{
				if ((i + 3) >= args.length)
					throw new Exception("MISSING_MAXCONNS");

				// i is not advanced here, so the three numbers are scanned again as arguments and,
				// matching no flag, are skipped.
				try
				{
					m_maxAipConnections = Integer.parseInt(args[i + 1]);
					m_maxHttpConnections = Integer.parseInt(args[i + 2]);
					m_maxWsConnections = Integer.parseInt(args[i + 3]);
				}
				catch (NumberFormatException nx)
				{
					// A non-numeric count resets all three, so a summary request then fails the
					// -maxconns check below.
					m_maxAipConnections = -1;
					m_maxHttpConnections = -1;
					m_maxWsConnections = -1;
				}
			}
			else
			if (args[i].equals(ARG_DELIMITER))
			{
				if ((i + 1) >= args.length)
					throw new Exception("MISSING_DELIMITER");

				m_delimiter = args[i + 1];
				i++;
			}
		}

		// check that a summary is requested properly
		if ((!m_all) && (m_namedServer == null) &&
			(m_namedClient == null) && (m_namedType == null) &&
			(m_startTime == null) && (m_endTime == null))
		{
		    m_summary = true;

            if ((m_maxAipConnections == -1) || (m_maxHttpConnections == -1) || (m_maxWsConnections == -1))
                throw new Exception("MISSING_MAXCONNS");
		}

		// -xml takes precedence over -delimiter; plain text is the default.
		if (m_xml)
		{
			m_statusWriter = new XmlStatusWriter();
		}
		else
		if (m_delimiter != null)
		{
			m_statusWriter = new DelimitedStatusWriter(m_delimiter);
		}
		else
		{
			m_statusWriter = new TextStatusWriter();
		}
		return true;
	}

	public void generateResults()
	{
		// Precedence is summary, then -all, then a named server, and otherwise the filters run
		// over every connection.
		if (m_summary)
		{
			summary();
			return;
		}
		if (m_all)
		{
			for (RunningConnection ri : m_conns)
			{
				writeConnection(ri);
			}
			return;
		}

		if (m_namedServer != null)
		{
			if (m_namedServer.indexOf("*") == -1)
			{
				// An unknown server name gives null, which filter ignores.
				filter(m_endpoints.get(m_namedServer));
			}
			else
			{
				// wildcard servers
				String exp = m_namedServer.replace(star, this.exp);
				Pattern p = Pattern.compile(exp);
				for (String ep : m_endpoints.keySet())
				{
					if (p.matcher(ep).matches())
					{
						filter(m_endpoints.get(ep));
					}
				}
			}
		}
		else
		{
			filter(m_conns);
		}
	}

	public void printResults()
	{
		System.out.print(m_statusWriter.getOutputAsString());
	}

	public void error(Exception ex)
	{
		if (m_statusWriter != null)
			System.out.println(m_statusWriter.error(ex));
		else
			System.out.println(ex);
	}

	private void filter(ArrayList<RunningConnection> cons)
	{
		if (cons == null || cons.size() == 0)
			return;
		Pattern clients = null;
		if (m_namedClient != null)
		{
			clients = Pattern.compile(m_namedClient.replace(star, exp));
		}
		for (RunningConnection ri : cons)
		{
			if (m_namedType != null)
			{
				String type = m_routeMappings.get(ri.getRouteId());
				if (!m_namedType.equals(type))
				{
					continue;
				}
			}
			// Both bounds are inclusive, since a start equal to either bound is neither before nor
			// after it; parseArguments always sets the two together.
			if (m_startTime != null && m_endTime != null)
			{
				Date start = new Date(ri.getStartTime());
				if (start.before(m_startTime) || start.after(m_endTime))
				{
					continue;
				}
			}
			if (m_namedClient != null)
			{
				// Compared with the client IP stripped of its port in getConnectionData.
				Matcher m = clients.matcher(ri.getClientIp());
				if (!m.matches())
					continue;
			}
			writeConnection(ri);
		}
	}

	private void summary()
	{
		int tcc = 0;
		int ws = 0;
		HashMap<String, HashMap<String, String>> endpointsSummary = new HashMap<String, HashMap<String, String>>();

		// Per endpoint the TCC and WS counts are stored as strings under their type names, and
		// also added to the overall tcc and ws totals.
		for (String endpoint : m_endpoints.keySet())
		{
			int tccConnections = 0;
			int wsConnections = 0;
			HashMap<String, String> tot = new HashMap<String, String>();
			for (RunningConnection ri : m_endpoints.get(endpoint))
			{
				// Types come from the route mappings. Only TCC and WS are counted here, because
				// HTTP connections are kept in m_httpConnections; a route of another kind has none.
				String type = m_routeMappings.get(ri.getRouteId());
				if (TYPE_TCC.equals(type))
				{
					tccConnections++;
				}
				else
				if (TYPE_WEBSOCKET.equals(type))
				{
					wsConnections++;
				}
			}

			tot.put(TYPE_TCC, Integer.toString(tccConnections));
			tot.put(TYPE_WEBSOCKET, Integer.toString(wsConnections));
			tcc = tcc + tccConnections;
			ws = ws + wsConnections;
			endpointsSummary.put(endpoint, tot);
		}

		// Counts HTTP connections per server DNS, which by now holds the balanceid name where one
		// was found; the "ALL" entry holds the total.
		HashMap<String, Integer> httpServers = new HashMap<String, Integer>();
		for (RunningConnection ri : m_httpConnections)
		{
			Integer ii;
			String server = ri.getServerDns();
			Integer cc = httpServers.get(server);
			if (cc == null)
			{
				ii = new Integer(1);
			}
			else
			{
				ii = new Integer(cc.intValue() + 1);
			}
			httpServers.put(server, ii);
		}
		httpServers.put("ALL", new Integer(m_httpConnections.size()));

		// calculate usage by connection type
		int aipAvailable = (m_maxAipConnections - tcc);
		int httpAvailable = (m_maxHttpConnections - m_httpConnections.size());
		int wsAvailable = (m_maxWsConnections - ws);

		m_statusWriter.summary(m_conns.size(), m_uptime, endpointsSummary, m_servicedConnections, m_sgdServers, m_securityIn, httpServers,
			aipAvailable, httpAvailable, wsAvailable);
	}

	private void writeConnection(RunningConnection ri)
	{
		String type = m_routeMappings.get(ri.getRouteId());
		m_statusWriter.connection(ri, type);
	}

	private void getOverviewData() throws MalformedURLException, IOException
	{
		// The root page is read as one string with line breaks dropped, and the uptime is the text
		// between "Server Uptime: " and the next "<".
		BufferedReader reader = connectAndGetData("");
		String line;
		StringBuilder sb = new StringBuilder();
		while ((line = reader.readLine()) != null)
		{
			sb.append(line);
		}
		reader.close();
		String content = sb.toString();
		int pos1 = content.indexOf(SERVER_UPTIME_MSG);
		int pos2 = content.indexOf("<", pos1);
		m_uptime = content.substring(pos1 + SERVER_UPTIME_MSG.length(), pos2);
	}

	private void getTotalConnections() throws MalformedURLException, IOException
	{
		// Each row is a service id and a count; the first line is a header.
		BufferedReader reader = connectAndGetData(CONN_HISTORY);
		String line;
		boolean firstLine = true;
		while ((line = reader.readLine()) != null)
		{
			if (firstLine)
			{
				firstLine = false;
			}
			else
			{
				String[] results = line.split("\t");
				if (results.length == 2)
				{
					// A service id that is not a known kind is counted as TCC, and a later row of
					// the same type overwrites an earlier count.
					String type = TYPE_TCC;
					String serviceId = m_serviceMappings.get(results[0]);
					if (SERVICE_WEBSOCKET.equals(serviceId))
					{
						type = TYPE_WEBSOCKET;
					}
					else
					if (SERVICE_ROUTER.equals(serviceId))
					{
						type = TYPE_TCC;
					}
					else
					if (SERVICE_HTTP.equals(serviceId))
					{
						type = TYPE_HTTP;
					}

					m_servicedConnections.put(type, results[1]);
				}
			}
		}
		reader.close();
	}

	private void getServices() throws MalformedURLException, IOException
	{
		BufferedReader reader = connectAndGetData("service");
		String line;
		boolean firstLine = true;
		while ((line = reader.readLine()) != null)
		{
			if (firstLine)
			{
				firstLine = false;
			}
			else
			{
				String[] results = line.split("\t");
				// Column 0 is the service id and column 1 its service kind; for the router
				// service, column 5 decides SSL or STD, and the last router row seen wins.
				m_serviceMappings.put(results[0], results[1]);
				if (results[1].equals(SERVICE_ROUTER))
				{
					if (results[5].equals(SERVICE_SSL))
					{
						m_securityIn = SSL;
					}
					else
					{
						m_securityIn = STD;
					}
				}
			}
		}
		reader.close();
	}

	private Date parseDate(String date) throws ParseException
	{
		// Parsed with the JVM's default locale, so the accepted -time format follows that locale.
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
		return format.parse(date);
	}

	private void getConnectionData() throws MalformedURLException, IOException
	{
		BufferedReader reader = connectAndGetData(CONNECTION);

		String line;
		boolean firstLine = true;

		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.FULL);
		while ((line = reader.readLine()) != null)
		{
			if (firstLine)
			{
				firstLine = false; // the header
			}
			else
			{
				String[] results = line.split("\t");
				// Rows with fewer than ten columns are skipped, so column 9 always exists below.
				if (results.length < 10)
					continue;
				RunningConnection info = new RunningConnection();
				info.setId(results[0]);
				info.setUptime(results[1]);
				info.setRouteId(results[2]);
				info.setStartTime(Long.parseLong(results[3])); // millis
				info.setClientIp(results[4].split("/")[0]);
				addServerData(info, results[5]);
				info.setTotalBytesOut(Long.parseLong(results[6]));
				info.setTotalBytesIn(Long.parseLong(results[7]));
				info.setLastActivity(Long.parseLong(results[8]));
				if (results.length > 9)
				{
					ArrayList<String> infoArray = new ArrayList<String>();
					// Info entries are separated by "###" inside column 9.
					String[] infoSplit = results[9].split("###");
					for (String str : infoSplit)
						infoArray.add(str);
					info.setInfo(infoArray);
				}

				m_conns.add(info);
				// Rows whose server is localhost are kept as HTTP connections rather than grouped
				// by endpoint.
				if (info.getServerDns().equals(LOCALHOST))
				{
					// this is localhost. Check for balanceid
					ArrayList<String> strs = info.getInfo();
					String str = null;
					if (strs != null)
					{
						for (String s : strs)
						{
							if (s.startsWith(BALANCEID))
							{
								// Each well-formed balanceid entry sets the server DNS, so the
								// last one wins; for example "balanceid=web2" gives web2. Only
								// that last entry is removed from the info list.
								str = s; // this will be last one
								String[] nameValue = str.split("=");
								if (nameValue.length == 2)
								{
									info.setServerDns(nameValue[1]); // ensure that localhost is not used
								}
							}
						}
						// remove holder information
						if (str != null)
						{
							info.getInfo().remove(str);
						}
					}
					m_httpConnections.add(info);
				}
				else
				{
					// Rows are grouped by server DNS name, creating the list on first sight; this
					// grouping feeds the named-server lookup and the summary.
					ArrayList<RunningConnection> servers = m_endpoints.get(info.getServerDns());
					if (servers == null)
					{
						servers = new ArrayList<RunningConnection>();
					}
					servers.add(info);
					m_endpoints.put(info.getServerDns(), servers);
				}
			}
		}
		reader.close();
	}

	private void getRouteData() throws MalformedURLException, IOException
	{
		// get route data
		BufferedReader reader = connectAndGetData(ROUTE);

		String line;
		boolean firstLine = true;
		while ((line = reader.readLine()) != null)
		{
			if (firstLine)
			{
				firstLine = false;
			}
			else
			{
				String[] results = line.split("\t");
				String type = null;
				// Column 0 is the route id and column 2 its service id; a route whose service is
				// unknown is skipped, and a known service of another kind is stored with a null
				// type.
				String serviceId = m_serviceMappings.get(results[2]);

				if (serviceId == null)
					continue;

				if (serviceId.equals(SERVICE_ROUTER))
				{
					type = TYPE_TCC;
				}
				else
				if (serviceId.equals(SERVICE_WEBSOCKET))
				{
					type = TYPE_WEBSOCKET;
				}
				else
				if (serviceId.equals(SERVICE_HTTP))
				{
					type = TYPE_HTTP;
				}

				m_routeMappings.put(results[0], type);
			}
		}
		reader.close();
	}

	private BufferedReader connectAndGetData(String endpoint) throws MalformedURLException, IOException
	{
		StringBuilder sb = new StringBuilder("https://");
		sb.append(m_host).append(":").append(m_port).append("/").append(endpoint);
		URL url = new URL(sb.toString());
		HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
		// Connect and read each time out after 30 seconds, failing with an IOException.
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		conn.setRequestMethod("GET");
		conn.setDoOutput(true);
		// Sends the request and reads the status line before the body stream is opened.
		conn.getResponseMessage();
		InputStreamReader rdr = new InputStreamReader(conn.getInputStream());
		BufferedReader reader = new BufferedReader(rdr);
		return reader;
	}

	private void addServerData(RunningConnection ri, String s)
	{
		String[] sa = s.split("/|:");
		ri.setServerIp(sa[0]);
		ri.setServerDns(sa[1]);
		ri.setServerPort(sa[2]);
	}
}
