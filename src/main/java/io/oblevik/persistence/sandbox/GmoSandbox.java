/*
 * Holds one sandbox definition's entity types. getEntity finds a type by name, and sort puts types
 * and their attributes in name order. The list is a copy of the collection passed in, but
 * getEntities hands out that live list, so callers can change it.
 */
package io.oblevik.persistence.sandbox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

public class GmoSandbox {

    private final int sandboxId;
    private final List<GmoSandboxEntity> entities;

    public GmoSandbox(int sandboxId, Collection<GmoSandboxEntity> entities) {
        this.sandboxId = sandboxId;
        // The list is its own copy, so sorting it never touches the source collection, such as the
        // values view of the DAO's map.
        this.entities = new ArrayList<>(entities);
    }

    public Optional<GmoSandboxEntity> getEntity(String type) {
        for (GmoSandboxEntity entity: entities) {
            // An exact, case-sensitive match that returns the first hit, although sort compares
            // names ignoring case.
            if (entity.getName().equals(type)) {
                return Optional.of(entity);
            }
        }
        return Optional.empty();
    }

    public void sort() {
        // entities and their attributes by name, case-insensitive
        entities.sort((o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
        for (GmoSandboxEntity entity: this.entities) {
            entity.getAttributes().sort((o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
        }
    }

    @Override
    public String toString() {
        return "GmoSandbox[" + "sandboxId=" + getSandboxId() + ", #entities=" + getEntities().size() + ']';
    }

    // ============ getters =============

    public int getSandboxId() {
        return this.sandboxId;
    }

    public List<GmoSandboxEntity> getEntities() {
        return this.entities;
    }

}
