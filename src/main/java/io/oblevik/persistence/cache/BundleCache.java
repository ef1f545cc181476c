/*
 * Contract for caching bundles by their id, with removal, clearing through Invalidable, and a
 * printable dump of the contents.
 */
package io.oblevik.persistence.cache;

import io.oblevik.persistence.model.value.Bundle;

/**
 * Keeps bundles in cache
 */
public interface BundleCache extends Invalidable {

    Bundle get(long id);

    void put(Bundle bundle);

    void remove(long id);

    String print();
}
