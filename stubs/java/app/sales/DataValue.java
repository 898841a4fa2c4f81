// Stands in for the DataSnap REST client (DBXWritableValue): a parameter's value, as sent and as returned.
package app.sales;

import org.json.JSONException;
import org.json.JSONObject;

public class DataValue {
    public String stringValue;
    public double doubleValue;
    public int intValue;
    public ResultCursor reader;
    public int type;

    public void clear() {
        stringValue = null;
        doubleValue = 0;
        intValue = 0;
        reader = null;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setInt(int value) {
        intValue = value;
        type = 6;
    }

    public String getString() {
        return stringValue;
    }

    public int getInt() {
        return intValue;
    }

    public double getDouble() {
        return doubleValue;
    }

    public Object getReader() {
        return reader;
    }

    // Texto do valor de entrada como vai no caminho da URL.
    String toText() {
        if (type == 6) {
            return String.valueOf(intValue);
        }
        if (type == 7) {
            return String.valueOf(doubleValue);
        }
        return stringValue == null ? "" : stringValue;
    }

    // Preenche o valor de retorno a partir do item de "result" da resposta JSON.
    void setResult(Object json) throws JSONException {
        if (type == 23) {
            reader = json instanceof JSONObject ? new ResultCursor(((JSONObject) json).getJSONObject("table")) : null;
        } else if (type == 6) {
            intValue = ((Number) json).intValue();
        } else if (type == 7 || type == 8) {
            doubleValue = ((Number) json).doubleValue();
        } else {
            stringValue = json == JSONObject.NULL ? null : json.toString();
        }
    }
}
