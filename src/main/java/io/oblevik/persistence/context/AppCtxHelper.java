/*
 * Static path utilities for AppCtx: splitting a dotted path at its first separator outside
 * brackets, and resolving a bracketed query token to the first matching element of a collection
 * child. The private constructor throws, so the class is never instantiated.
 */
package io.oblevik.persistence.context;

import io.oblevik.persistence.model.value.Property;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.helper.TypeConverter;

import org.apache.commons.lang3.StringUtils;

public abstract class AppCtxHelper {
    private static final TypeConverter TYPE_CONVERTER = TypeConverter.getInstance();

    private AppCtxHelper() {
        throw new UnsupportedOperationException("helper class");
    }

    /**
     * For "persons[name=Mike]" the child "persons" must be a collection; each element's "name"
     * value is compared with "Mike" converted to that property's simple type, and the first equal
     * element is returned. Null when the bracket content is blank or missing, the collection is
     * absent, or nothing matches.
     */
    public static Property get(Property property, String name) { // name example: "persons[name=Mike]"
        String query = getQuery(name);
        if (query != null) {
            String propName = getPropName(name);
            Property childProp = getIfPresent(property, propName);
            if (childProp != null && childProp.isCollection()) {
                String qPropName = getQueryPropName(query);
                String qValue = getQueryValue(query);
                for (Property colElem : childProp) {
                    Property qProp = getIfPresent(colElem, qPropName);
                    if (qProp != null && qProp.isValue()) {
                        ValueHolder propValueHolder = qProp.getHolder(), qValueHolder = TYPE_CONVERTER.toHolder(qValue, qProp.getType().getSimpleType());
                        if (qValueHolder.compareTo(propValueHolder) == 0) {
                            return colElem;
                        }
                    }
                }
            }
        }
        return null;
    }

    public static String getFirstToken(String path) {
        return path.substring(0, getFirstTokenSeparatorPos(path));
    }

    public static String skipFirstToken(String path) {
        int pos = getFirstTokenSeparatorPos(path);
        // A trailing dot or no dot at all leaves an empty subpath.
        return pos + 1 < path.length() ? path.substring(pos + 1) : "";
    }

    /**
     * Returns the index of the first dot outside brackets, or the path length if there is none;
     * for "a[x=1.5].b" it is 8, giving token "a[x=1.5]" and subpath "b".
     */
    private static int getFirstTokenSeparatorPos(String path) {
        boolean atQuery = false;
        int pos = -1;
        int length = path.length();
        while (++pos < length) {
            char actChar = path.charAt(pos);
            if (actChar == '[') {
                atQuery = true;
            } else if (actChar == ']') {
                atQuery = false;
            } else if (actChar == '.' && !atQuery) {
                break;
            }
        }
        return pos;
    }

    private static String getPropName(String token) {
        return StringUtils.substringBefore(token, "[");
    }

    private static String getQuery(String token) {
        return StringUtils.trimToNull(StringUtils.substringBetween(token, "[", "]"));
    }

    private static String getQueryPropName(String query) {
        return StringUtils.trim(StringUtils.substringBefore(query, "="));
    }

    private static String getQueryValue(String query) {
        return StringUtils.trim(StringUtils.substringAfter(query, "="));
    }

    private static Property getIfPresent(Property property, String elemName) {
        return property.has(elemName) ? property.get(elemName) : null;
    }
}
