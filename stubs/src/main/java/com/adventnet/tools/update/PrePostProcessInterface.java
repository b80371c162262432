// Replacement for the patch installer's pre/post processor interface: the installer calls
// install or revert around applying or reverting a patch; they return 1 for success, 9 for failure.
package com.adventnet.tools.update;

import java.util.Properties;

public interface PrePostProcessInterface
{
    int install(Properties props);

    int revert(Properties props);

    Object[] getFilesToModify();

    boolean isFilesToBeBackedUp();

    String getErrorMsg();
}
