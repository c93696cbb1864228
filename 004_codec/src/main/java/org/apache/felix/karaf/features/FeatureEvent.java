package org.apache.felix.karaf.features;

/**
 * Event about a feature; its types are mapped to case labels by the management codec.
 */
public class FeatureEvent {

    public static enum EventType {
        FeatureInstalled,
        FeatureUninstalled
    }
}
