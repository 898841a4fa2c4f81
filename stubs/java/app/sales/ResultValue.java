// Stands in for the DataSnap REST client (DBXValue read from a TDBXReader row).
package app.sales;

import org.json.JSONObject;

public class ResultValue {
    public int type;
    private final Object value;

    ResultValue(int type, Object value) {
        this.type = type;
        this.value = value;
    }

    public int asInt() {
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public String asString() {
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }

    public double asDouble() {
        return value instanceof Number ? ((Number) value).doubleValue() : 0d;
    }
}
