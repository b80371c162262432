// Stand-in for the patch installer's common GUI parts: the installer's validating dialog is a host
// program's and can't be had, so there is none (a dialog then gets the default frame).
package com.adventnet.tools.update.installer;

import java.awt.Component;

public final class Common
{
    private Common()
    {
    }

    public static Component getValidatingDialogBox()
    {
        return null;
    }
}
