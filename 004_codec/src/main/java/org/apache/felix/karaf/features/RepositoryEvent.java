package org.apache.felix.karaf.features;

/**
 * Event about a features repository; its types are mapped to case labels by the management codec.
 */
public class RepositoryEvent {

    public static enum EventType {
        RepositoryAdded,
        RepositoryRemoved
    }
}
