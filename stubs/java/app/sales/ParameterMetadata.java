// Stands in for the DataSnap REST client (DSRESTParameterMetaData).
package app.sales;

public class ParameterMetadata {
    public String name;
    public int direction;
    public int dbxType;
    public String typeName;

    public ParameterMetadata(String name, int direction, int dbxType, String typeName) {
        this.name = name;
        this.direction = direction;
        this.dbxType = dbxType;
        this.typeName = typeName;
    }
}
