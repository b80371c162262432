package com.zoho.mickey.ha.migration;

import com.adventnet.persistence.UpdateManagerUtil;
import com.zoho.mickey.ha.HAHelper;
import com.zoho.mickey.ha.dr.DRUtil;
import com.zoho.mickey.ha.dr.migration.DRServerMigration;
import com.zoho.toolkit.filesync.configurations.FileSyncConfig;
import com.zoho.toolkit.filesync.configurations.SyncEntities;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Helpers of the HA patch processors.
 */
class HAMigrationUtil {

    /** The files of the patch being applied, as "/"-separated paths relative to its folder. */
    private static Set<String> ppmFiles = new HashSet<>();

    protected static boolean isHAEnabled() {
        return DRMigration.hasEntryInModuleStartStopProcessor("HA");
    }

    protected static boolean isDataBaseHAEnabled() {
        return HAHelper.isDataBaseHAEnabled();
    }

    /** Lists the files the patch brings: those under Patch/<patchversion> in the server home. */
    protected static void loadPPMFileList(Properties props) throws IOException {
        Path patchFolder = Paths.get(UpdateManagerUtil.getServerDir(), "Patch", props.getProperty("patchversion"));
        try (Stream<Path> files = Files.walk(patchFolder)) {
            ppmFiles = files.filter(Files::isRegularFile).map(f -> patchFolder.relativize(f).toString().replace('\\', '/')).collect(Collectors.toSet());
        }
    }

    protected static boolean isExistInPPM(String file) {
        return ppmFiles.contains(file);
    }

    protected static void pushChanges(FileSyncConfig fileSyncConfig, String remoteInstallationDir, SyncEntities syncEntities) throws Exception {
        DRServerMigration.internalPush(fileSyncConfig, remoteInstallationDir, syncEntities);
    }

    /** Escapes the password for the single-quoted PowerShell string the Windows copy passes it in. */
    protected static String sanitizeCredential(String credential) {
        return credential == null ? null : credential.replace("'", "''");
    }

    /** A user, machine or share name: letters, digits and . _ - $ \ only. */
    protected static boolean validateCredential(String credential) {
        return credential != null && credential.matches("[\\w.$\\\\-]+");
    }

    protected static String categorizeFiles(String toExcludeFiles, List<String> filesWithPattern) {
        return DRServerMigration.categorizeFiles(toExcludeFiles, filesWithPattern);
    }

    protected static List<String> getList(String prefix, String prop, String suffix) {
        return DRServerMigration.getList(prefix, prop, suffix);
    }

    protected static String getShareName(String remoteInstallationDir) {
        return DRUtil.getShareName(remoteInstallationDir);
    }
}
