/*
 * A List proxy that can also hand back the CollectionProperty behind it.
 */
package io.oblevik.persistence.proxy;

import io.oblevik.persistence.model.value.CollectionProperty;

import java.util.List;

public interface OblevikList<T> extends List<T>, PropertySource<CollectionProperty> {
    
}
