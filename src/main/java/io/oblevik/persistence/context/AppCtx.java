/*
 * Resolves dotted attribute paths against a persistence Property tree, returning raw values,
 * nested AppCtx contexts or AppCtxCollection wrappers. get splits a path into its first token and
 * the rest. It tries ad-hoc values, a registered PropertyAdapter, the property's children, the
 * container chain and an enclosing compound entity, in that order. It then hands the rest of the
 * path to the context it found. Nested contexts are linked to their creator through adhoc.
 */
package io.oblevik.persistence.context;

import io.oblevik.persistence.model.def.TypeDef;
import io.oblevik.persistence.model.value.EntityProperty;
import io.oblevik.persistence.model.value.Property;
import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.helper.AsciiUtil;

import java.util.Map;

public class AppCtx extends OblevikContext {
    /**
     * Shared by all instances; registerAdapter and unregisterAdapters act on whichever resolver
     * setAdapterResolver last installed.
     */
    private static PropertyAdapterResolver adapterResolver = new PropertyAdapterResolver();
    protected Property property;
    /**
     * When true, get first looks for an adapter for the property's type; contexts built by of have
     * it off so the lookup is not repeated on them.
     */
    private boolean checkAdapter = true;

    @SuppressWarnings("WeakerAccess")
    public AppCtx(Property property) {
        this.property = property;
    }

    @SuppressWarnings("WeakerAccess")
    public AppCtx(Property property, boolean checkAdapter) {
        this.property = property;
        this.checkAdapter = checkAdapter;
    }

    public AppCtx(Object... args) {
        initArgs(args);
    }

    public AppCtx with(String key, Property prop) {
        super.with(key, prop, true);
        return this;
    }

    public AppCtx of(Property p) {
        return of(p, this);
    }

    @SuppressWarnings("WeakerAccess")
    public static AppCtx of(Property p, AppCtx parent) {
        AppCtx adapter = adapterResolver.getAdapter(p);
        if (adapter != null) {
            return adapter.adhoc(parent);
        }
        return new AppCtx(p, false).adhoc(parent);
    }

    /**
     * Arguments are read in order: a Property sets the property (the last one wins), and a String
     * is a key whose value is the next argument, so (prop, "limit", 10) gives ad-hoc limit=10. Any
     * other type throws with its index.
     */
    private void initArgs(Object... args) {
        for (int argIndex = 0; argIndex < args.length; argIndex++) {
            Object arg = args[argIndex];
            if (arg instanceof Property) {
                property = (Property) arg;
            } else if (arg instanceof String) {
                // a string key is followed by its ad-hoc value
                putAdhoc((String) arg, args[++argIndex]);
            } else {
                throw new IllegalArgumentException("Unexpected argument passed to AppCtx constructor, arg index: " + argIndex);
            }
        }
    }

    private void putAdhoc(String key, Object value) {
        set(key, value);
    }

    /**
     * Looks up the lowercased key in the base class's user context; null when that map is null or
     * lacks the key.
     */
    private Object getAdhoc(String key) {
        Map<String, Object> adhoc = getUserContext();
        return adhoc != null ? adhoc.get(AsciiUtil.lowercase(key)) : null;
    }

    /**
     * Gets data matching specified path. The path can point to:
     * <p>
     * - simple property or type component (such as TYPE-CODE from {@code myString.TYPE-CODE})<br>
     * - ad-hoc attribute<br>
     * - referenced entity<br>
     * - any attribute of referenced entity<br>
     * <p>
     * Example paths: <br>
     * - myComponent.myAttribute<br>
     * - myTransaction.payer.name
     * <p>
     * {@link #getContext(String)}, {@link #getAppCtx(String)}, {@link #getCollection(String)} are available
     * to make obtaining result objects more convenient.
     *
     * @param path attribute path
     * @return mentioned above types
     */
    @Override
    public Object get(String path) {
        // An empty or null path means the current node: a value yields its raw object, a
        // collection a wrapper, anything else this context.
        if (isEmpty(path)) {
            if (property.isValue()) {
                return property.asValue().getObject();
            } else if (property.isCollection()) {
                return new AppCtxCollection(property.asCollection(), this);
            }
            return this;
        }
        // The whole path is tried as one ad-hoc key first, so a key containing dots wins over
        // splitting.
        Object obj = getAdhoc(path);
        if (obj != null) {
            return handle(obj);
        }
        // For "myTransaction.payer.name" name is "myTransaction" and subpath "payer.name"; dots
        // inside brackets do not split.
        String name = getFirstToken(path);
        String subpath = skipFirstToken(path);
        obj = getAdhoc(name);
        if (obj != null) {
            obj = handle(obj);
            // Only a context can take the remaining path; a plain ad-hoc value is returned as is.
            if (obj instanceof OblevikContext) {
                return ((OblevikContext) obj).get(subpath);
            }
            return obj;
        }
        // With checking on, name goes through of, which yields an adapter or a copy with checking
        // off whose get ends in find.
        if (checkAdapter && property != null) {
            obj = of(property).get(name);
        } else {
            obj = find(name);
        }
        if (obj != null) {
            return search(obj, subpath);
        }
        // No direct child matched, so the first ancestor with a child called name resolves the
        // subpath in a new linked context.
        for (Property prop = property; prop != null; prop = prop.getContainer()) {
            if (prop.has(name)) {
                Property p = prop.get(name);
                return new AppCtx(p).adhoc(this).get(subpath);
            }
        }
        // look for an enclosing compound entity whose type code matches the name
        for (Property prop = property; prop != null; prop = prop.getContainer()) {
            if (prop.isEntity()) {
                EntityProperty ep = prop.asEntity();
                TypeDef type = ep.getType();
                if (type.isCompound() && AsciiUtil.equalsIgnoreCase(type.getCode(), name)) {
                    return of(prop, this).get(subpath);
                }
            }
        }
        return null;
    }

    private Object search(Object obj, String subpath) {
        obj = handle(obj);
        if (obj instanceof OblevikContext) {
            return ((OblevikContext) obj).get(subpath);
        }
        return obj;
    }

    /**
     * A value becomes its raw value; an entity is returned as its Property and a reference as its
     * target, both wrapped later by handle in search; anything else is taken as a collection.
     */
    private Object find(String name) {
        Property child = getChild(name);
        if (child == null) {
            return null;
        }
        if (child.isValue()) {
            return handleValue(child);
        } else if (child.isEntity()) {
            return child;
        } else if (child.isRef()) {
            return child.getRefTarget();
        }
        return handleCollection(child);
    }

    /**
     * Tries a child reported by has, then a property declared by the compound type, then the
     * bracket query syntax of AppCtxHelper; null when property is null or nothing matches.
     */
    private Property getChild(String name) {
        Property p = null;
        if (property != null && property.has(name)) {
            p = property.get(name);
        }
        if (p == null && property != null) {
            TypeDef type = property.getType();
            if (type.isCompound() && type.getCompoundType().getProps().containsKey(name)) {
                p = property.get(name);
            }
        }
        if (p == null && property != null) {
            p = AppCtxHelper.get(property, name);
        }
        return p;
    }

    private Object handleValue(Property p) {
        ValueHolder holder = p.getHolder();
        return holder != null ? holder.getValue() : null;
    }

    private Object handleCollection(Property p) {
        return new AppCtxCollection(p.asCollection(), this);
    }

    @SuppressWarnings("WeakerAccess")
    public Object handle(Object obj) {
        return handle(obj, this);
    }

    @SuppressWarnings("WeakerAccess")
    public static Object handle(Object obj, AppCtx parent) {
        if (obj instanceof AppCtx) {
            return obj;
        } else if (obj instanceof Property) {
            Property p = (Property) obj;
            if (p.isCollection()) {
                return new AppCtxCollection(p.asCollection(), parent);
            } else {
                return new AppCtx(p).adhoc(parent);
            }
        }
        return obj;
    }

    /**
     * Gets AppCtx under specified path
     *
     * @param path path to object
     * @return AppCtx instance
     * @throws OblevikRuntimeException if AppCtx was not found under specified path
     */
    public AppCtx getAppCtx(String path) {
        Object obj = get(path);
        if (obj instanceof AppCtx) return (AppCtx) obj;
        throw new OblevikRuntimeException(String.format("Expected AppCtx under path [%s] but found: %s", path, classInfo(obj)));
    }

    @SuppressWarnings("WeakerAccess")
    public OblevikContext getContext(String path) {
        Object obj = get(path);
        if (obj instanceof OblevikContext) return (OblevikContext) obj;
        throw new OblevikRuntimeException(String.format("Expected OblevikContext under path [%s] but found: %s", path, classInfo(obj)));
    }

    public Iterable<AppCtx> getCollection(String path) {
        Object obj = get(path);
        if (obj instanceof Iterable) return (Iterable<AppCtx>) obj;
        throw new OblevikRuntimeException(String.format("Expected Iterable<AppCtx> under path [%s] but found: %s", path, classInfo(obj)));
    }

    public AppCtx sub(String path) {
        return getAppCtx(path);
    }

    public static PropertyAdapterResolver getAdapterResolver() {
        return adapterResolver;
    }

    @SuppressWarnings("WeakerAccess")
    public static void setAdapterResolver(PropertyAdapterResolver adapterResolver) {
        AppCtx.adapterResolver = adapterResolver;
    }

    @SuppressWarnings("WeakerAccess")
    public static void registerAdapter(String type, PropertyAdapterFactory factory) {
        if (adapterResolver != null) adapterResolver.registerAdapter(type, factory);
    }

    public static void unregisterAdapters() {
        if (adapterResolver != null) adapterResolver.unregisterAll();
    }

    /**
     * Returns this so a context can be created and linked in one expression.
     */
    protected AppCtx adhoc(OblevikContext ctx) {
        super.adhoc(ctx);
        return this;
    }

    @SuppressWarnings("WeakerAccess")
    protected static String getFirstToken(String path) {
        return AppCtxHelper.getFirstToken(path);
    }

    @SuppressWarnings("WeakerAccess")
    protected static String skipFirstToken(String path) {
        return AppCtxHelper.skipFirstToken(path);
    }

    private static String classInfo(Object obj) {
        if (obj != null) {
            return "[" + obj.getClass().getName() + "] with value: " + obj;
        }
        return "[null]";
    }

    private boolean isEmpty(String str) {
        return (str == null || str.length() == 0);
    }

    @Override
    public String toString() {
        return "AppCtx[prop=" + property + ", adhoc=" + getUserContext() + "]";
    }
}
