/*
 * Supplies bundle definitions by passing each profile lookup straight to the given
 * GmoSandboxLoader.
 */
package io.oblevik.persistence.sandbox;

import io.oblevik.persistence.model.def.BundleDef;

public class DatabaseBundleDefinitionSource implements BundleDefinitionSource {

    private final GmoSandboxLoader loader;

    public DatabaseBundleDefinitionSource(GmoSandboxLoader loader) {
        this.loader = loader;
    }

    @Override
    public BundleDef getDefinition(String profile) {
        return loader.getDefinition(profile);
    }

}
