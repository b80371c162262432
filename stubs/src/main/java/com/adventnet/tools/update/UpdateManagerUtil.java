// Stand-in for the patch installer's GUI helper: the installer's main window is a host program's
// and can't be had, so there is none (a dialog then gets the default frame).
package com.adventnet.tools.update;

import java.awt.Component;

public final class UpdateManagerUtil
{
    private UpdateManagerUtil()
    {
    }

    public static Component getParent()
    {
        return null;
    }
}
