package io.oblevik.persistence.domain;

import io.oblevik.persistence.context.AppCtx;
import io.oblevik.persistence.model.value.Property;
import io.oblevik.persistence.proxy.OblevikEntity;
import io.oblevik.runtime.core.AdhocContext;
import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.domain.AbstractDom;
import io.oblevik.runtime.model.DomainObject;

/**
 * Base service type for Persistence components
 *
 */
public abstract class AbstractPersistenceDom<T> extends AbstractDom<T> {
	
	public AbstractPersistenceDom(DomainObject domObj) {
		super(domObj);
	}

	@Override
	protected OblevikContext defaultCtx(OblevikContext parent) {
		// A non-null parent is wrapped in an AdhocContext, so this service gets its own layer over
		// the caller's context; with no parent a fresh AppCtx is used.
		return super.defaultCtx(parent != null ? new AdhocContext(parent) : new AppCtx()); 
	}
	
	/**
	 * Replaces the context of this service with a new one initialized with <code>prop</code> and returns this service
	 */
	public T with(OblevikEntity prop) {
		// This discards whatever context was bound before, so fields set on the earlier context
		// are lost; setStandardFields must run again on the new one.
		ctx = new AppCtx(prop.unproxy());
		setStandardFields(ctx);
		return (T)this;
	}
	
	/**
	 * Replaces the context of this service with a new one initialized with <code>prop</code> and returns this service
	 */
	public T with(Property prop) {
		ctx = new AppCtx(prop);
		setStandardFields(ctx);
		return (T)this;
	}

	/**
	 * Binds a new context initialized from <code>gmoElement</code> under the additional field <code>key</code>
	 */
	public T with(String key, Property gmoElement) {
		// The new AppCtx is bound under key as an additional field; the current context is not
		// replaced.
		return with(key, new AppCtx(gmoElement));
	}
	
}
