/*
 * Describes a device by its model and serial and sorts it into one of three kinds by the model
 * string: "DPP-250" or "DPP-350", any other non-empty model, or generic. Equality and hashing use
 * both fields, and null is allowed in each.
 */
package app.cache.model;

import java.io.Serializable;

public final class DeviceInfo implements Serializable {
    public String model;
    public String serial;

    public DeviceInfo(String model, String serial) {
        this.model = model;
        this.serial = serial;
    }

    public boolean isOther() {
        if (model == null) return false;
        return !model.isEmpty() && !isDpp();
    }

    public boolean isDpp() {
        if (model == null) return false;
        return model.equals("DPP-250") || model.equals("DPP-350");
    }

    public boolean isDpp350() {
        if (model == null) return false;
        return model.equals("DPP-350");
    }

    /**
     * A null or empty model makes both isDpp and isOther false, so only then does this return
     * true.
     */
    public boolean isGeneric() {
        return !isDpp() && !isOther();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || DeviceInfo.class != o.getClass()) return false;

        DeviceInfo that = (DeviceInfo) o;
        if (model != null ? !model.equals(that.model) : that.model != null) return false;
        return serial != null ? serial.equals(that.serial) : that.serial == null;

    }

    @Override
    public int hashCode() {
        int result = model != null ? model.hashCode() : 0;
        result = 31 * result + (serial != null ? serial.hashCode() : 0);
        return result;
    }
}
