/*
 * Stand-in for the host platform's entity and operation metadata: reads hpdi-operations.json from
 * the class path (one entry per entity: display name, extend name, and per operation key the
 * plug-ins, the validators, the fields that the operation sets and what it then does).
 */
package standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import kd.bos.entity.MainEntityType;

public final class Metadata {

    /** One operation of an entity. */
    public static class Operation {
        List<String> plugins = List.of();
        List<String> validators = List.of();
        Map<String, String> set = Map.of();
        /** "save", "delete" or "none". */
        String then = "none";
    }

    static class Entity {
        String name;
        String extendName;
        Map<String, Operation> operations = Map.of();
    }

    private static final Map<String, Entity> ENTITIES = load();

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private Metadata() {
    }

    private static Map<String, Entity> load() {
        try (Reader reader = new InputStreamReader(Metadata.class.getResourceAsStream("/hpdi-operations.json"),
            StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, new TypeToken<Map<String, Entity>>() { }.getType());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The type of a declared entity or of a table of the store, else null. */
    public static MainEntityType findType(String entityName) {
        return ENTITIES.containsKey(entityName) || Store.hasTable(entityName) ? typeOf(entityName) : null;
    }

    public static MainEntityType typeOf(String entityName) {
        return TYPES.computeIfAbsent(entityName, name -> {
            Entity entity = ENTITIES.getOrDefault(name, new Entity());
            return new MainEntityType(name, entity.extendName == null ? name : entity.extendName,
                entity.name == null ? name : entity.name);
        });
    }

    public static Operation operation(String entityName, String operationKey) {
        Entity entity = ENTITIES.get(entityName);
        return entity == null ? null : entity.operations.get(operationKey);
    }
}
