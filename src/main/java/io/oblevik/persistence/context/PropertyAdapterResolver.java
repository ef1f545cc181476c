/*
 * Maps property type codes to adapter factories; getAdapter creates a new adapter per call, or
 * returns null for an unregistered code. The map is static, so every resolver instance shares the
 * same registrations.
 */
package io.oblevik.persistence.context;

import io.oblevik.persistence.model.value.Property;

import java.util.HashMap;
import java.util.Map;

public class PropertyAdapterResolver {
    private static final Map<String, PropertyAdapterFactory> adapterMap = new HashMap<>();

    public void registerAdapter(String type, PropertyAdapterFactory factory) {
        adapterMap.put(type, factory);
    }

    public void unregisterAll() {
        adapterMap.clear();
    }

    public AppCtx getAdapter(Property property) {
        String type = property.getTypeCode();
        PropertyAdapterFactory factory = adapterMap.get(type);
        if (factory != null) {
            return factory.create(property);
        }
        return null;
    }
}
