// Stand-in for the io.oblevik runtime engine: base for contexts that resolve paths themselves.
package io.oblevik.runtime.core;

public class OblevikSubContext extends OblevikContext {

    public OblevikSubContext() {
        super();
    }
}
