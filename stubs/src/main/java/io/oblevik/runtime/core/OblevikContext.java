// Stand-in for the io.oblevik runtime engine: a context holding ad-hoc values by name.
package io.oblevik.runtime.core;

import io.oblevik.runtime.helper.AsciiUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Ad-hoc values are kept in the user context map under lower-cased (ASCII) keys, so names match
 * case-insensitively. Subclasses add their own path resolution by overriding get.
 */
public class OblevikContext {

    private Map<String, Object> userContext;

    /**
     * Binds value under key; with overwrite false an existing value of the key is kept.
     */
    public OblevikContext with(String key, Object value, boolean overwrite) {
        String k = AsciiUtil.lowercase(key);
        if (overwrite || userContext == null || !userContext.containsKey(k)) {
            set(key, value);
        }
        return this;
    }

    public void set(String key, Object value) {
        if (userContext == null) {
            userContext = new HashMap<>();
        }
        userContext.put(AsciiUtil.lowercase(key), value);
    }

    /**
     * The ad-hoc value under path (the whole path is the key), or null if none.
     */
    public Object get(String path) {
        return userContext == null ? null : userContext.get(AsciiUtil.lowercase(path));
    }

    /**
     * The ad-hoc values by lower-cased key; null while none was set.
     */
    public Map<String, Object> getUserContext() {
        return userContext;
    }

    /**
     * Makes this context inherit ctx's ad-hoc values (copied; this context's own values win) and
     * returns this context. A null ctx changes nothing.
     */
    protected OblevikContext adhoc(OblevikContext ctx) {
        if (ctx != null && ctx.userContext != null) {
            Map<String, Object> merged = new HashMap<>(ctx.userContext);
            if (userContext != null) {
                merged.putAll(userContext);
            }
            userContext = merged;
        }
        return this;
    }
}
