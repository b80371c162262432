// Replacement for the server start-up's starter: loads the server's system properties file,
// <server home>/conf/system_properties.conf, into the System properties.
package com.adventnet.mfw;

import com.adventnet.persistence.internal.AppResources;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public final class Starter
{
    private Starter()
    {
    }

    /** Nothing is loaded when the file is missing. */
    public static void loadSystemProperties() throws IOException
    {
        Path file = Paths.get(AppResources.SERVER_HOME, "conf", "system_properties.conf");
        if (!Files.exists(file)) {
            return;
        }
        Properties props = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            props.load(reader);
        }
        for (String name : props.stringPropertyNames()) {
            System.setProperty(name, props.getProperty(name));
        }
    }
}
