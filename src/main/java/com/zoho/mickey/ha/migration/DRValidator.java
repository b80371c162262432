package com.zoho.mickey.ha.migration;

import com.zoho.mickey.ha.dr.DRUtil;
import com.zoho.mickey.ha.dr.DisasterRecovery;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Decides whether an upgrade may proceed on an HA-DR setup.
 */
public class DRValidator {

    private static final Logger LOGGER = Logger.getLogger(DRValidator.class.getName());

    /**
     * Validate the HA-DR setup for upgrade. This method returns true only if the current server is in DC mode and other DC servers are not alive.
     *
     * @return true if HA-DR valid setup else false
     */
    protected boolean validateDR()
    {
        try {
            DisasterRecovery disasterRecovery = new DisasterRecovery();
            // The config is initialized before getConfig() is read below.
            disasterRecovery.initialize();
            // The DC servers checked below are those of HADRNodes.
            disasterRecovery.getConfig().initializeNodeDetails();

            // If Disaster recovery is enabled, upgrades are allowed if the particular machine is in DC mode and other dc machines are dead.
            if (DRUtil.isDRServer()) {
                LOGGER.log(Level.SEVERE, "Current server is a DR server. Upgrades can be done only in a DC server.");
                HAValidator.displayError("Current server is a DR server. Upgrades can be done only in a DC server.");
                return false;
            }
            else {
                Set<String> otherIPs = disasterRecovery.getConfig().getOtherDC();
                // Every other DC node must have a failed heartbeat. The first live one rejects the
                // upgrade. An empty set passes.
                for (String ip : otherIPs) {

                    if (!DRUtil.isHeartBeatFailed(false, ip, true)) {
                        LOGGER.log(Level.SEVERE, "One of the other DC server is alive. Upgrades can be done when all four servers are down.");
                        HAValidator.displayError("One of the other DC server is alive. Upgrades can be done when all four servers are down.");
                        return false;
                    }
                }
                return true;
            }
        } catch (Exception exception) {
            // Failures are wrapped without displaying an error, unlike the two rejection paths.
            throw new RuntimeException("Exception occurred while validating DR setup.", exception);
        }
    }
}
