/*
 * Starts the proxy from the command line: it parses a user ID and an optional password option,
 * loads the XML configuration, builds a fixed-size thread pool and an AsyncDispatcher, registers
 * the built-in channel service and client factories by name, and hands them to a Proxy that is
 * initialized from the same document and then started. A shared idMap carries the password flag,
 * default password, executor, dispatcher, SSL context and proxy into SSLContextFactory and
 * Proxy.initialize, so each entry is put before the call that needs it. After startup it appends a
 * status line, changes the effective user ID through a native call, starts a thread that reloads
 * logging and reflection configuration when their files change, and runs the dispatcher. Handled
 * startup failures exit with 1 for usage or a missing file, 2 when parsing fails, 3 for
 * configuration errors and 4 for other exceptions.
 */
import async.channel.AsyncChannelClientFactory;
import async.channel.AsyncChannelServiceFactory;
import async.channel.http.AsyncHTTPFilterChannelServiceFactory;
import async.channel.rdp.routingtoken.AsyncRDPRoutingTokenChannelServiceFactory;
import async.channel.reflection.AsyncReflectionChannelServiceFactory;
import async.channel.router.AsyncRouterChannelClientFactory;
import async.channel.router.AsyncRouterChannelServiceFactory;
import async.channel.ssl.AsyncSSLChannelClientFactory;
import async.channel.ssl.AsyncSSLChannelServiceFactory;
import async.channel.ssl.filter.AsyncSSLFilterChannelServiceFactory;
import async.channel.tcp.AsyncTcpChannelClientFactory;
import async.channel.tcp.AsyncTcpChannelServiceFactory;
import async.channel.token.AsyncTokenChannelClientFactory;
import async.channel.websocket.AsyncWebsocketChannelClientFactory;
import async.channel.websocket.AsyncWebsocketChannelServiceFactory;
import async.dispatch.AsyncDispatcher;

import common.SSLContextFactory;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import proxy.Proxy;
import proxy.TokenMapping;

import sun.security.util.Password;

/**
 * Start here.
 * 
 */
class JARP
{

  /** Tags: */
  static final String TAG_THREADS           = "threads";
  /**
   * Optional child of the document element; when present, the whole element is handed to
   * SSLContextFactory.
   */
  static final String TAG_KEYSTORE          = "keystore";
  static final String ATTR_FILE             = "file";
  static final String ATTR_PASSWORD         = "password";

  /**
   * Keys under which the built-in factories are registered; TCP, SSL and ROUTE are keys in both
   * serviceTypes and clientTypes, and each of the others is a key in only one of the two maps.
   */
  static final String CLASS_BUILTIN_SOCKET       = "TCP";
  static final String CLASS_BUILTIN_SSL          = "SSL";
  static final String CLASS_BUILTIN_SSLFILTER    = "SSLFilter";
  static final String CLASS_BUILTIN_HTTPFILTER   = "HTTPFilter";
  static final String CLASS_BUILTIN_ROUTE        = "ROUTE";
  static final String CLASS_BUILTIN_WEBSOCKET    = "WEBSOCKET";
  static final String CLASS_BUILTIN_WEBSOC_CLIENT = "WEBSOCKET-CLIENT";
  static final String CLASS_BUILTIN_TOKEN_CLIENT = "TOKEN-CLIENT";
  static final String CLASS_BUILTIN_RDP_TOKEN    = "RDPToken";
  static final String CLASS_BUILTIN_REFLECTION   = "Reflection";

  /**
   * A threads value that isn't a number keeps 4, and values below 2 are raised to 2, so a
   * configured 1 runs 2 threads.
   */
  static final int DEFAULT_POOL_THREADS = 4;
  static final int MIN_POOL_THREADS = 2;
  /**
   * 64 * 1024 = 65536 tasks can wait in the executor's queue at once.
   */
  static final int MAX_WORK_QUEUE_SIZE = 64 * 1024;



  static final String VERSION ="1.13.101";

  
  // CLA's begin with "--"
  static final String CLIARG_USER = "--user";
  /**
   * Options are compared ignoring case, and the two password options are recognised only as the
   * second of exactly three arguments.
   */
  static final String CLIARG_PROMPT_FOR_PASSWORD = "--promptForPasswords";
  static final String CLIARG_DEFAULT_PASSWORD = "--defaultPassword";
  static final String CLIARG_VERSION = "--version";

  /**
   * Written by the refresher thread. checkForUpdates seeds both timestamps with the start time, so
   * only files modified after startup trigger a reload.
   */
  private static Thread loggingThread;
  private static long lastUpdateTime;
  private static long lastReflectionUpdate;


  /**
   * Checks whether the given Java runtime version is 1.6 or later.
   * @param runtimeVersion the Java runtime version string
   */
  public static boolean isRecommendedJVM(String runtimeVersion)
  {
     // "1.6.0_45-b06" splits into "1", "6", "0", "45" and "b06", so only the first two fields
     // are parsed. A non-numeric field throws NumberFormatException. A first field of 1 with a
     // second of 6 or more returns true, and so does any first field above 1, so "11.0.2" and
     // "17+35" return true.
     String[] versions = runtimeVersion.split("[._+-]");
     
     if (Integer.parseInt(versions[0]) > 1) {
        return true;
     }
     
     if (versions.length < 2) {
        return false;
     }
     
     if (Integer.parseInt(versions[0]) == 1 && Integer.parseInt(versions[1]) >= 6) {
        return true;
     }
     
     return false;
  }


  /**
   * Must run before setUID is called, because the native code behind setUID comes from this
   * library.
   */
  private static void loadNativeLibraries()
  {
     // Load the user ID management library.
     System.loadLibrary("jarpnative");
  }

  /**
   * main treats a return of 0 as success and any other value as failure. This is an instance
   * method, so main creates a JARP object only to call it.
   */
  private native int setUID(int userId);



  public static void main(String[] args)
  {
    Logger log = Logger.getLogger(JARP.class.getName());
    File configFile = null;
    boolean promtForPassword = false;
    boolean promptForDefaultPassword = false;
    int userId = -1;

    String javaVersion = System.getProperty("java.runtime.version");
    if (!isRecommendedJVM(javaVersion)) {
      System.err.println("WARNING: Using " + javaVersion + ". JRE v.1.6 or later recommended.");
    }

    // --version takes effect only as the sole argument; it prints VERSION and exits with 0 before
    // any file is read.
    if (args.length == 1 && args[0].equalsIgnoreCase(CLIARG_VERSION)) {
      System.out.println("jarp v." + VERSION);
      System.exit(0);
    } else if (args.length == 3 && args[1].equalsIgnoreCase(CLIARG_PROMPT_FOR_PASSWORD)) {
      String user = args[0];
      // The text after the first '=' is the numeric user ID, e.g. "--user=1000" gives "1000". An
      // argument without '=' throws here, before the configuration is read.
      user = user.split("=")[1];
      userId = Integer.parseInt(user);
      promtForPassword = true;
      // In every accepted form, the configuration file is the last argument.
      configFile = new File(args[2]);
    } else if (args.length == 3 && args[1].equalsIgnoreCase(CLIARG_DEFAULT_PASSWORD)) {
      String user = args[0];
      user = user.split("=")[1];
      userId = Integer.parseInt(user);
      promptForDefaultPassword = true;
      configFile = new File(args[2]);
    } else if (args.length == 2) {
      String user = args[0];
      user = user.split("=")[1];
      userId = Integer.parseInt(user);
      configFile = new File(args[1]);
    } else {
      StringBuilder usage = new StringBuilder("Usage: jarp ");
      usage.append(CLIARG_USER).append("=userid ");
      usage.append("{[").append(CLIARG_PROMPT_FOR_PASSWORD);
      usage.append("]");
      usage.append(" | [").append(CLIARG_DEFAULT_PASSWORD);
      usage.append("]");
      usage.append("} ");
      usage.append("<XML configuration file>");
      System.out.println(usage.toString());
      System.exit(1);
    }

    // The path must exist and must be a regular file; a directory exits with 1 as well.
    if (!configFile.exists() ||
        !configFile.isFile()) {
      System.err.println("Failed to find " + configFile);
      System.exit(1);
    }

    Document document = null;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // XInclude is enabled, so the configuration may pull in other XML files when it is parsed.
      factory.setXIncludeAware(true);
      factory.setNamespaceAware(true);
      DocumentBuilder builder = factory.newDocumentBuilder();
      document = builder.parse(configFile);
    } catch (Exception e) {
      System.err.println("Failed to load " + configFile + '\n' + e);
      System.exit(2);
    }

    HashMap<String, Object> idMap = new HashMap<String, Object>();
    // Stored as a Boolean for configuration code that receives idMap.
    idMap.put("_pwdpromptflag", promtForPassword);

    // Extract number of threads and keystore, as children elements.
    Element e = document.getDocumentElement();
    String threads = null;
    int numThreads = DEFAULT_POOL_THREADS;
    try {
      // A configuration error here, such as a threads element that isn't unique, exits with 3
      // before any thread pool exists.
      threads = XMLConfigurationUtils.getUniqueElementText(e, TAG_THREADS);
      numThreads = Integer.parseInt(threads);
      if (numThreads < MIN_POOL_THREADS) {
        log.log(Level.CONFIG,
                "Invalid configuration: Using minimum {0} threads.",
                Integer.valueOf(MIN_POOL_THREADS));
        numThreads = MIN_POOL_THREADS;
      }
    } catch (XMLConfigurationException ex) {
      log.log(Level.WARNING, "{0}", ex.toString());
      System.exit(3);
    } catch (NumberFormatException ex) {
      // numThreads still holds DEFAULT_POOL_THREADS here, so a non-numeric value falls back to 4
      // threads.
      log.log(Level.WARNING, "Invalid thread count in configuration: {0}", threads);
    }



    try {

      if (promptForDefaultPassword) {
         // Reads the password from standard input before SSLContextFactory receives idMap, so the
         // keystore setup below can find it under "_defaultpwd".
         idMap.put("_defaultpwd", Password.readPassword(System.in));
      }


      log.log(Level.INFO, "Using {0} threads", Integer.valueOf(numThreads));

      BlockingQueue<Runnable> workQueue =
              new ArrayBlockingQueue<Runnable>(MAX_WORK_QUEUE_SIZE);

      // The core and maximum sizes are equal, so the pool stays at numThreads. With the default
      // rejection policy, a submission made while 65536 tasks are waiting throws
      // RejectedExecutionException.
      ThreadPoolExecutor executor = new ThreadPoolExecutor(numThreads,
                                                           numThreads,
                                                           0, TimeUnit.MILLISECONDS,
                                                           workQueue);
      
      // Store a reference to the thread pool executor.
      idMap.put("_executor", executor);

      // This dispatcher will manage our op's.
      log.fine("Creating dispatcher");
      AsyncDispatcher dispatcher = new AsyncDispatcher(executor);
      // The dispatcher is initialized before the TCP factories and the proxy receive it.
      dispatcher.init();

      // Store a reference to the dispatcher.
      idMap.put("_dispatcher", dispatcher);

      // If specified, register the SSL context factory.
      Element keystoreE = XMLConfigurationUtils.getUniqueElement(e, TAG_KEYSTORE);
      // Without a keystore element, no "_sslcontext" entry is added.
      if (keystoreE != null) {
        SSLContextFactory fac = new SSLContextFactory(keystoreE, idMap);
        // Built with the GLOBAL context level and put in idMap before proxy.initialize, which
        // receives the same map.
        idMap.put("_sslcontext", fac.initializeSSLContext(SSLContextFactory.ContextLevel.GLOBAL));
      }

      log.fine("Initializing service types");

      // These map the string name to the Java class that will provide the implementation.
      Map<String, AsyncChannelServiceFactory> serviceTypes =
        new HashMap<String, AsyncChannelServiceFactory>();
      // The TCP factories share the dispatcher, and the SSL client factory gets the executor; each
      // of the other factories is built without arguments.
      serviceTypes.put(CLASS_BUILTIN_SOCKET, new AsyncTcpChannelServiceFactory(dispatcher));
      serviceTypes.put(CLASS_BUILTIN_SSLFILTER, new AsyncSSLFilterChannelServiceFactory());
      serviceTypes.put(CLASS_BUILTIN_SSL, new AsyncSSLChannelServiceFactory());
      serviceTypes.put(CLASS_BUILTIN_HTTPFILTER, new AsyncHTTPFilterChannelServiceFactory());
      serviceTypes.put(CLASS_BUILTIN_ROUTE, new AsyncRouterChannelServiceFactory());
      serviceTypes.put(CLASS_BUILTIN_WEBSOCKET, new AsyncWebsocketChannelServiceFactory());
      serviceTypes.put(CLASS_BUILTIN_RDP_TOKEN, new AsyncRDPRoutingTokenChannelServiceFactory());
      serviceTypes.put(CLASS_BUILTIN_REFLECTION, new AsyncReflectionChannelServiceFactory());

      log.fine("Initializing client types");

      // The clients we want to support by default.
      Map<String, AsyncChannelClientFactory> clientTypes =
        new HashMap<String, AsyncChannelClientFactory>();
      clientTypes.put(CLASS_BUILTIN_SOCKET, new AsyncTcpChannelClientFactory(dispatcher));
      clientTypes.put(CLASS_BUILTIN_SSL, new AsyncSSLChannelClientFactory(executor));
      clientTypes.put(CLASS_BUILTIN_ROUTE, new AsyncRouterChannelClientFactory());
      clientTypes.put(CLASS_BUILTIN_WEBSOC_CLIENT, new AsyncWebsocketChannelClientFactory());
      clientTypes.put(CLASS_BUILTIN_TOKEN_CLIENT, new AsyncTokenChannelClientFactory());
      
      log.fine("Creating proxy");

      Proxy proxy = new Proxy(serviceTypes, clientTypes);

      // The proxy is put in idMap before initialize, so code reached from initialize can look it
      // up; start is called only after initialize has returned.
      idMap.put("_proxy", proxy);
      proxy.initialize(document.getDocumentElement(), idMap);
      proxy.start();

      // Create the TokenMapping singleton.
      TokenMapping.getInstance();


      log.info("Running...");

      // Only write the status file if its location is configured.
      writeStatusFile("Running");

      // Change the effective user ID of this vm.
      loadNativeLibraries();

      JARP jarp = new JARP();
      // This runs after the proxy has started and the status file is written, so everything opened
      // before this point was opened under the starting user. A nonzero result lands in the
      // generic catch and exits with 4.
      int did = jarp.setUID(userId);
      if (did != 0) {
         throw new Exception("Failed to change the effective user ID of the proxy to " + userId);
      } else {
         log.log(Level.INFO, "Changed the effective user ID of the proxy to {0}", Integer.toString(userId));
      }
      
      // Check for updated logger and reflection configuration every 30 seconds.
      checkForUpdates(log, proxy, idMap, configFile);
      
      // Runs the dispatcher on the main thread; the refresher thread has already been started.
      dispatcher.run();
      
      
    } catch (XMLConfigurationException ex) {
      log.log(Level.SEVERE, "{0}", ex.toString());
      System.exit(3);
    } catch (Exception ex) {
      log.log(Level.SEVERE, "{0}", ex.toString());
      // Other failures also print the stack trace before exiting with 4.
      ex.printStackTrace();
      System.exit(4);
    }
  }
  
  
  /**
   * Only writes when the system property names a file. The file is opened in append mode, so each
   * start adds one more line instead of replacing the file.
   */
  private static void writeStatusFile(String status) throws IOException
  {
    String statusFileName = System.getProperty("com.sun.jarp.statusfile");
    if (statusFileName != null) {
      PrintWriter pw = new PrintWriter(new FileWriter(statusFileName, true));
      pw.println(status);
      pw.flush();
      pw.close();
    }
  }


  /**
   * Both timestamps start at the current time. A file changed before this call is therefore not
   * reloaded until it is modified again.
   */
  private static void checkForUpdates(final Logger log, final Proxy proxy, final HashMap<String, Object> idMap, final File configFile)
  {
    lastUpdateTime = System.currentTimeMillis();
    lastReflectionUpdate = System.currentTimeMillis();
    
    // The thread loops forever; each failure is logged and the loop continues.
    loggingThread = new Thread("Configuration refresher")
    {
      @Override
      public void run()
      {
        while (true) {
          try {
            // The first check happens 30 seconds after startup. An InterruptedException is caught
            // by the outer catch and the loop goes on.
            sleep(30000);

            /**
             * Refresh the logging configuration.
             */
            try {
              // Uses the same system property that LogManager reads at startup, with a fixed path
              // as the fallback when the property is unset.
              String filename = System.getProperty("java.util.logging.config.file");
              if (filename == null) {
                filename = "/opt/SUNWsgdg/proxy/etc/logging.properties";
              }
              File f = new File(filename);
              // File.lastModified returns 0 for a missing file, which is never newer than the
              // start time, so a missing file causes no reload.
              long lastModified = f.lastModified();
              
              if (lastModified > JARP.lastUpdateTime) {
                // The stored time is updated before reading, so a file that fails to load is not
                // retried until it changes again.
                JARP.lastUpdateTime = lastModified;
                log.log(Level.INFO, "Detected change to logging file {0}", filename);
                // Read from the watched file, which is the fallback when the property is unset
                try (FileInputStream in = new FileInputStream(f)) {
                  // LogManager.readConfiguration resets the logging configuration and then applies
                  // the file's properties.
                  LogManager.getLogManager().readConfiguration(in);
                }
              } 
            } catch (Exception e) {
              log.log(Level.WARNING, "Failed to refresh logging {0}", e.toString());
            }
           
            /**
             * Refresh the ReflectionChannelServices, if the file is newer.
             */
            try {
               // The absolute path has a parent directory even when the configuration was given
               // as a bare file name.
               File proxyDir = configFile.getAbsoluteFile().getParentFile();
               
               String reflectionSslFilename = getReflectionFilename(proxyDir, "reflection-ssl.xml");
               String reflectionFilename    = getReflectionFilename(proxyDir, "reflection-auth.xml");
               
               // Only the time of reflection-ssl.xml is tracked; a change to it reinitializes both
               // named services, with reflection-auth.xml as the second one's file.
               if (reflectionFileChanged(reflectionSslFilename)) {
                  proxy.reinitializeService("reflection-ssl-service", reflectionSslFilename, idMap);
                  proxy.reinitializeService("reflection-service", reflectionFilename, idMap);
               }
            } catch (Exception e) {
               log.log(Level.WARNING, "Failed to refresh reflection status {0}", e.toString());
            }
            
          } catch (Exception e) {
            log.log(Level.WARNING, "Failed to refresh configuration {0}", e.toString());
          }
        }
      }
    };
    
    loggingThread.start();
  }
  
  /**
   * Returns true once for each newer modification time by storing that time. For example, a file
   * stamped 1000 after a stored 900 gives true, and the next check gives false.
   */
  private static boolean reflectionFileChanged(String filename)
  {
     File reflectionFile = new File(filename);
     
     long fileUpdateTime = reflectionFile.lastModified();
     if (fileUpdateTime > lastReflectionUpdate) {
        lastReflectionUpdate = fileUpdateTime;
        return true;
     } else {
        return false;
     }
  }
  
  /**
   * Joins with a "/" separator, e.g. directory "/x/conf" and "reflection-ssl.xml" give
   * "/x/conf/reflection-ssl.xml".
   */
  private static String getReflectionFilename(File configDir, String filenameBase)
  {
     StringBuilder pathBuilder = new StringBuilder(configDir.getAbsolutePath());
     pathBuilder.append("/").append(filenameBase);
     return pathBuilder.toString();
  }
}
