/*
 * Stand-in for the ksoap2-android class org.ksoap2.serialization.SoapObject, written for this
 * project (ksoap2-android is not available from the registries used by this build). Only the
 * members this project needs are provided.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/** A named element with an ordered list of named properties (request method or reply element). */
public class SoapObject {

    protected final String namespace;
    protected final String name;
    protected final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    /** Adds a property; its type is the value's class (Object.class for null). */
    public SoapObject addProperty(String name, Object value) {
        PropertyInfo info = new PropertyInfo();
        info.name = name;
        info.value = value;
        info.type = value == null ? Object.class : value.getClass();
        properties.add(info);
        return this;
    }

    SoapObject addPropertyInfo(PropertyInfo info) {
        properties.add(info);
        return this;
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public PropertyInfo getPropertyInfo(int index) {
        return properties.get(index);
    }

    public Object getProperty(int index) {
        return properties.get(index).value;
    }

    /** Value of the first property with this name; RuntimeException if there is none. */
    public Object getProperty(String name) {
        for (PropertyInfo info : properties) {
            if (info.name != null && info.name.equals(name)) {
                return info.value;
            }
        }
        throw new RuntimeException("illegal property: " + name);
    }

    public String getPropertyAsString(int index) {
        return String.valueOf(getProperty(index));
    }

    public String getPropertyAsString(String name) {
        return String.valueOf(getProperty(name));
    }

    /** Debug form: {@code name{prop=value; prop2=value2; }}, nested objects recursively. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(name).append('{');
        for (PropertyInfo info : properties) {
            sb.append(info.name).append('=').append(info.value).append("; ");
        }
        sb.append('}');
        return sb.toString();
    }
}
