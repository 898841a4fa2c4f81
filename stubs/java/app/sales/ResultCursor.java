// Stands in for the DataSnap REST client (TDBXReader): a table result
// {"table":{"columns":[names],"types":[DBX types],"rows":[[values],...]}} read row by row.
package app.sales;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultCursor {
    private final JSONArray columns;
    private final JSONArray types;
    private final JSONArray rows;
    private int row = -1;

    ResultCursor(JSONObject table) throws JSONException {
        columns = table.getJSONArray("columns");
        types = table.getJSONArray("types");
        rows = table.getJSONArray("rows");
    }

    public boolean next() {
        return ++row < rows.length();
    }

    public ResultValue column(String name) {
        for (int i = 0; i < columns.length(); i++) {
            if (columns.optString(i).equalsIgnoreCase(name)) {
                return getColumn(i);
            }
        }
        throw new IllegalArgumentException("Coluna inexistente: " + name);
    }

    public ResultValue getColumn(int index) {
        return new ResultValue(types.optInt(index), rows.optJSONArray(row).opt(index));
    }
}
