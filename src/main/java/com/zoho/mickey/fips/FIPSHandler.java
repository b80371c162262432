package com.zoho.mickey.fips;

/**
 * The steps the server start-up runs to turn on FIPS mode. init comes first: it loads the DB
 * settings the other steps rely on.
 */
public interface FIPSHandler {

    void init(boolean isColdStart) throws Exception;

    void loadColdStartConfiguration();

    void updatePasswordHash();

    void configureTomcat();

    void configureDB();

    void configureJRE();

    void configureSecureConnection();
}
