/*
 * Decides whether a node's web server is up by reading the addresses stored for its IP and sending
 * a GET to each in turn until one answers 200. initialize must run before checkHealth, which uses
 * the client and timeout it sets.
 */
package com.zoho.mickey.ha.dr.monitoring;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.Records;
import com.zoho.mickey.ha.dr.DRConfig;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Polls a node's web server at the addresses its HttpStartupNotificationListener recorded. The
 * addresses are read at each poll, as they are recorded only once that node has started.
 */
public class HttpHealthMonitor {
    private static final Logger LOG = Logger.getLogger(HttpHealthMonitor.class.getName());
    private HttpClient client;
    private Duration timeout;

    public void initialize(DRConfig config) throws IOException {
        // A poll waits at most one update-counter interval for the answer.
        timeout = Duration.ofSeconds(config.getUpdateCounterInterval());
        // The same duration bounds connecting here and the whole exchange per request below. With
        // the NORMAL policy, redirects are followed except from HTTPS to HTTP, and the final
        // status is the one checked.
        client = HttpClient.newBuilder().connectTimeout(timeout).followRedirects(HttpClient.Redirect.NORMAL).build();
    }

    /**
     * True if the node's web server answers 200 at one of its recorded addresses; false when it
     * does not, or when the node has recorded none.
     */
    public boolean checkHealth(String ipaddr) throws InterruptedException {
        List<String> addresses = getAddresses(ipaddr);
        // This is only logged: the loop below then runs zero times and the method returns false.
        if (addresses.isEmpty()) {
            LOG.log(Level.INFO, "No web server address is recorded for [{0}].", ipaddr);
        }
        for (String address : addresses) {
            try {
                HttpRequest request = HttpRequest.newBuilder(URI.create(address)).timeout(timeout).GET().build();
                // The body is discarded since only the status code matters; any status other than
                // 200, such as 503, moves on to the next address.
                int status = client.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
                LOG.log(Level.FINER, "Http poll of [{0}] answered {1}.", new Object[] { address, status });
                if (status == 200) {
                    return true;
                }
            } catch (IOException | IllegalArgumentException exception) {
                LOG.log(Level.INFO, "Http poll of [{0}] failed: {1}", new Object[] { address, exception.toString() });
            }
        }
        return false;
    }

    private static List<String> getAddresses(String ipaddr) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HADRNodeProperties"));
        selectQuery.addSelectColumn(new Column("HADRNodeProperties", "VALUE"));
        Criteria joinCriteria = new Criteria(new Column("HADRNodeProperties", "NODE_ID"), new Column("HADRNodes", "NODE_ID"), QueryConstants.EQUAL);
        selectQuery.addJoin(new Join(new Table("HADRNodeProperties"), new Table("HADRNodes"), joinCriteria, Join.INNER_JOIN));
        selectQuery.setCriteria(new Criteria(new Column("HADRNodes", "IP"), ipaddr, QueryConstants.EQUAL)
                .and(new Criteria(new Column("HADRNodeProperties", "KEY"), new String[] { "HTTP", "HTTPS" }, QueryConstants.IN)));
        try (Stream<Record> recordStream = Records.query(selectQuery).stream()) {
            return recordStream.map(r -> r.getString("VALUE")).collect(Collectors.toList());
        }
    }
}
