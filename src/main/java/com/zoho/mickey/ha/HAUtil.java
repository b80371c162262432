package com.zoho.mickey.ha;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.internal.AppResources;
import com.zoho.framework.utils.FileUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class HAUtil {

    /**
     * The HA settings, read anew from the HA conf file: the persistence configuration value
     * ha.conf.file, relative to the server home, or conf/ha.conf. Needs no HAImpl.
     */
    public static HAConfig getHAConfig() throws IOException {
        String haConfFile = PersistenceInitializer.getConfigurationValue("ha.conf.file");
        Path haConfPath = haConfFile != null ? Paths.get(AppResources.SERVER_HOME, haConfFile) : Paths.get(AppResources.SERVER_HOME, "conf", "ha.conf");
        return new HAConfig(FileUtils.readPropertyFile(haConfPath.toFile()));
    }
}
