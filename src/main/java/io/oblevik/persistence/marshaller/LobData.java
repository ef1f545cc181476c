package io.oblevik.persistence.marshaller;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Unmapped part of a bundle as stored in the header's lob: the non-root entity fragments, the
 * optional root fragment and the references.
 */
public class LobData {

    private final List<ExpFragment> entities;
    /**
     * Null when the root has no simple fields outside the root table mapping.
     */
    private final ExpFragment root;
    private final List<ExpRef> refs;

    /**
     * Missing lists are read as empty ones, so callers can iterate without null checks.
     */
    @JsonCreator
    private LobData(@JsonProperty("entities") List<ExpFragment> entities,
                    @JsonProperty("root") ExpFragment root,
                    @JsonProperty("refs") List<ExpRef> refs) {
        // A fresh mutable list for each instance, so adding to one LobData's empty list never
        // affects another.
        this.entities = entities != null ? entities : new ArrayList<>();
        this.root = root;
        this.refs = refs != null ? refs : new ArrayList<>();
    }

    /**
     * The lists are held as given, not copied, so the caller's later changes show up here.
     */
    public static LobData completeLobData(List<ExpFragment> entities, ExpFragment root, List<ExpRef> refs) {
        return new LobData(entities, root, refs);
    }

    /**
     * For a root whose simple fields all fit the root table mapping; getRoot then returns null.
     */
    public static LobData withoutRootLobData(List<ExpFragment> entities, List<ExpRef> refs) {
        return new LobData(entities, null, refs);
    }

    public List<ExpFragment> getEntities() {
        return entities;
    }

    public ExpFragment getRoot() {
        return root;
    }

    public List<ExpRef> getRefs() {
        return refs;
    }

    @Override
    public String toString() {
        return "LobData[entities=" + entities + ", root=" + root + ", refs=" + refs + "]";
    }
}
