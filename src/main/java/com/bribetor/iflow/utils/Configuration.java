/*
 * Loads iflow.properties from the classpath once, when the class is first used, and serves the
 * server address, SMS number and hot package id from it; a missing key yields null.
 */
package com.bribetor.iflow.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 配置，读自 iflow.properties
 */
public class Configuration {
    private static final Properties settings = new Properties();

    static {
        try (InputStream in = Configuration.class.getResourceAsStream("/iflow.properties")) {
            settings.load(in);
        } catch (IOException e) {
            // A read failure aborts class initialisation, so every later use of the class fails as
            // well.
            throw new IllegalStateException(e);
        }
    }

    public static String getServerAddress() {
        return settings.getProperty("server.address");
    }

    public static String getSMSNum() {
        return settings.getProperty("sms.num");
    }

    public static String getHotFlowPackageId() {
        return settings.getProperty("hot.flowpackage.id");
    }
}
