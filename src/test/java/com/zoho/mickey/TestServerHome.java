package com.zoho.mickey;

import com.adventnet.persistence.internal.AppResources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;

/**
 * A fresh server home for a test, under the build folder, whose database is the test database
 * (system property test.db.url); it becomes the server home of the persistence replacement.
 */
public final class TestServerHome
{
    private TestServerHome()
    {
    }

    public static Path create(String name)
    {
        try {
            Path home = Paths.get(System.getProperty("build.dir", "target"), "server-homes", name).toAbsolutePath();
            FileUtils.deleteDirectory(home.toFile());
            write(home.resolve("conf/database_params.conf"), "url=" + System.getProperty("test.db.url", "jdbc:postgresql://127.0.0.1:5432/test")
                    + "\nusername=postgres\npassword=\n");
            System.setProperty("server.home", home.toString());
            AppResources.SERVER_HOME = home.toString();
            return home;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Path write(Path file, String text) throws IOException
    {
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }
}
