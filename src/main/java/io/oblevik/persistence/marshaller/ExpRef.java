package io.oblevik.persistence.marshaller;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Serialized reference: the id of the referenced entity plus the owner id and the owner's property
 * name where the reference sits.
 */
public class ExpRef {

    private final long id;
    private final long ownerId;
    private final String ownerProperty;

    /**
     * The fields are final and have no setters, so Jackson builds instances only through this
     * annotated constructor.
     */
    @JsonCreator
    public ExpRef(@JsonProperty("id") long id,
                  @JsonProperty("ownerId") long ownerId,
                  @JsonProperty("ownerProperty") String ownerProperty) {
        this.id = id;
        this.ownerId = ownerId;
        this.ownerProperty = ownerProperty;
    }

    public long getId() {
        return id;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public String getOwnerProperty() {
        return ownerProperty;
    }

    @Override
    public String toString() {
        return "ExpRef[id=" + id + ", ownerId=" + ownerId + ", ownerProperty=" + ownerProperty + "]";
    }
}
