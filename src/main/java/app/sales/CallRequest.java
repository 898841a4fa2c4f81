/*
 * Holds one remote call: the verb, the procedure name and a parameter list rebuilt from metadata.
 * Callers read and write parameters by their position in that list.
 */
package app.sales;

import java.util.LinkedList;
import java.util.List;

public class CallRequest {
    public RequestType verb;
    public String procName;
    public List<Parameter> params;

    public CallRequest(DatabaseConnection connection) {
        this.procName = null;
        this.params = null;
    }

    public Parameter getParameter(int index) {
        return this.params.get(index);
    }

    /**
     * Replaces the list on every call, so values set earlier are dropped. Each metadata entry
     * becomes one Parameter in the same order.
     */
    public void setParameters(ParameterMetadata[] paramArray) {
        this.params = new LinkedList<>();
        for (ParameterMetadata param : paramArray) {
            Parameter newParam = new Parameter(param.name, param.direction, param.dbxType, param.typeName);
            this.params.add(newParam);
        }
    }
}
