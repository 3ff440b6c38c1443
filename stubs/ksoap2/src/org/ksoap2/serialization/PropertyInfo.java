// Stand-in for ksoap2 (org.ksoap2), written from the app's calls: one named request parameter
// (String, Integer/int, byte[]; other values are sent as their toString()).
package org.ksoap2.serialization;

public class PropertyInfo {
    String name;
    Object value;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
