/*
 * Loads key/value settings from sysconfig/soa.prop under the project path that RelatedPath
 * resolves for this class, and prints a service search page URL built from three of those keys.
 */
package com.meltano.soa.util;

import java.io.FileInputStream;
import java.util.Properties;

/**
 * Loads the properties required by the samples.
 */
public class Configurator {

    /**
     * Loads the sample properties.
     * @return Properties
     */
    public static Properties load() {
        Properties samplesProperties =
                new Properties();
        // Any failure here, such as a missing or unreadable file, is printed and not thrown, so
        // callers get an empty or partly loaded Properties and see null for absent keys.
        try{
            String path  = RelatedPath.getProjectPath(Configurator.class)+"sysconfig/soa.prop";
            try (FileInputStream in = new FileInputStream(path)) {
                samplesProperties.load(in);
            }
        } catch (Exception e) {
            System.out.println("Error loading samples property file\n" + e);
        }
        return samplesProperties;
    }

    /**
     * Prints the service search page URL.
     * @param args String[]
     */
    public static void main(String args[]){
        Properties samplesProperties = Configurator.load();
        String appHost = samplesProperties.getProperty("appHost");
        String appPort = samplesProperties.getProperty("appPort");
        String appName = samplesProperties.getProperty("appName");
        // A key missing from the file appears as the text "null" in the printed URL, because
        // string concatenation renders a null reference that way.
        System.out
                .println("xpdl_open:http://"+appHost+":"+appPort+"/"+appName+"/servicesearch/main.jsp");
    }
}
