// Stands in for the DataSnap REST client (DSRESTParameter).
package app.sales;

public class Parameter {
    public String name;
    public int direction;
    public String typeName;
    public DataValue value;

    public Parameter(String name, int direction, int dbxType, String typeName) {
        this.name = name;
        this.direction = direction;
        this.typeName = typeName;
        this.value = new DataValue();
        this.value.setType(dbxType);
    }
}
