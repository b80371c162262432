// Replacement for the file sync toolkit's description of one sync: the peer's settings, the local
// source path, the destination path on the peer, what to sync and the direction.
package com.zoho.toolkit.filesync.configurations;

import com.zoho.toolkit.filesync.SyncAction;

import lombok.Getter;

@Getter
public class SynchronizationBuilder
{
    private final FileSyncConfig fileSyncConfig;
    private final String sourcePath;
    private final String destinationPath;
    private final SyncEntities entities;
    private final SyncAction syncAction;

    private SynchronizationBuilder(Builder builder)
    {
        fileSyncConfig = builder.fileSyncConfig;
        sourcePath = builder.sourcePath;
        destinationPath = builder.destinationPath;
        entities = builder.entities;
        syncAction = builder.syncAction;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private FileSyncConfig fileSyncConfig;
        private String sourcePath;
        private String destinationPath;
        private SyncEntities entities;
        private SyncAction syncAction;

        public Builder fileSyncConfig(FileSyncConfig fileSyncConfig)
        {
            this.fileSyncConfig = fileSyncConfig;
            return this;
        }

        public Builder sourcePath(String sourcePath)
        {
            this.sourcePath = sourcePath;
            return this;
        }

        public Builder destinationPath(String destinationPath)
        {
            this.destinationPath = destinationPath;
            return this;
        }

        public Builder addEntities(SyncEntities entities)
        {
            this.entities = entities;
            return this;
        }

        public Builder syncAction(SyncAction syncAction)
        {
            this.syncAction = syncAction;
            return this;
        }

        public SynchronizationBuilder build()
        {
            return new SynchronizationBuilder(this);
        }
    }
}
