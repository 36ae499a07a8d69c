/*
 * Stand-in for the ksoap2-android class org.ksoap2.serialization.SoapPrimitive, written for this
 * project (ksoap2-android is not available from the registries used by this build). Only the
 * members this project needs are provided.
 */
package org.ksoap2.serialization;

/**
 * The text of a reply element that has no child elements and no xsi:type this client maps to a
 * Java type. namespace/name describe the xsi:type when one was given (else null).
 * toString() returns the text.
 */
public class SoapPrimitive {

    private final String namespace;
    private final String name;
    private final String value;

    public SoapPrimitive(String namespace, String name, String value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SoapPrimitive)) {
            return false;
        }
        SoapPrimitive p = (SoapPrimitive) o;
        return eq(namespace, p.namespace) && eq(name, p.name) && eq(value, p.value);
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
