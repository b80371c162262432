package com.zoho.mickey.examples;

import com.adventnet.mfw.VersionHandler;
import com.zoho.mickey.MickeyLite;

// The product's version handler, as the product supplies it to the server: the build number is
// the bundled version's digits (4.41.11 gives 44111).
public class DRVersionHandler implements VersionHandler
{
    @Override
    public long getCurrentBuildNumber()
    {
        return Long.parseLong(new MickeyLite().version().replaceAll("\\D", ""));
    }
}
