// Stand-in for the analytics library's event builder: an event's name/value pairs.
package lib.common.event;

import java.util.LinkedHashMap;

public final class EventBuilder {

    public static class EventParams extends LinkedHashMap<String, String> {
    }
}
