/*
 * Builds the running proxy from a configuration root. Each service and client element's class
 * attribute selects a factory. The object the factory makes initializes itself from the element
 * and is registered in the shared id map. Route elements become numbered Routes initialized
 * against that map. start runs the services in document order, then the routes, and
 * reinitializeService swaps one service for one built from another file without touching routes.
 */
package proxy;

import async.channel.AsyncChannelClient;
import async.channel.AsyncChannelClientFactory;
import async.channel.AsyncChannelService;
import async.channel.AsyncChannelServiceFactory;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Holds the services, clients and routes of a configuration.
 */
public class Proxy
{
  private static final Logger log = Logger.getLogger(Proxy.class.getName());

  private final Map<String, AsyncChannelServiceFactory> serviceTypes;
  private final Map<String, AsyncChannelClientFactory> clientTypes;
  /**
   * Insertion order is kept, so services start in document order; keys are the id attribute.
   */
  private final Map<String, AsyncChannelService> services =
    new LinkedHashMap<String, AsyncChannelService>();
  private final List<Route> routes = new ArrayList<Route>();

  public Proxy(Map<String, AsyncChannelServiceFactory> serviceTypes,
               Map<String, AsyncChannelClientFactory> clientTypes)
  {
    this.serviceTypes = serviceTypes;
    this.clientTypes = clientTypes;
  }

  /**
   * Creates the services, then the clients, then the routes, each in document order, and puts
   * the services and clients in the map under their ids.
   */
  public void initialize(Element root, Map<String, Object> idMap)
    throws XMLConfigurationException
  {
    // Services, then clients, are registered in idMap before any route is initialized.
    for (Element e : XMLConfigurationUtils.getChildElementsByTagName(root, "service"))
      services.put(e.getAttribute("id"), createService(e, idMap));

    for (Element e : XMLConfigurationUtils.getChildElementsByTagName(root, "client"))
    {
      AsyncChannelClientFactory factory =
        clientTypes.get(e.getAttribute("class"));
      if (factory == null)
        throw new XMLConfigurationException("Unknown client class: "
                                            + e.getAttribute("class"), e);
      AsyncChannelClient client = factory.createClient();
      client.initialize(e, idMap);
      // Clients go only into idMap; no field keeps them.
      idMap.put(id(e), client);
    }

    for (Element e : XMLConfigurationUtils.getChildElementsByTagName(root, "route"))
    {
      // Routes are numbered from 1 in document order, so the third route element gets 3.
      Route route = new Route(null, routes.size() + 1);
      route.initialize(e, idMap);
      routes.add(route);
    }
  }

  private static String id(Element e) throws XMLConfigurationException
  {
    String id = e.getAttribute("id");
    // DOM returns an empty string for an absent attribute, so missing and empty ids are refused
    // alike.
    if (id.equals(""))
      throw new XMLConfigurationException("id missing", e);
    return id;
  }

  private AsyncChannelService createService(Element e, Map<String, Object> idMap)
    throws XMLConfigurationException
  {
    String id = id(e);
    AsyncChannelServiceFactory factory =
      serviceTypes.get(e.getAttribute("class"));
    if (factory == null)
      throw new XMLConfigurationException("Unknown service class: "
                                          + e.getAttribute("class"), e);
    AsyncChannelService service = factory.createService(null);
    service.initialize(e, idMap);
    idMap.put(id, service);
    return service;
  }

  public void start()
  {
    for (AsyncChannelService service : services.values())
      service.start();
    for (Route route : routes)
    {
      route.start();
      log.log(Level.INFO, "Started {0}", route);
    }
  }

  /**
   * Replaces the running service with this id by one built from the service element in the
   * file, and starts it.
   */
  public synchronized void reinitializeService(String id, String file,
                                               Map<String, Object> idMap)
    throws Exception
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Set before the builder is made, so the parse honours XInclude and namespaces.
    factory.setXIncludeAware(true);
    factory.setNamespaceAware(true);
    Element e = factory.newDocumentBuilder().parse(new File(file)).getDocumentElement();
    // The file may hold the service element as its root or as the single service child of its
    // root; more than one is an error from getUniqueElement.
    if (!e.getTagName().equals("service"))
      e = XMLConfigurationUtils.getUniqueElement(e, "service");
    // A null element is allowed here, since XMLConfigurationException names the tag only when the
    // element is non-null.
    if (e == null || !id.equals(e.getAttribute("id")))
      throw new XMLConfigurationException("No service " + id + " in " + file, e);

    AsyncChannelService old = services.get(id);
    // The new service is built before the old one is cancelled, so a bad element leaves the
    // running service in place.
    AsyncChannelService service = createService(e, idMap);
    // For an id not yet running, this simply adds a service.
    if (old != null)
      old.cancel();
    services.put(id, service);
    service.start();
    log.log(Level.INFO, "Reinitialized service {0} from {1}", new Object[]{id, file});
  }

  public List<Route> getRoutes()
  {
    return routes;
  }

  public Map<String, AsyncChannelService> getServices()
  {
    return services;
  }
}
