/*
 * Checks that a high-availability setup may be upgraded from this node. It loads the node rows
 * returned by DBUtil.getMaxBuildNumberDO and requires this node's IP to be among them. Any other
 * live node from HAImpl must then be judged down by every master health detector before the
 * disaster-recovery check in DRMigration.validateDR decides the result. Each failure goes through
 * displayError, and unexpected exceptions are rethrown wrapped in a RuntimeException.
 */
package com.zoho.mickey.ha.migration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.Common;
import com.adventnet.tools.update.installer.ConsoleOut;
import com.adventnet.tools.update.installer.UpdateManager;
import com.zoho.mickey.ha.DBUtil;
import com.zoho.mickey.ha.HAImpl;
import com.zoho.mickey.ha.slave.CoreMasterHealthDetector;
import com.zoho.mickey.ha.slave.MasterHealthDetector;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class HAValidator {

	private static final Logger LOGGER = Logger.getLogger(HAValidator.class.getName());

	public boolean validateHA() {
		try {
			HAImpl haImpl = new HAImpl();
			// Both initialisation steps must run first, since the HA config and the detector list
			// are read below.
			haImpl.initialize();
			haImpl.initializeMasterHealthDetectors();
			DataObject dataObj = DBUtil.getMaxBuildNumberDO();
			if (dataObj.isEmpty()) {
				LOGGER.severe("HA node details are missing.");
				displayError("Problem while validating High Availability Setup.");
				return false;
			}
			// The first row's build number is read through toString, so any numeric column type
			// parses the same way.
			Long latestBuildNumber = Long.parseLong(dataObj.getFirstValue("FOSNodeDetails", "BUILD_NUMBER").toString());
			LOGGER.log(Level.INFO, "Latest build number in DB {0}.", new Object[] { latestBuildNumber });
			Criteria cr = new Criteria(new Column("FOSNodeDetails", "IP"), haImpl.getHAConfig().ipaddr(), QueryConstants.EQUAL);
			// No row matching the local IP means another node holds the highest build, so the
			// upgrade is refused here.
			if (dataObj.getRow("FOSNodeDetails", cr) == null) {
				String ip = (String) dataObj.getFirstValue("FOSNodeDetails", "IP");
				LOGGER.severe("Other node :[" + ip + "] in the system has higher build number :[" + latestBuildNumber + "]. Upgrade can be done only in the node with latest build.");
				displayError("Problem while validating High Availability Setup.");
				return false;
			}
			String peerIP = haImpl.getOtherAliveNode();
			if (peerIP != null) {
				List<MasterHealthDetector> detectorList = haImpl.getMasterHealthDetectors();
				// The first detector is cast and checked with checkMasterStatus; the loop below
				// covers the rest from index 1 with isMasterDown.
				CoreMasterHealthDetector detector = (CoreMasterHealthDetector) detectorList.get(0);
				if (!detector.checkMasterStatus(peerIP, true)) {
					displayError("Other node : [" + peerIP + "] is alive. Upgrade can be done only if both nodes are down.");
					return false;
				}
				for (int index = 1; index < detectorList.size(); index++) {
					if (!detectorList.get(index).isMasterDown(peerIP)) {
						LOGGER.log(Level.INFO, "Master Health Detector: [ {0} ] isMasterDown:[ false ]", detectorList.get(index).getName());
						displayError("Other node : [" + peerIP + "] is alive. Upgrade can be done only if both nodes are down.");
						return false;
					}
				}
			} else {
				LOGGER.info("No other live node present in the system.");
			}
			// Reached only when no peer is alive or every detector reports the peer down.
			return DRMigration.validateDR();
		} catch (Exception exception) {
			throw new RuntimeException("Exception occurred during HA validation.", exception);
		}
	}

	protected static void displayError(String message) {
		LOGGER.severe(message);
		if (UpdateManager.isGUI()) {
			try {
				JOptionPane.showMessageDialog(Common.getValidatingDialogBox(), message, "Error", JOptionPane.ERROR_MESSAGE);
			} catch (NoSuchMethodError nsme) {
				// Falls back to the update manager's parent window when getValidatingDialogBox is
				// absent at runtime.
				JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(), message, "Error", JOptionPane.ERROR_MESSAGE);
			}
		} else {
			ConsoleOut.println(message);
		}
	}

}
