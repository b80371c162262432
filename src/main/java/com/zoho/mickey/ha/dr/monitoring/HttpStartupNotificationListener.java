package com.zoho.mickey.ha.dr.monitoring;

import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.mfw.message.MessageListener;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.zoho.mickey.ha.dr.DRUtil;

import java.net.URI;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Listens to the start-up notification, whose message is the address of this node's web server
 * (e.g. http://127.0.0.1:8080/), and records it in HADRNodeProperties under the key HTTP or HTTPS
 * (the scheme), where the HttpHealthMonitor of another node finds it.
 */
public class HttpStartupNotificationListener implements MessageListener {
    private static final Logger LOG = Logger.getLogger(HttpStartupNotificationListener.class.getName());

    @Override
    public void onMessage(Object message) {
        try {
            URI uri = URI.create(String.valueOf(message));
            if (uri.getScheme() == null || uri.getHost() == null) {
                LOG.log(Level.WARNING, "Start-up notification [{0}] holds no web server address.", message);
                return;
            }
            // A restart on another port replaces the address recorded before.
            InsertQueryImpl insertQuery = new InsertQueryImpl("HADRNodeProperties", 1, InsertQueryImpl.Condition.ON_DUPLICATE_PK_UPDATE);
            Row row = new Row("HADRNodeProperties");
            row.set("NODE_ID", DRUtil.getNodeID(DRUtil.getConfig().getIpaddr()));
            row.set("KEY", uri.getScheme().toUpperCase(Locale.ENGLISH));
            row.set("VALUE", uri.toString());
            insertQuery.addRow(row);
            DataAccess.add(insertQuery);
            LOG.log(Level.INFO, "Web server address [{0}] recorded for health polls.", uri);
        } catch (Exception exception) {
            LOG.log(Level.SEVERE, "Exception occurred while recording the web server address.", exception);
        }
    }
}
