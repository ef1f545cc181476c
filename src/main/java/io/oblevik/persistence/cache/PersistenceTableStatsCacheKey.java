/*
 * Immutable composite key whose Lombok-generated equals and hashCode compare bundleId, revision
 * and entityType together, so entries differing in any one field stay separate.
 */
package io.oblevik.persistence.cache;

import java.io.Serializable;

import lombok.Data;

/**
 * Klucz dla cache statystyki tabeli dla typu encji.
 */
@Data
public class PersistenceTableStatsCacheKey implements Serializable {
    private static final long serialVersionUID = -2356070193042726860L;

    private final long bundleId;

    private final int revision;

    private final String entityType;

    /**
     * Package-private, so only classes in this package can build keys.
     */
    PersistenceTableStatsCacheKey(final long bundleId, final int revision, final String entityType) {
        this.bundleId = bundleId;
        this.revision = revision;
        this.entityType = entityType;
    }
}
