// Replacement for the server start-up's module start/stop processor: the start-up calls
// initialize, preStartProcess and postStartProcess in that order, and stopProcess at shutdown.
package com.adventnet.mfw.modulestartup;

public interface ModuleStartStopProcessor
{
    void initialize() throws Exception;

    void preStartProcess() throws Exception;

    void postStartProcess() throws Exception;

    void stopProcess() throws Exception;
}
