package com.zoho.mickey.examples;

import com.adventnet.mfw.VersionHandler;
import com.adventnet.persistence.internal.AppResources;
import com.zoho.framework.utils.FileUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Paths;

// The product's version handler, as the product supplies it to the patch installer: the build
// number of the installed product, the buildnumber of <server home>/conf/product.conf (a patch
// brings its own).
public class HAVersionHandler implements VersionHandler
{
    @Override
    public long getCurrentBuildNumber()
    {
        try {
            return Long.parseLong(FileUtils.readPropertyFile(Paths.get(AppResources.SERVER_HOME, "conf", "product.conf").toFile()).getProperty("buildnumber"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
