// Replacement for the toolkit's java.nio file handler.
package com.zoho.toolkit.commons.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class NIOHandler implements FileHandler
{
    @Override
    public void copyIntoDirectory(Path file, Path directory) throws IOException
    {
        Files.createDirectories(directory);
        Files.copy(file, directory.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
    }
}
