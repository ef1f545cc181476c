package io.oblevik.persistence.model.value;

import io.oblevik.persistence.helper.PropertyVisitor;

/**
 * Registers every visited property in the bundle's identity set.
 */
class IdentityScanner implements PropertyVisitor {

    private final Bundle bundle;

    IdentityScanner(Bundle bundle) {
        this.bundle = bundle;
    }

    @Override
    public void visit(Property p, ElementType type) {
        // Called for every node of the walked subtree, so a whole added subtree is registered at
        // once.
        bundle.identitySet().add(p);
    }

}
