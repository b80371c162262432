/*
 * Loads the disaster-recovery settings for this node. initialize() first decides between HA and
 * FOS by scanning a module start/stop processor XML, then reads the matching conf file, an
 * optional repl.conf and an optional ha-dr.conf into a ConfTree. From these it picks this node's
 * IPv4 address, creates the version handler and may subscribe a message listener.
 * initializeNodeDetails() must run after initialize(), because it fills the DC server maps that
 * initialize() creates and matches each row against ipaddr to find nodeID. getOtherDC() and
 * isDC1() read those maps, and the getters expose the rest.
 */
package com.zoho.mickey.ha.dr;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mfw.VersionHandler;
import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.internal.AppResources;
import com.zoho.conf.tree.ConfTree;
import com.zoho.conf.tree.ConfTreeBuilder;
import com.zoho.framework.utils.FileUtils;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.Records;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DRConfig {
	private static final Logger LOG = Logger.getLogger(DRConfig.class.getName());
    private String ipaddr;
    private long nodeID;
    private String mode;
    private int pollFailureRetryCount;
    private int totalPollTime;
    /**
     * Maps node id to IP string for each data center; both maps are created in initialize() and
     * filled from HADRNodes rows or by addServerInDC1/addServerInDC2.
     */
    private Map<Long, String> dc1Servers ;
    private Map<Long, String> dc2Servers ;
    private InetAddress dc1VirtualIP;
    private InetAddress dc2VirtualIP;
    private int dbFailureRetryCount;
    private int dbRetryInterval;
    private int updateCounterInterval;
    private int ratioOfPollIntervaltoUpdateCounter;
    private VersionHandler versionHandler = null;
    private boolean isPreferredMasterEnabled;
    private boolean isReplicationEnabled;
    private boolean ignoreFailureOnTakeover;
    private int scheduleDelay;
    private boolean isHA;
    private File confFile;
    private Properties replProps;
    private boolean isHttpPollEnabled;
    private boolean isPublicIPEnabled;
    private String dcHealthDetectors;
    private String drMessageListener;
    private int takeOverInterval;

    public void initialize() throws Exception {
        dc1Servers = new HashMap<Long, String>();
        dc2Servers = new HashMap<Long, String>();

        // isHA is true only when the processor XML lists a processor named "HA"; in every other
        // case the FOS conf file path is used.
        isHA = hasEntryInModuleStartStopProcessor("HA");
        String server_home = AppResources.SERVER_HOME;
        if (isHA) {
            // A configured ha.conf.file is resolved relative to SERVER_HOME; without it the
            // default is conf/ha.conf.
            confFile = new File((PersistenceInitializer.getConfigurationValue("ha.conf.file") != null) ? server_home + File.separator + PersistenceInitializer.getConfigurationValue("ha.conf.file")
                            : server_home + File.separator + "conf" + File.separator + "ha.conf");
        } else { // fos
            confFile = new File((PersistenceInitializer.getConfigurationValue("fos.conf.file") != null) ? server_home + File.separator + PersistenceInitializer.getConfigurationValue("fos.conf.file")
                            : server_home + File.separator + "conf" + File.separator + "fos.conf");
        }
        // read ha.conf
        Properties haProps = FileUtils.readPropertyFile(confFile);
        // The mode is upper-cased with the English locale so the comparison below does not depend
        // on the platform locale; a missing key gives NEUTRAL.
        this.mode = haProps.getProperty("mode", "NEUTRAL").toUpperCase(Locale.ENGLISH);

        // Any mode except NEUTRAL turns preferred master on, e.g. "dc1" becomes "DC1" and the flag
        // becomes true.
        isPreferredMasterEnabled = (!this.mode.equals("NEUTRAL"));

        File replConfFile = null;
        // Without repl.conf, the replication properties are read from the same conf file as the
        // HA/FOS settings.
        if (haProps.getProperty("repl.conf") == null) {
            replConfFile = confFile;
        } else {
            replConfFile = Paths.get(AppResources.SERVER_HOME, haProps.getProperty("repl.conf")).toFile();
        }

        // conf for replication
        replProps = FileUtils.readPropertyFile(replConfFile);

        // read ha-dr.conf
		File drConfFile = Paths.get(server_home, "conf", "ha-dr.conf").toFile();
		ConfTree confTree;
		// ha-dr.conf is layered onto the conf file only when it exists; all later lookups go
		// through confTree.
		if (drConfFile.exists()) {
			confTree = ConfTreeBuilder.confTree().fromConfFile(confFile.getPath()).fromConfFile(drConfFile.getPath()).build();
		} else {
			confTree = ConfTreeBuilder.confTree().fromConfFile(confFile.getPath()).build();
		}

        isPublicIPEnabled = Boolean.parseBoolean(confTree.get("publicIP.enabled", "false"));
        // With publicIP.ipaddr unset, InetAddress.getByName(null) yields a loopback address, which
        // getIPAddr already skips, so no interface is excluded.
        InetAddress publicIP = InetAddress.getByName(confTree.get("publicIP.ipaddr"));

        // getIPAddr runs before the lookup even when ipaddr is configured, so a failure while
        // enumerating interfaces aborts initialize() either way.
        ipaddr = confTree.get("ipaddr", getIPAddr(publicIP.getHostAddress()));
        // This is reached when ipaddr is not configured and no usable IPv4 address was found on
        // the host.
        if (ipaddr == null) {
            throw new IllegalStateException("IP Address has not been initialized properly");
        }
        isHttpPollEnabled = Boolean.parseBoolean(confTree.get("http.poll.enabled", "true"));

        // These values are parsed with Integer.parseInt, so a non-numeric entry throws
        // NumberFormatException out of initialize().
        dbFailureRetryCount = Integer.parseInt(confTree.get("dbfailure.retrycount", "2"));
        dbRetryInterval = Integer.parseInt(confTree.get("dbfailure.retryinterval", "10"));
        updateCounterInterval = Integer.parseInt(confTree.get("updatecounter.interval", "5"));
        ratioOfPollIntervaltoUpdateCounter = Integer.parseInt(confTree.get("ratioOfPollIntervaltoUpdateCounter", "2"));
        pollFailureRetryCount = Integer.parseInt(confTree.get("updatecounter.failureRetryCount", "3"));
        // With the defaults, 5 * 2 gives a total poll time of 10.
        totalPollTime = updateCounterInterval * ratioOfPollIntervaltoUpdateCounter;

        // This throws when no VersionHandler is configured, so the listener subscription and the
        // replication settings below are never read.
        initializeVersionHandler();
        dcHealthDetectors = confTree.get("dc.detectorlist", "");
        drMessageListener = confTree.get("dr.message.listener");
        if (drMessageListener != null) {
            // The listener class is loaded through the thread's context class loader and must have
            // a public no-argument constructor.
            MessageListener messageListener = (MessageListener) Thread.currentThread().getContextClassLoader().loadClass(drMessageListener).newInstance();
            Messenger.subscribe("DisasterRecoveryTopic", messageListener, true, null);
        }
        isReplicationEnabled = Boolean.parseBoolean(confTree.get("dr.repl.enabled", "true"));
        scheduleDelay = Integer.parseInt(confTree.get("dr.repl.schedule.delay", "2"));
        ignoreFailureOnTakeover = Boolean.parseBoolean(confTree.get("dr.repl.ignore.failure.on.takeover", "true"));
        takeOverInterval = Integer.parseInt(confTree.get("dr.takeover.interval", "30"));

    }

    /**
     * Reads every HADRNodes row and places it by its DC column: DC1 and DC2 rows go into the
     * server maps, and virtual rows set the virtual addresses.
     */
    public void initializeNodeDetails() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HADRNodes"));
        selectQuery.addSelectColumn(new Column("HADRNodes", "*"));
        try (Stream<Record> recordStream = Records.query(selectQuery).stream()) {
            recordStream.forEach(record -> {
                if (record.getString("DC").equals(DataCenterIdentifier.DC1.name())) {
                    dc1Servers.put(record.getLong("NODE_ID"), record.getString("IP"));
                } else if (record.getString("DC").equals(DataCenterIdentifier.DC2.name())) {
                    dc2Servers.put(record.getLong("NODE_ID"), record.getString("IP"));
                } else if (record.getString("DC").equals(DataCenterIdentifier.DC1_VIRTUAL.name())) {
                    try {
                        dc1VirtualIP = InetAddress.getByName(record.getString("IP"));
                    } catch (UnknownHostException e) {
                        // An unresolvable virtual address stops the whole load; rows handled
                        // before it stay in the maps.
                        throw new RuntimeException("Invalid Virtual IP address has been provided.", e);
                    }
                } else if (record.getString("DC").equals(DataCenterIdentifier.DC2_VIRTUAL.name())) {
                    try {
                        dc2VirtualIP = InetAddress.getByName(record.getString("IP"));
                    } catch (UnknownHostException e) {
                        throw new RuntimeException("Invalid Virtual IP address has been provided.", e);
                    }
                }
                // Every row is checked, virtual rows included, so the last row whose IP equals
                // ipaddr sets nodeID; with no match nodeID keeps its default of 0.
                if (record.getString("IP").equals(ipaddr)) {
                    this.nodeID = record.getLong("NODE_ID");
                }
            });
        }
    }

    protected void addServerInDC1(long nodeID, String ipaddr) {
        dc1Servers.put(nodeID, ipaddr);
    }

    protected void addServerInDC2(long nodeID, String ipaddr) {
        dc2Servers.put(nodeID, ipaddr);
    }

    /**
     * Returns a new set of the other center's IPs, judged by nodeID. If nodeID matched no DC1 row,
     * for example because it is still 0, the DC1 set is returned.
     */
    public Set<String> getOtherDC() {
        if (dc1Servers.containsKey(nodeID)) {
            return (new HashSet<>(dc2Servers.values()));
        }
        return (new HashSet<>(dc1Servers.values()));
    }

    /**
     * Decides by IP value, whereas getOtherDC decides by nodeID.
     */
    protected boolean isDC1() {
        if (dc1Servers.containsValue(ipaddr)) {
            return true;
        }
        return false;
    }

    /**
     * The class name comes from the persistence configuration and is instantiated by reflection;
     * any failure propagates out of initialize().
     */
    private void initializeVersionHandler() throws Exception {
        String versionHandlerClass = PersistenceInitializer.getConfigurationValue("VersionHandler");

        if (versionHandlerClass == null) {
            throw new IllegalArgumentException("DCDR will be enabled only if version handler is defined.");
        } else {
            LOG.log(Level.INFO, "Instantiating version handler provided in ha.conf: {0}", versionHandlerClass);
            versionHandler = (VersionHandler) Class.forName(versionHandlerClass).newInstance();
        }
    }

    /**
     * Looks for the XML in conf/HA, then conf/FOS, then conf/Persistence and uses the first that
     * exists. Returns true when any ModuleStartStopProcessor element has a PROCESSOR_NAME equal to
     * entry.
     */
    protected static boolean hasEntryInModuleStartStopProcessor(String entry) throws SAXException, IOException {
        Path module_startstop_processors_xmlPath;
        if (Files.exists(Paths.get(AppResources.SERVER_HOME, "conf", "HA", "module-startstop-processors.xml"))) { // HA
            module_startstop_processors_xmlPath = Paths.get(AppResources.SERVER_HOME, "conf", "HA", "module-startstop-processors.xml");
        } else if (Files.exists(Paths.get(AppResources.SERVER_HOME, "conf", "FOS", "module-startstop-processors.xml"))) { // FOS
            module_startstop_processors_xmlPath = Paths.get(AppResources.SERVER_HOME, "conf", "FOS", "module-startstop-processors.xml");
        } else {
            module_startstop_processors_xmlPath = Paths.get(AppResources.SERVER_HOME, "conf", "Persistence", "module-startstop-processors.xml");
        }
        // When no candidate file exists, the node is treated as neither HA nor FOS.
        if (!module_startstop_processors_xmlPath.toFile().exists()) {
            return false; // not HA or FOS
        }

        DocumentBuilder docBuilder = SecurityUtil.createDocumentBuilder(true, false, null);
        Document doc = docBuilder.parse((module_startstop_processors_xmlPath.toFile()));

        Element root = doc.getDocumentElement();

        NodeList processorList = root.getElementsByTagName("ModuleStartStopProcessor");

        int length = processorList.getLength();

        if (length > 0) {
            for (int i = 0; i < length; i++) {
                Element processorEl = (Element) processorList.item(i);
                if (processorEl.getAttribute("PROCESSOR_NAME").equals(entry)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Walks every interface and keeps the last non-loopback IPv4 address that differs from
     * publicIP, so the enumeration order decides which one wins; returns null when none qualifies.
     */
    private String getIPAddr(String publicIP) {
        String ipaddr = null;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress addr = addresses.nextElement();
                    if (!addr.isLoopbackAddress()
                        && addr instanceof Inet4Address
                        && !addr.getHostAddress().equals(publicIP)) {
                        ipaddr = addr.getHostAddress();
                    }
                }
            }

            return ipaddr;
        } catch (Exception e) {
            LOG.log(Level.SEVERE, e.getMessage());
            throw new RuntimeException("Error in obtaining IP address", e);
        }
    }

    /**
     * Converts the raw dc.detectorlist string, empty by default, through DRUtil.getList.
     */
    protected List<String> dcHealthDetectors() {
        return DRUtil.getList(dcHealthDetectors);
    }

    public String getIpaddr() {
        return ipaddr;
    }

    public long getNodeID() {
        return nodeID;
    }

    public String getMode() {
        return mode;
    }

    public int getPollFailureRetryCount() {
        return pollFailureRetryCount;
    }

    public int getTotalPollTime() {
        return totalPollTime;
    }

    /**
     * Returns the live map, so changes made by a caller affect getOtherDC and isDC1.
     */
    public Map<Long, String> getDc1Servers() {
        return dc1Servers;
    }

    public Map<Long, String> getDc2Servers() {
        return dc2Servers;
    }

    public InetAddress getDc1VirtualIP() {
        return dc1VirtualIP;
    }

    public InetAddress getDc2VirtualIP() {
        return dc2VirtualIP;
    }

    public int getDbFailureRetryCount() {
        return dbFailureRetryCount;
    }

    public int getDbRetryInterval() {
        return dbRetryInterval;
    }

    public int getUpdateCounterInterval() {
        return updateCounterInterval;
    }

    public int getRatioOfPollIntervaltoUpdateCounter() {
        return ratioOfPollIntervaltoUpdateCounter;
    }

    public VersionHandler getVersionHandler() {
        return versionHandler;
    }

    public boolean isPreferredMasterEnabled() {
        return isPreferredMasterEnabled;
    }

    public boolean isReplicationEnabled() {
        return isReplicationEnabled;
    }

    public boolean isIgnoreFailureOnTakeover() {
        return ignoreFailureOnTakeover;
    }

    public int getScheduleDelay() {
        return scheduleDelay;
    }

    public boolean isHA() {
        return isHA;
    }

    public File getConfFile() {
        return confFile;
    }

    public Properties getReplProps() {
        return replProps;
    }

    public boolean isHttpPollEnabled() {
        return isHttpPollEnabled;
    }

    public boolean isPublicIPEnabled() {
        return isPublicIPEnabled;
    }

    public String getDcHealthDetectors() {
        return dcHealthDetectors;
    }

    public String getDrMessageListener() {
        return drMessageListener;
    }

    public int getTakeOverInterval() {
        return takeOverInterval;
    }

    /**
     * The constant names are compared with the DC column of HADRNodes in initializeNodeDetails().
     */
    public enum DataCenterIdentifier {

        DC1,
        DC2,
        DC1_VIRTUAL,
        DC2_VIRTUAL;
    }
}
