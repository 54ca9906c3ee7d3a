/*
 * Stand-in data file reader and row printer of the runner: a JSON object of entity name -> rows;
 * in a row a nested object is a reference, an array of objects an entry collection, and text of
 * the form yyyy-MM-dd HH:mm:ss a time in this machine's zone.
 */
package standin;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Turns the data file into store rows, and rows back into printable JSON. load parses the
 * top-level object, builds each row against its entity's metadata type through toObject, and saves
 * each table's rows in file order. toValue makes whole numbers Long and other numbers BigDecimal,
 * so 12 becomes a Long but 12.50 a BigDecimal, and it makes matching time text a Date. print
 * reverses this through toJson, keeping nulls and leaving HTML characters unescaped.
 */
public final class Json {

    private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    private Json() {
    }

    /** Puts the rows of the data file into the store. */
    public static void load(Path dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            for (Map.Entry<String, JsonElement> table : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                JsonArray rows = table.getValue().getAsJsonArray();
                DynamicObject[] objects = new DynamicObject[rows.size()];
                for (int i = 0; i < objects.length; i++) {
                    objects[i] = toObject(rows.get(i).getAsJsonObject(), Metadata.typeOf(table.getKey()));
                }
                Store.save(table.getKey(), objects);
            }
        }
    }

    public static String print(Object value) {
        return GSON.toJson(toJson(value));
    }

    private static DynamicObject toObject(JsonObject json, DynamicObjectType type) {
        DynamicObject row = new DynamicObject(type);
        json.entrySet().forEach(property -> row.set(property.getKey(), toValue(property.getKey(), property.getValue())));
        return row;
    }

    private static Object toValue(String name, JsonElement json) {
        if (json.isJsonObject()) {
            return toObject(json.getAsJsonObject(), new DynamicObjectType(name));
        }
        if (json.isJsonArray()) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name), null);
            json.getAsJsonArray().forEach(row -> rows.add(toObject(row.getAsJsonObject(), rows.getDynamicObjectType())));
            return rows;
        }
        if (json.isJsonNull()) {
            return null;
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            BigDecimal number = primitive.getAsBigDecimal();
            return number.scale() <= 0 ? (Object) number.longValueExact() : number;
        }
        String text = primitive.getAsString();
        if (text.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
            try {
                return new SimpleDateFormat(TIME_PATTERN).parse(text);
            } catch (ParseException e) {
                throw new IllegalArgumentException(text, e);
            }
        }
        return text;
    }

    private static JsonElement toJson(Object value) {
        if (value instanceof DynamicObject) {
            JsonObject json = new JsonObject();
            ((DynamicObject) value).getValues().forEach((name, property) -> json.add(name, toJson(property)));
            return json;
        }
        if (value instanceof Iterable) {
            JsonArray json = new JsonArray();
            ((Iterable<?>) value).forEach(item -> json.add(toJson(item)));
            return json;
        }
        if (value instanceof Map) {
            JsonObject json = new JsonObject();
            ((Map<?, ?>) value).forEach((name, property) -> json.add(String.valueOf(name), toJson(property)));
            return json;
        }
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        return new JsonPrimitive(value instanceof Date ? new SimpleDateFormat(TIME_PATTERN).format(value)
            : String.valueOf(value));
    }
}
