// Replacement for the toolkit's file handler: file operations on local paths.
package com.zoho.toolkit.commons.file;

import java.io.IOException;
import java.nio.file.Path;

public interface FileHandler
{
    /** Copies the file into the directory under the same name, replacing a file already there. */
    void copyIntoDirectory(Path file, Path directory) throws IOException;
}
