// Replacement for the conf tree builder: reads each named conf file as java properties; a key set
// in a later file overrides the same key of an earlier one.
package com.zoho.conf.tree;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ConfTreeBuilder
{
    private final List<String> files = new ArrayList<>();

    private ConfTreeBuilder()
    {
    }

    public static ConfTreeBuilder confTree()
    {
        return new ConfTreeBuilder();
    }

    public ConfTreeBuilder fromConfFile(String path)
    {
        files.add(path);
        return this;
    }

    public ConfTree build() throws IOException
    {
        Properties values = new Properties();
        for (String file : files) {
            try (Reader reader = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)) {
                values.load(reader);
            }
        }
        return new ConfTree(values);
    }
}
