package com.zoho.mickey.examples;

import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.mfw.modulestartup.ModuleStartStopProcessor;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.AppResources;
import com.sun.net.httpserver.HttpServer;
import com.zoho.framework.utils.FileUtils;
import com.zoho.mickey.ha.dr.DRConfig;
import com.zoho.mickey.ha.dr.DRUtil;
import com.zoho.mickey.ha.dr.DisasterRecovery;

import java.net.InetSocketAddress;
import java.nio.file.Paths;

// Does the server start-up's part for the disaster recovery module processor on the server home
// named by the system property server.home: persistence initialised, the FOS module's part (a
// stand-in, below), the processor's initialize, preStartProcess and postStartProcess (on a DR node
// it returns once the node has taken over), the web server started (a stand-in answering 200) and
// the start-up notification published with its address; at shutdown (Enter, or the end of the
// input) the processor's stopProcess.
public class DisasterRecoveryExample
{
    public static void main(String[] args) throws Exception
    {
        PersistenceInitializer.initialize(Paths.get(AppResources.SERVER_HOME, "conf").toString());
        DRConfig config = DRUtil.getConfig();
        recordFOSPair(config);
        ModuleStartStopProcessor processor = new DisasterRecovery();
        processor.initialize();
        processor.preStartProcess();
        processor.postStartProcess();

        HttpServer web = HttpServer.create(new InetSocketAddress(config.getIpaddr(), 0), 0);
        web.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        web.start();
        Messenger.publish("startupNotification", "http://" + config.getIpaddr() + ":" + web.getAddress().getPort() + "/");
        System.out.println("Server " + config.getIpaddr() + " started; press Enter to shut it down.");
        System.in.read();
        processor.stopProcess();
        web.stop(0);
        System.exit(0);
    }

    // Stand-in for the FOS module, which keeps the heartbeat rows of its serving pair: when
    // conf/fos.conf names this node's peer (peer.ip), both nodes are recorded in FOSNodeDetails.
    private static void recordFOSPair(DRConfig config) throws Exception
    {
        String peer = FileUtils.readPropertyFile(Paths.get(AppResources.SERVER_HOME, "conf", "fos.conf").toFile()).getProperty("peer.ip");
        if (peer == null) {
            return;
        }
        InsertQueryImpl insert = new InsertQueryImpl("FOSNodeDetails", 2, InsertQueryImpl.Condition.ON_DUPLICATE_PK_IGNORE);
        for (String ip : new String[] { config.getIpaddr(), peer }) {
            Row row = new Row("FOSNodeDetails");
            row.set("IP", ip);
            row.set("COUNTER", 0);
            row.set("STATUS", DisasterRecovery.NodeStatus.NODE_ALIVE.getStatus());
            row.set("REPLICATION_STATE", DisasterRecovery.ReplStatus.REPL_NO_OP.getStatus());
            row.set("BUILD_NUMBER", config.getVersionHandler().getCurrentBuildNumber());
            insert.addRow(row);
        }
        DataAccess.add(insert);
    }
}
