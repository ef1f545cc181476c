package pl.dormezo.hyperon.persistence.context;

import java.util.Map;

import org.smartparam.engine.core.type.ValueHolder;

import pl.dormezo.hyperon.persistence.model.def.TypeDef;
import pl.dormezo.hyperon.persistence.model.value.EntityProperty;
import pl.dormezo.hyperon.persistence.model.value.Property;
import pl.dormezo.hyperon.runtime.core.HyperonContext;
import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;
import pl.dormezo.hyperon.runtime.helper.AsciiUtil;

/**
 * Kontekst aplikacji: m.in. kontekst Property + user adhoc.
 */
public class AppCtx extends HyperonContext {

    private static PropertyAdapterResolver adapterResolver = new PropertyAdapterResolver();

    protected Property property;

    /**
     * Flaga sprawdzania Property Adaptera.
     */
    private boolean checkAdapter = true;

    /**
     * Konstruktor AppCtx.
     *
     * @param property encja persistence
     */
    public AppCtx(Property property) {
        super();
        this.property = property;
    }

    /**
     * Konstruktor AppCtx.
     *
     * @param property encja persistence
     * @param checkAdapter false, aby nie używać Property Adaptera
     */
    public AppCtx(Property property, boolean checkAdapter) {
        super();
        this.property = property;
        this.checkAdapter = checkAdapter;
    }

    public AppCtx(Object... args) {
        super();
        initArgs(args);
    }

    /**
     * Registers an adhoc value under the key. The boolean passed to the superclass method is left
     * as given.
     */
    public AppCtx with(String key, Property prop) {
        super.with(key, prop, true);

        return this;
    }



    public AppCtx of(Property p) {
        return of(p, this);
    }

    /**
     * A registered adapter is preferred. Otherwise the context gets adapter checking turned off,
     * so its own get does not call of() again.
     */
    public static AppCtx of(Property p, AppCtx parent) {
        AppCtx adapter = adapterResolver.getAdapter(p);

        if (adapter != null) {
            return adapter.adhoc(parent);
        } else {
            return new AppCtx(p, false).adhoc(parent);
        }
    }


    private void initArgs(Object... args) {
        for (int argIndex = 0; argIndex < args.length; argIndex++) {
            var arg = args[argIndex];

            if (arg instanceof Property) {
                this.property = (Property) arg;
            } else if (arg instanceof String) {
                // adhocs: key followed by value
                String s = (String) arg;
                // A string key takes the next argument as its value. A trailing key with no value
                // throws ArrayIndexOutOfBoundsException.
                putAdhoc(s, args[++argIndex]);
            } else {
                throw new IllegalArgumentException("Unexpected argument passed to AppCtx constructor, arg index: " + argIndex);
            }
        }
    }

    private void putAdhoc(String key, Object value) {
        set(key, value);
    }

    private Object getAdhoc(String key) {
        Map<String, Object> adhoc = getUserContext();
        // Keys are lowercased on lookup, so adhoc names are matched case-insensitively as long as
        // they are stored lowercased.
        return adhoc != null ? adhoc.get(AsciiUtil.lowercase(key)) : null;
    }


    /**
     * Zwraca obiekt z AppCtx:
     *
     * 1. Sprawdza adhoc
     *
     * 2. Zwraca poszczególne dzieci z property (wartości, typy proste, typy złożone)
     *
     * 3. Jesli zapytanie za pomocą TYPU to zwraca element o danym KODZIE
     *
     * 4. Jesli zapytanie za pomocą wyrażenia warunkowego potrafi zapytać kolekcję i zwraca poszczególną encję
     * NP: skMst.adrTeryt[ulIDPref=pl].ulNazwa
     */
    @Override
    public Object get(String path) {
        // Lookup order for a path: an empty path returns the current node; then an exact adhoc for
        // the whole path; then an adhoc for the first token; then a child found through the
        // adapter or directly; then a child with that name on any container; and last an enclosing
        // compound entity whose type code equals the name.
        if (isEmpty(path)) {
            // data at current node
            if (property.isValue()) {
                return property.asValue().getObject();
            } else if (property.isCollection()) {
                return new AppCtxCollection(property.asCollection(), this);
            }
            return this;
        }

        Object obj = getAdhoc(path);
        if (obj != null) {
            // there is adhoc with exact path
            return handle(obj);
        }

        String name = getFirstToken(path);
        String subpath = skipFirstToken(path);

        obj = getAdhoc(name);
        if (obj != null) {
            // adhoc found
            obj = handle(obj);
            // For example, with an adhoc "x" holding a Property, the path "x.y" wraps it and
            // resolves "y" inside it.
            if (obj instanceof HyperonContext) {
                return ((HyperonContext) obj).get(subpath);
            }

            // there is no way to drill-down further, 'obj' is plain java object
            return obj;
        }

        // Outside adapter contexts this goes through of(property), which returns an adapter or a
        // non-checking AppCtx.
        if (checkAdapter) {
            // no adhoc found, look up the child through the property's adapter
            var adapter = of(property);
            obj = adapter.get(name);
        } else {
            obj = find(name);
        }

        if (obj != null) {
            return search(obj, subpath);
        }

        // search the containers for a child with this name
        for (Property prop = property; prop != null; prop = prop.getContainer()) {
            if (prop.has(name)) {
                Property p = prop.get(name);
                return new AppCtx(p).adhoc(this).get(subpath);
            }
        }

        // search the containers for an entity whose type code matches the name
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
        if (obj instanceof HyperonContext) {
            return ((HyperonContext) obj).get(subpath);
        }
        // 'obj' is plain java object
        return obj;
    }

    private Object find(String name) {
        Property child = getChild(name);
        if (child == null) {
            return null;
        }
        if (child.isValue()) {
            return handleValue(child);
        } else if (child.isEntity() ) {
            return child;
        }
        else if (child.isRef()) {
            return child.getRefTarget();
        } else {
            return handleCollection(child);
        }

    }

    private Property getChild(String name) {
        Property p = null;

        if (property != null && property.has(name)) {
            p = property.get(name);
        }
        // This also resolves names declared on the compound type even when property.has reported
        // them absent.
        if (p == null && property != null) { // might be parent
            TypeDef type = property.getType();
            if (type.isCompound() && type.getCompoundType().getProps().containsKey(name)) {
                p = property.get(name);
            }
        }
        if (p == null && property != null) {
            // The last fallback is a bracket query such as "list[code=A]".
            p = AppCtxHelper.get(property, name); // query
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


    public Object handle(Object obj) {
        return handle(obj, this);
    }

    /**
     * Properties become contexts linked to the parent. Collections become AppCtxCollection.
     * Everything else is returned unchanged.
     */
    public static Object handle(Object obj, AppCtx parent) {
        if (obj instanceof AppCtx) {
            return obj;
        } else if (obj instanceof Property) {
            Property p = (Property) obj;
            if (p.isCollection()) {
                return new AppCtxCollection(p.asCollection(), parent);
            } else {
                return new AppCtx((Property) obj).adhoc(parent);
            }
        } else {
            return obj;
        }
    }



    /**
     * Return value at 'path'.
     *
     * 'path' should point to an context, if not, an exception is thrown.
     */
    public AppCtx getAppCtx(String path) {
        Object obj = get(path);
        if (obj instanceof AppCtx) {
            return (AppCtx) obj;
        }

        // obj is wrong class
        throw new HyperonRuntimeException(String.format("Expected AppCtx under path [%s] but found: %s", path, classInfo(obj)));
    }

    /**
     * Return value at 'path'.
     *
     * 'path' should point to an context, if not, an exception is thrown.
     */
    public HyperonContext getContext(String path) {
        Object obj = get(path);
        if (obj instanceof HyperonContext) {
            return (HyperonContext) obj;
        }

        // obj is wrong class
        throw new HyperonRuntimeException(String.format("Expected HyperonContext under path [%s] but found: %s", path, classInfo(obj)));
    }

    /**
     * Return value at 'path'.
     *
     * 'path' should point to a collection of contexts, if not, an exception is thrown.
     */
    public Iterable<AppCtx> getCollection(String path) {
        Object obj = get(path);
        if (obj instanceof Iterable) {
            // The cast is unchecked. Any Iterable is accepted, whatever its element type.
            return (Iterable<AppCtx>) obj;
        }

        // obj is wrong class
        throw new HyperonRuntimeException(String.format("Expected Iterable<AppCtx> under path [%s] but found: %s", path, classInfo(obj)));
    }

    /**
     * Alias for getAppCtx(path).
     */
    public AppCtx sub(String path) {
        return getAppCtx(path);
    }

    public static PropertyAdapterResolver getAdapterResolver() {
        return adapterResolver;
    }

    /**
     * This is a static setting shared by every AppCtx. If it is set to null, of() will fail, and
     * register/unregister do nothing.
     */
    public static void setAdapterResolver(PropertyAdapterResolver adapterResolver) {
        AppCtx.adapterResolver = adapterResolver;
    }

    public static void registerAdapter(String type, PropertyAdapterFactory factory) {
        if (adapterResolver != null) {
            adapterResolver.registerAdapter(type, factory);
        }
    }

    public static void unregisterAdapters() {
        if (adapterResolver != null) {
            adapterResolver.unregisterAll();
        }
    }


    protected AppCtx adhoc(HyperonContext ctx) {
        super.adhoc(ctx);
        return this;
    }

    protected static String getFirstToken(String path) {
        return AppCtxHelper.getFirstToken(path);
    }

    protected static String skipFirstToken(String path) {
        return AppCtxHelper.skipFirstToken(path);
    }

    private static String classInfo(Object obj) {
        if (obj != null) {
            return "[" + obj.getClass().getName() + "] with value: " + obj;
        } else {
            return "[null]";
        }
    }

    private boolean isEmpty(String str) {
        return (str == null || str.length() == 0);
    }

    @Override
    public String toString() {
        return "AppCtx[prop=" + property + ", adhoc=" + getUserContext() + "]";
    }
}
