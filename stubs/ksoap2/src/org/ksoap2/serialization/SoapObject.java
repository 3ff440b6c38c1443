// Stand-in for ksoap2 (org.ksoap2), written from the app's calls: the request element (operation
// name in its namespace) and its parameters; also an empty result, which reads as "anyType{}".
package org.ksoap2.serialization;

import java.util.ArrayList;

public class SoapObject {
    String namespace;
    String name;
    ArrayList<PropertyInfo> properties = new ArrayList<PropertyInfo>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(PropertyInfo pi) {
        properties.add(pi);
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append("{");
        for (PropertyInfo pi : properties) {
            sb.append(pi.name).append("=").append(pi.value).append("; ");
        }
        return sb.append("}").toString();
    }
}
