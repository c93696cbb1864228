/*
 * Builds a table, indexed by RepositoryEvent... no
 */
package org.apache.felix.karaf.features.management.codec;

import org.apache.felix.karaf.features.FeatureEvent;

// Maps event type ordinals to switch case labels.
class JmxFeatureEvent$1 {
    static final int[] $SwitchMap$org$apache$felix$karaf$features$FeatureEvent$EventType;

    static {
        // The table has one slot for each constant present at runtime.
        $SwitchMap$org$apache$felix$karaf$features$FeatureEvent$EventType = new int[FeatureEvent.EventType.values().length];
        try {
            // Each assignment has its own try, so a constant missing at runtime leaves only its
            // own slot at 0.
            JmxFeatureEvent$1.$SwitchMap$org$apache$felix$karaf$features$FeatureEvent$EventType[FeatureEvent.EventType.FeatureInstalled.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            JmxFeatureEvent$1.$SwitchMap$org$apache$felix$karaf$features$FeatureEvent$EventType[FeatureEvent.EventType.FeatureUninstalled.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
    }
}
