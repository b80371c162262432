/*
 * Decides whether HA-DR is enabled and, only if it is, drives the DR migration steps. Each public
 * entry point first calls hasEntryInModuleStartStopProcessor("HADR"), which parses the first
 * module-startstop-processors.xml found and looks for a processor with that name. If the processor
 * is present, migrationForDRServers and migrationRevertForDRServers write or remove per-node
 * migration rows through DRMigrationUtil, and validateDR hands over to DRValidator. If it is
 * absent, each entry point does nothing, and validateDR returns true.
 */
package com.zoho.mickey.ha.migration;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.persistence.internal.AppResources;
import com.zoho.framework.utils.FileUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DRMigration {

    private static final Logger LOGGER = Logger.getLogger(DRMigration.class.getName());

    /**
     * Checks if the specified entry exist in module-startstop-processors
     */
    protected static boolean hasEntryInModuleStartStopProcessor(String entry)
    {
        try {
            Path modulePath;
            // The file is looked up under conf/HA first, then conf/FOS, then conf/Persistence, and
            // the first one that exists wins, so an HA copy hides any FOS or Persistence copy.
            if (Files.exists(Paths.get(AppResources.SERVER_HOME, "conf", "HA", "module-startstop-processors.xml"))) {
                modulePath = Paths.get(AppResources.SERVER_HOME, "conf", "HA", "module-startstop-processors.xml");
            } else if (Files.exists(Paths.get(AppResources.SERVER_HOME, "conf", "FOS", "module-startstop-processors.xml"))){
                modulePath = Paths.get(AppResources.SERVER_HOME, "conf", "FOS", "module-startstop-processors.xml");
            } else {
                modulePath = Paths.get(AppResources.SERVER_HOME, "conf", "Persistence", "module-startstop-processors.xml");
            }

            // Only the Persistence fallback can reach here without having been checked, so a
            // missing file in all three folders counts as "not enabled" rather than an error.
            if (!modulePath.toFile().exists()) {
                return false;
            }

            DocumentBuilder docBuilder = SecurityUtil.createDocumentBuilder(true, false, null);
            Document doc = docBuilder.parse(modulePath.toFile());
            Element root = doc.getDocumentElement();
            // getElementsByTagName matches ModuleStartStopProcessor elements at any depth under
            // the root, not only its direct children.
            NodeList processorList = root.getElementsByTagName("ModuleStartStopProcessor");

            int length = processorList.getLength();

            if (length > 0) {
                for (int i = 0; i < length; i++) {
                    Element processorEl = (Element) processorList.item(i);

                    // The comparison is exact and case-sensitive, and an element without
                    // PROCESSOR_NAME yields an empty string, which never matches a non-empty
                    // entry.
                    if (processorEl.getAttribute("PROCESSOR_NAME").equals(entry)) {
                        return true;
                    }
                }
            } else {
                return false;
            }
        } catch (Exception exception) {
            // Any parse or I/O failure becomes a RuntimeException, so callers cannot tell a broken
            // file apart from a disabled feature without catching it.
            LOGGER.log(Level.SEVERE, "Exception occurred while checking if HA or FOS enabled.");
            throw new RuntimeException("Exception occurred while checking if HA or FOS enabled.");
        }
        return false;
    }

    /**
     * Add entry in DB to push the uploaded mirror patches to other DR servers
     */
    public static void migrationForDRServers(Properties properties)
    {
        // When HA-DR is off, the properties are ignored and no database rows are written.
        if (!hasEntryInModuleStartStopProcessor("HADR")) {
            LOGGER.log(Level.INFO, "HA-DR is not enabled, hence skipping migration to DR servers.");
            return;
        }
        DRMigrationUtil.addMigrationEntryForDRServers(properties);
    }

    /**
     * Reverts the migration entries for other DR servers: deletes them if present,
     * otherwise re-adds them from the patch's pushChanges.txt
     */
    public static void migrationRevertForDRServers()
    {
        if (!hasEntryInModuleStartStopProcessor("HADR")) {
            LOGGER.log(Level.INFO, "HA-DR is not enabled, hence skipping migration revert for DR servers.");
            return;
        }

        // The revert toggles the rows: if any migration row exists for any node, every one is
        // deleted; if none exists, the rows are rebuilt.
        if (DRMigrationUtil.isMigrationPropertiesExists()) {
            DRMigrationUtil.deleteDRMigrationEntries();
        }
        else {
            try {
                // The rebuild reads pushChanges.txt from Patch/<current patch version> under the
                // server directory, and its exclusion keys feed the same add path used by
                // migrationForDRServers.
                Path patchFolder = Paths.get(UpdateManagerUtil.getServerDir(), "Patch", UpdateManagerUtil.getPatchVersion());
                Path mirrorTouchFilePath = Paths.get(patchFolder.toString(), "pushChanges.txt");

                Properties mirrorProps = FileUtils.readPropertyFile(mirrorTouchFilePath.toFile());
                DRMigrationUtil.addMigrationEntryForDRServers(mirrorProps);
            } catch (Exception exception) {
                // A missing or unreadable pushChanges.txt, or a failed add, surfaces here as a
                // RuntimeException.
                throw new RuntimeException("Exception occurred during migration revert for DR servers.");
            }
        }
    }

    /**
     * Validates the HA-DR setup if HA-DR is enabled, otherwise returns true
     */
    public static boolean validateDR()
    {
        if (hasEntryInModuleStartStopProcessor("HADR"))
        {
            DRValidator drValidator = new DRValidator();
            return drValidator.validateDR();
        }
        // Setups without HA-DR always pass this validation.
        return true;
    }
}
