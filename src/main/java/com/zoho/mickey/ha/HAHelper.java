package com.zoho.mickey.ha;

import com.adventnet.persistence.PersistenceInitializer;

public class HAHelper {

    /** True when the persistence configuration value db.ha.enabled is "true". */
    public static boolean isDataBaseHAEnabled() {
        return "true".equals(PersistenceInitializer.getConfigurationValue("db.ha.enabled"));
    }
}
