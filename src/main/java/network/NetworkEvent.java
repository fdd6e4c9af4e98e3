/*
 * Turns an event type and optional payload into one JSON string for the wire and back again.
 * toJson writes the type name and, only when data is non-null, the payload's runtime class name
 * beside its Gson tree. The String constructor reverses this by loading that class by name and
 * having Gson rebuild the payload as it. A single static Gson serves both directions.
 */
package network;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * One event between client and server. Its JSON also names the class of its data, so the other
 * side rebuilds the data as that class (a Short stays a Short).
 */
public class NetworkEvent {

    public enum GenericType {
        PING,
        IDENTIFY,
        CONFIRMED
    }

    private static final Gson gson = new Gson();

    private GenericType type;
    private Object data;

    public NetworkEvent(GenericType type, Object data) {
        this.type = type;
        this.data = data;
    }

    /**
     * A missing "type" fails at the get, an unknown name throws IllegalArgumentException from
     * valueOf, and JSON that is not an object throws from getAsJsonObject.
     */
    public NetworkEvent(String json) {
        JsonObject object = JsonParser.parseString(json).getAsJsonObject();
        this.type = GenericType.valueOf(object.get("type").getAsString());
        JsonElement data = object.get("data");
        // With no "data" key the payload stays null and "dataClass" is never read.
        if(data != null) {
            try {
                this.data = gson.fromJson(data, Class.forName(object.get("dataClass").getAsString()));
            } catch(ClassNotFoundException e) {
                // An unloadable class name surfaces as IllegalArgumentException, the same kind
                // valueOf throws for a bad type.
                throw new IllegalArgumentException(e);
            }
        }
    }

    public GenericType getType() {
        return this.type;
    }

    public Object getData() {
        return this.data;
    }

    public String toJson() {
        JsonObject object = new JsonObject();
        object.addProperty("type", this.type.name());
        if(this.data != null) {
            object.addProperty("dataClass", this.data.getClass().getName());
            object.add("data", gson.toJsonTree(this.data));
        }
        return object.toString();
    }

    @Override
    public String toString() {
        return toJson();
    }
}
