package com.zoho.mickey.ha.dr;

import static com.zoho.mickey.ha.dr.DRTestNode.addFOSNode;
import static com.zoho.mickey.ha.dr.DRTestNode.nodeID;
import static com.zoho.mickey.ha.dr.DRTestNode.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.mfw.message.Messenger;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A DC node (127.0.0.1) of the FOS pair 127.0.0.1 and 127.0.0.2. */
class DisasterRecoveryDCTest {
    private static Path home;

    @BeforeAll
    static void node() throws Exception {
        home = DRTestNode.create("dc-node", "127.0.0.1", "publicIP.enabled=true\npublicIP.ipaddr=127.0.0.9\n");
    }

    @AfterAll
    static void clean() throws Exception {
        DRTestNode.clean();
    }

    @Test
    void registersInDC1WithItsPublicIPAndRecordsItsWebServer() throws Exception {
        addFOSNode("127.0.0.1", 1);
        DisasterRecovery processor = new DisasterRecovery();
        processor.initialize();
        processor.preStartProcess();
        // With one FOSNodeDetails row the start is refused; after a second row is added it goes
        // ahead.
        IllegalStateException refused = assertThrows(IllegalStateException.class, processor::postStartProcess);
        assertEquals("There are no two entries in FOSNodeDetails. HA/FOS must be enabled.", refused.getMessage());

        addFOSNode("127.0.0.2", 1);
        processor.postStartProcess();
        // The node registers its own IP under DC1 and its public IP under DC1_VIRTUAL, in that
        // order of NODE_ID.
        assertEquals(List.of(List.of("127.0.0.1", "DC1"), List.of("127.0.0.9", "DC1_VIRTUAL")),
                rows("SELECT \"IP\", \"DC\" FROM \"HADRNodes\" ORDER BY \"NODE_ID\""));
        // The start-up announces the web server once it is up.
        Messenger.publish("startupNotification", "http://127.0.0.1:8080/");
        // The announced URL is stored as the node's HTTP property, while no node details row is
        // written.
        assertEquals(List.of(List.of(nodeID("127.0.0.1"), "HTTP", "http://127.0.0.1:8080/")), rows("SELECT * FROM \"HADRNodeProperties\""));
        assertEquals(List.of(), rows("SELECT * FROM \"HADRNodeDetails\""));
    }

    @Test
    void preStartProcessRefusesWithoutHAorFOSAndOffWindows() throws Exception {
        DisasterRecovery processor = new DisasterRecovery();
        processor.initialize();
        String os = System.getProperty("os.name");
        // The node was set up with an os.name containing "Windows", so this plain "Linux" gets the
        // unsupported error. The old value is restored afterwards.
        System.setProperty("os.name", "Linux");
        try {
            assertEquals("Linux is not supported yet.", assertThrows(UnsupportedOperationException.class, processor::preStartProcess).getMessage());
        } finally {
            System.setProperty("os.name", os);
        }
        Path processors = home.resolve("conf/FOS/module-startstop-processors.xml");
        String xml = Files.readString(processors);
        // Renaming the FOS processor in the list makes preStartProcess see FOS as off; the file is
        // written back afterwards.
        Files.writeString(processors, xml.replace("\"FOS\"", "\"Other\""));
        try {
            assertEquals("HA or FOS not enabled.", assertThrows(IllegalStateException.class, processor::preStartProcess).getMessage());
        } finally {
            Files.writeString(processors, xml);
        }
    }
}
