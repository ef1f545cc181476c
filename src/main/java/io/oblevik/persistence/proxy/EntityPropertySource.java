/*
 * A proxy backed by an EntityProperty that also exposes that entity's id.
 */
package io.oblevik.persistence.proxy;

import io.oblevik.persistence.model.value.EntityProperty;

public interface EntityPropertySource extends PropertySource<EntityProperty> { 

    long getId();
    
}
