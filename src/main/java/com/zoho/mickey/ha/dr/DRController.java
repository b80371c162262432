/*
 * Turns a DR node's IP into a NodeDetails: HADRNodeProperties rows are joined to HADRNodes on
 * NODE_ID, limited to that IP and the NodeAttributes keys, and folded into a KEY-to-VALUE map. The
 * resulting object is cached in DRUtil before it is returned.
 */
package com.zoho.mickey.ha.dr;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.Records;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Reads the details of the DR nodes.
 */
public class DRController {

    /**
     * Reads the node's details from its HADRNodeProperties rows and keeps them in DRUtil's cache.
     * Throws when the node has no INSTALLATION_DIR row.
     */
    public static NodeDetails getNodeDetails(String ipaddr) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HADRNodeProperties"));
        selectQuery.addSelectColumn(new Column("HADRNodeProperties", "KEY"));
        selectQuery.addSelectColumn(new Column("HADRNodeProperties", "VALUE"));
        // The inner join keeps only property rows whose NODE_ID belongs to an HADRNodes row, which
        // lets the criteria filter by the node's IP.
        Criteria joinCriteria = new Criteria(new Column("HADRNodeProperties", "NODE_ID"), new Column("HADRNodes", "NODE_ID"), QueryConstants.EQUAL);
        selectQuery.addJoin(new Join(new Table("HADRNodeProperties"), new Table("HADRNodes"), joinCriteria, Join.INNER_JOIN));
        // Only the five attribute names are requested, so other keys in the same table, such as
        // the HTTP and HTTPS addresses, are left out.
        Object[] keys = Stream.of(NodeAttributes.values()).map(NodeAttributes::name).toArray();
        selectQuery.setCriteria(new Criteria(new Column("HADRNodes", "IP"), ipaddr, QueryConstants.EQUAL)
                .and(new Criteria(new Column("HADRNodeProperties", "KEY"), keys, QueryConstants.IN)));
        Map<String, String> props = new HashMap<>();
        try (Stream<Record> recordStream = Records.query(selectQuery).stream()) {
            // Should one KEY appear in more than one row, the later row read overwrites the
            // earlier one in the map.
            recordStream.forEach(r -> props.put(r.getString("KEY"), r.getString("VALUE")));
        }
        String installationDir = props.get(NodeAttributes.INSTALLATION_DIR.name());
        if (installationDir == null) {
            throw new IllegalStateException("No installation directory is configured for the node [" + ipaddr + "].");
        }
        // A missing USE_CREDENTIALS row parses as false, while an absent share name, username or
        // password stays null.
        NodeDetails nodeDetails = new NodeDetails(installationDir, Boolean.parseBoolean(props.get(NodeAttributes.USE_CREDENTIALS.name())),
                props.get(NodeAttributes.SHARE_NAME.name()), props.get(NodeAttributes.USERNAME.name()), props.get(NodeAttributes.PASSWORD.name()));
        DRUtil.addNodeDetails(ipaddr, nodeDetails);
        return nodeDetails;
    }
}
