// Stand-in for the io.oblevik runtime engine: base of domain services bound to a context.
package io.oblevik.runtime.domain;

import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.model.DomainObject;

/**
 * A domain service for one domain object, working on the context in ctx. The constructor binds
 * the context given by defaultCtx(null).
 */
public abstract class AbstractDom<T> {

    protected final DomainObject domainObject;

    protected OblevikContext ctx;

    protected AbstractDom(DomainObject domainObject) {
        this.domainObject = domainObject;
        this.ctx = defaultCtx(null);
        setStandardFields(ctx);
    }

    /**
     * The context to use given a parent context: the parent itself, or a new empty context when
     * the parent is null.
     */
    protected OblevikContext defaultCtx(OblevikContext parent) {
        return parent != null ? parent : new OblevikContext();
    }

    /**
     * Hook run whenever a new context is bound; the stand-in has no standard fields to set.
     */
    protected void setStandardFields(OblevikContext ctx) {
    }

    /**
     * Binds value as the ad-hoc field key of the current context and returns this service.
     */
    @SuppressWarnings("unchecked")
    public T with(String key, OblevikContext value) {
        ctx.with(key, value, true);
        return (T) this;
    }
}
