// Stand-in for the patch installer's mode: the installer here is run from the console only (its
// GUI is a host program's and can't be had), so messages go to the console.
package com.adventnet.tools.update.installer;

public final class UpdateManager
{
    private UpdateManager()
    {
    }

    public static boolean isGUI()
    {
        return false;
    }
}
