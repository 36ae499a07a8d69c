/*
 * Stand-in for the J2V8 class com.eclipsesource.v8.V8, written for this project (the served J2V8
 * AAR carries only Android native code, which does not load here). Only the members this project
 * needs are provided. Scripts are handed on to Mozilla Rhino, interpreted, in one scope per
 * runtime.
 */
package com.eclipsesource.v8;

import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * A JavaScript runtime. Everything a script defines stays in the runtime's global scope until the
 * runtime is closed.
 */
public class V8 {
    private ScriptableObject scope;

    private V8() {
        Context context = enter();
        try {
            scope = context.initStandardObjects();
        } finally {
            Context.exit();
        }
    }

    public static V8 createV8Runtime() {
        return new V8();
    }

    private static Context enter() {
        Context context = Context.enter();
        context.setOptimizationLevel(-1);
        return context;
    }

    /**
     * Runs the script and returns its last value: a String, Integer, Double or Boolean, another
     * script object as it is, or null for undefined and null.
     */
    public Object executeScript(String script) {
        if (scope == null) {
            throw new IllegalStateException("Runtime disposed error");
        }
        Context context = enter();
        try {
            Object result = context.evaluateString(scope, script, "script", 1, null);
            // Undefined gives null here, while J2V8 returns its own undefined object instead.
            if (result == null || result instanceof Undefined) {
                return null;
            }
            if (result instanceof ConsString) {
                return result.toString();
            }
            if (result instanceof Number && !(result instanceof Integer)) {
                double number = ((Number) result).doubleValue();
                if (number == Math.rint(number) && Math.abs(number) <= Integer.MAX_VALUE) {
                    return (int) number;
                }
                return number;
            }
            // Other script objects come back as Rhino's own objects, not J2V8's V8Object or
            // V8Array, and need no release.
            return result;
        } finally {
            Context.exit();
        }
    }

    public String executeStringScript(String script) {
        Object result = executeScript(script);
        if (!(result instanceof String)) {
            throw new IllegalStateException("Invalid return type");
        }
        return (String) result;
    }

    public double executeDoubleScript(String script) {
        Object result = executeScript(script);
        if (!(result instanceof Number)) {
            throw new IllegalStateException("Invalid return type");
        }
        return ((Number) result).doubleValue();
    }

    public int executeIntegerScript(String script) {
        Object result = executeScript(script);
        if (!(result instanceof Integer)) {
            throw new IllegalStateException("Invalid return type");
        }
        return (Integer) result;
    }

    public boolean executeBooleanScript(String script) {
        Object result = executeScript(script);
        if (!(result instanceof Boolean)) {
            throw new IllegalStateException("Invalid return type");
        }
        return (Boolean) result;
    }

    public void executeVoidScript(String script) {
        executeScript(script);
    }

    public boolean isReleased() {
        return scope == null;
    }

    /**
     * Only drops the scope, with no check for handles still open, unlike J2V8, which throws when
     * objects are still unreleased.
     */
    public void release() {
        scope = null;
    }

    public void close() {
        release();
    }
}
