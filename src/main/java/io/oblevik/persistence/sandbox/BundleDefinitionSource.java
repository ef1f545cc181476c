/*
 * Supplies the bundle definition to use for a named profile.
 */
package io.oblevik.persistence.sandbox;

import io.oblevik.persistence.model.def.BundleDef;

public interface BundleDefinitionSource {

    public BundleDef getDefinition(String profile);
    
}
