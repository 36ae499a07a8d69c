/*
 * Holds one shared Jackson ObjectMapper configured when the class loads, plus null-safe readers
 * for named fields of a JsonNode. Each reader returns a default when the field is missing or JSON
 * null: false, 0, or null for text.
 */
package app.files;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public abstract class JsonHelper {
    //region Private static
    private static ObjectMapper mapper;
    //endregion

    //region Static constructor
    static {
        mapper = new ObjectMapper();
        // Null fields are left out when writing JSON.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Unknown properties in incoming JSON are ignored instead of causing a failure.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Type ids resolve with the app's class loader, whatever thread reads them.
        mapper.setTypeFactory(mapper.getTypeFactory().withClassLoader(JsonHelper.class.getClassLoader()));
    }

    //endregion

    //region Public static
    public static boolean getBoolean(JsonNode node, String name) {
        boolean result = false;
        if (node.has(name)){
            JsonNode item = node.get(name);
            if (!item.isNull()) {
                // Jackson coerces non-boolean values, so the text "true" or a non-zero number
                // gives true, and anything it can't convert gives false.
                result = item.asBoolean(false);
            }
        }
        return result;
    }

    public static int getInt(JsonNode node, String name) {
        int result = 0;
        if (node.has(name)){
            JsonNode item = node.get(name);
            if (!item.isNull()) {
                // Numeric text such as "42" converts to 42, and values that can't convert give 0.
                result = item.asInt(0);
            }
        }
        return result;
    }

    public static String getText(JsonNode node, String name) {
        String result = null;
        if (node.has(name)){
            JsonNode item = node.get(name);
            if (!item.isNull()) {
                // Trims the text, so "  abc " becomes "abc"; a missing field yields null rather
                // than an empty string.
                result = item.asText("").trim();
            }
        }
        return result;
    }

    /**
     * Every caller shares this one instance, so changing its configuration affects all JSON
     * handling that uses it.
     */
    public static ObjectMapper getMapper(){
        return mapper;
    }
    //endregion
}
