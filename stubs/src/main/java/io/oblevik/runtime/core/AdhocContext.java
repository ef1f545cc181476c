// Stand-in for the io.oblevik runtime engine: a layer of ad-hoc values over a parent context.
package io.oblevik.runtime.core;

/**
 * Starts with the parent's ad-hoc values; values set here do not reach the parent. A path with no
 * ad-hoc value here is resolved by the parent.
 */
public class AdhocContext extends OblevikContext {

    private final OblevikContext parent;

    public AdhocContext(OblevikContext parent) {
        this.parent = parent;
        adhoc(parent);
    }

    @Override
    public Object get(String path) {
        Object value = super.get(path);
        return value != null || parent == null ? value : parent.get(path);
    }
}
