/*
 * Base for type-specific contexts: a blank path returns the adapter itself, any other path goes to
 * the subclass hook, and standardGet runs ordinary lookup without re-resolving an adapter.
 */
package io.oblevik.persistence.context;

import io.oblevik.persistence.model.value.Property;

import org.apache.commons.lang3.StringUtils;

public abstract class PropertyAdapter extends AppCtx {
    public PropertyAdapter(Property property) {
        super(property);
    }

    @Override
    public Object get(String path) {
        if (StringUtils.isBlank(path)) {
            return this;
        }
        return handle(path);
    }

    protected abstract Object handle(String path);

    public Object standardGet(String path) {
        return new AppCtx(property, false).adhoc(this).get(path);
    }
}
