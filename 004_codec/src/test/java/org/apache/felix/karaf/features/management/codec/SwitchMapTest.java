/*
 * Reads the int arrays that JmxFeatureEvent$1 and JmxRepositoryEvent$1 index by enum ordinal to
 * choose a switch case. It checks that each event type maps to its case label: the first constant
 * to 1 and the second to 2.
 */
package org.apache.felix.karaf.features.management.codec;

import static org.junit.Assert.assertEquals;

import org.apache.felix.karaf.features.FeatureEvent;
import org.apache.felix.karaf.features.RepositoryEvent;
import org.junit.Test;

public class SwitchMapTest {

    @Test
    public void eventTypesMapToTheirCaseLabels() {
        int[] features = JmxFeatureEvent$1.$SwitchMap$org$apache$felix$karaf$features$FeatureEvent$EventType;
        assertEquals(1, features[FeatureEvent.EventType.FeatureInstalled.ordinal()]);
        assertEquals(2, features[FeatureEvent.EventType.FeatureUninstalled.ordinal()]);
        int[] repositories = JmxRepositoryEvent$1.$SwitchMap$org$apache$felix$karaf$features$RepositoryEvent$EventType;
        assertEquals(1, repositories[RepositoryEvent.EventType.RepositoryAdded.ordinal()]);
        assertEquals(2, repositories[RepositoryEvent.EventType.RepositoryRemoved.ordinal()]);
    }
}
