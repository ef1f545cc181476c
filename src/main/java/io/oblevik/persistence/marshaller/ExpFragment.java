package io.oblevik.persistence.marshaller;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Serialized entity: identity data (id, owner id, name, type) and the simple fields that have no
 * column mapping, kept as strings.
 */
public class ExpFragment {

    /**
     * Primitive ids, so a fragment whose ids were never set carries 0 for both.
     */
    private long id;
    private long pid;
    private String name;
    private String type;
    private boolean entitiesOnly;

    /**
     * Simple fields by property name, in insertion order so the same entity always gives the same
     * JSON (and the same lob hash).
     */
    private Map<String, String> f = new LinkedHashMap<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getPid() {
        return pid;
    }

    public void setPid(long pid) {
        this.pid = pid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Written as "entitiesOnly", so the flag survives a round trip.
     */
    @JsonProperty("entitiesOnly")
    public boolean containsEntitiesOnly() {
        return entitiesOnly;
    }

    public void setEntitiesOnly(boolean entitiesOnly) {
        this.entitiesOnly = entitiesOnly;
    }

    /**
     * Returns the live map, not a copy, so entries put through it are serialized too. Jackson
     * writes it under the key "f".
     */
    public Map<String, String> getF() {
        return f;
    }

    /**
     * The value may be null; it is kept and written as a JSON null.
     */
    public void addSimpleField(String name, String value) {
        // Adding a name again replaces its value but keeps its first position, so the JSON order
        // stays stable.
        f.put(name, value);
    }

    /**
     * True when the fragment holds at least one simple field. Derived, so it is not serialized.
     */
    @JsonIgnore
    public boolean isNotEmpty() {
        return !f.isEmpty();
    }

    @Override
    public String toString() {
        return "ExpFragment[id=" + id + ", pid=" + pid + ", name=" + name + ", type=" + type
                + ", entitiesOnly=" + entitiesOnly + ", f=" + f + "]";
    }
}
