// Replacement for the framework's file helpers: properties files read and written, files copied.
package com.zoho.framework.utils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

public final class FileUtils
{
    private FileUtils()
    {
    }

    public static Properties readPropertyFile(File file) throws IOException
    {
        Properties props = new Properties();
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            props.load(reader);
        }
        return props;
    }

    /** Copies the file over any file already at the destination, making the destination's folders. */
    public static void copyFile(File source, File destination) throws IOException
    {
        if (destination.getParentFile() != null) {
            Files.createDirectories(destination.getParentFile().toPath());
        }
        Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }

    /** Writes the properties to the file, the comment on top, replacing what the file held. */
    public static void writeToFile(File file, Properties props, String comment) throws IOException
    {
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            props.store(writer, comment);
        }
    }
}
