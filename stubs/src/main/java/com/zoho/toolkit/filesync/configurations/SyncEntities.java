// Replacement for the file sync toolkit's list of what to sync: directories to mirror and single
// files, all relative to the sync source.
package com.zoho.toolkit.filesync.configurations;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

public class SyncEntities
{
    @Getter
    private final List<SyncDirectory> mirrorDir = new ArrayList<>();
    @Getter
    private final List<String> files = new ArrayList<>();

    // MIRROR is the only operation there is.
    public void addDirectory(SyncDirectory directory, SyncOperation operation)
    {
        mirrorDir.add(directory);
    }

    public void addFile(String relativePath)
    {
        files.add(relativePath);
    }

    public void mirrorDir(String relativeDir)
    {
        mirrorDir.add(SyncDirectory.builder().name(relativeDir).build());
    }
}
