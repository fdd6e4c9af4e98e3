/*
 * Checks that an event keeps its type and payload after a trip through toJson and the JSON
 * constructor.
 */
package network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class NetworkEventTest {

    private static NetworkEvent roundTrip(Object data) {
        NetworkEvent event = new NetworkEvent(new NetworkEvent(NetworkEvent.GenericType.CONFIRMED, data).toJson());
        assertEquals(NetworkEvent.GenericType.CONFIRMED, event.getType());
        return event;
    }

    @Test
    void dataKeepsItsClassAcrossTheWire() {
        assertEquals(Short.valueOf((short) 7), roundTrip((short) 7).getData());
        assertEquals("token", roundTrip("token").getData());
        // Elements of an Object[] are rebuilt as plain Object, so the int 5 comes back as the
        // Double 5.0.
        assertArrayEquals(new Object[] { "token", 5.0 }, (Object[]) roundTrip(new Object[] { "token", 5 }).getData());
        // Null data writes neither dataClass nor data, so the parsed event also holds null.
        assertNull(roundTrip(null).getData());
    }
}
