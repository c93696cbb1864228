/*
 * Builds a table, indexed by RepositoryEvent.EventType ordinal, that gives each event type a case
 * number: RepositoryAdded gives 1, RepositoryRemoved gives 2, and any other constant keeps 0.
 */
package org.apache.felix.karaf.features.management.codec;

import org.apache.felix.karaf.features.RepositoryEvent;

// Maps event type ordinals to switch case labels.
class JmxRepositoryEvent$1 {
    static final int[] $SwitchMap$org$apache$felix$karaf$features$RepositoryEvent$EventType;

    static {
        // The table has one slot for each constant present at runtime.
        $SwitchMap$org$apache$felix$karaf$features$RepositoryEvent$EventType = new int[RepositoryEvent.EventType.values().length];
        try {
            // A NoSuchFieldError is swallowed per entry, so if RepositoryAdded is absent,
            // RepositoryRemoved is still mapped to 2.
            JmxRepositoryEvent$1.$SwitchMap$org$apache$felix$karaf$features$RepositoryEvent$EventType[RepositoryEvent.EventType.RepositoryAdded.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            JmxRepositoryEvent$1.$SwitchMap$org$apache$felix$karaf$features$RepositoryEvent$EventType[RepositoryEvent.EventType.RepositoryRemoved.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
    }
}
