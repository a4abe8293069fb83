package es.programador.transport.config;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.SystemConfiguration;

/**
 * The application's configuration: the JVM's system properties.
 */
public final class ApplicationConfiguration {

    public static Configuration getConfiguration() {
        return new SystemConfiguration();
    }
}
