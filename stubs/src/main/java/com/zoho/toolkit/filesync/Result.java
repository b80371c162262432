// Replacement for the file sync toolkit's result: the directories and files that failed, each
// with its SyncFailResult. Both maps empty means everything was synced.
package com.zoho.toolkit.filesync;

import com.zoho.toolkit.filesync.configurations.SyncDirectory;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

@Getter
public class Result
{
    private final Map<SyncDirectory, SyncFailResult> dirResultMap = new HashMap<>();
    private final Map<String, SyncFailResult> fileResultMap = new HashMap<>();
}
