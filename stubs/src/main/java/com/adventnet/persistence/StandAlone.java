// Replacement for the stand-alone tool runner's tool interface: the runner calls runStandAlone
// with the tool's arguments; the other members are hooks of the runner's own start-up.
package com.adventnet.persistence;

public interface StandAlone
{
    void runStandAlone(String... args) throws Exception;

    void startDB() throws Exception;

    void loadModule(String module) throws Exception;

    void populateServerStatus() throws Exception;

    void stopDB() throws Exception;

    void startServer() throws Exception;

    void postPopulation() throws Exception;

    void prePopulation() throws Exception;
}
