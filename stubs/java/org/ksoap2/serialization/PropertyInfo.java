/*
 * Stand-in for the ksoap2-android class org.ksoap2.serialization.PropertyInfo, written for this
 * project (ksoap2-android is not available from the registries used by this build). Only the
 * members this project needs are provided.
 */
package org.ksoap2.serialization;

/**
 * Name, namespace, type and value of one SoapObject property. For parsed replies the type is
 * the Java class of the value (String, Boolean, Integer, Long, Float, Double, SoapPrimitive or
 * SoapObject), or Object.class for a nil value.
 */
public class PropertyInfo {

    public String name;
    public String namespace;
    public Object type = Object.class;
    public Object value;

    public PropertyInfo() {
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    public Object getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + " : " + value;
    }
}
