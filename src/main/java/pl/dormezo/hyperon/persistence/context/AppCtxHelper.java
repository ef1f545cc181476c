package pl.dormezo.hyperon.persistence.context;

import org.apache.commons.lang3.StringUtils;
import org.smartparam.engine.core.type.ValueHolder;

import pl.dormezo.hyperon.persistence.model.value.Property;
import pl.dormezo.hyperon.runtime.helper.TypeConverter;

public abstract class AppCtxHelper {

    private static final TypeConverter TYPE_CONVERTER = TypeConverter.getInstance();

    private AppCtxHelper() {
        throw new UnsupportedOperationException("helper class");
    }

    /**
     * Visits Array-style elements (query) in collection 'aom.docToActMap[colType="t1"]'.
     */
    public static Property get(Property property, String name) {
        // Matches a collection element by one "prop=value" condition. The first element that
        // matches is returned, and null is returned if nothing matches.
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
                        ValueHolder propValueHolder = qProp.getHolder();

                        // the query value is converted using the simple type of the queried property
                        ValueHolder qValueHolder = TYPE_CONVERTER.toHolder(qValue, qProp.getType().getSimpleType());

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
        // For a path with no separator the result is "". For example, "a.b.c" gives "b.c".
        return pos + 1 < path.length() ? path.substring(pos + 1) : "";
    }

    private static int getFirstTokenSeparatorPos(String path) {
        boolean atQuery = false;

        int pos = -1;
        int length = path.length();
        // Dots inside brackets are not separators. "m[k=a.b].n" splits at the dot after "]". If
        // there is no dot, the result is the path length.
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
        // A blank or missing bracket part gives null, which means there is no query.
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
