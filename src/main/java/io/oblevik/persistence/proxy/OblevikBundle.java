/*
 * Proxy base for bundles: wraps a Bundle property, creating one from the global bundle definition
 * when none is given, and uses that property's print as its text.
 */
package io.oblevik.persistence.proxy;

import io.oblevik.persistence.model.value.Bundle;

/**
 * Base class for definition based classes.
 * 
 */
public abstract class OblevikBundle extends OblevikEntity {

    protected OblevikBundle(Bundle bundle) {
        super(bundle);
    }
    
    protected OblevikBundle() {
        super(new Bundle(OblevikPersistence.getBundleDef()));
    }

    @Override
    public Bundle unproxy() {
        return (Bundle)prop;
    }

    @Override
    public String toString() {
        return this.prop.print();
    }

}
