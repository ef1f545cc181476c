// Stand-in for the io.oblevik runtime engine: holder of a "string" value (also the holder for
// unknown type codes).
package io.oblevik.runtime.engine.types.string;

import io.oblevik.runtime.engine.core.type.ValueHolder;

public class StringHolder extends ValueHolder {

    private final String value;

    public StringHolder(String value) {
        this.value = value;
    }

    public static String toText(Object raw) {
        return raw == null ? null : raw.toString();
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    protected Object convert(Object raw) {
        return toText(raw);
    }

    @Override
    public int compareTo(ValueHolder other) {
        // Against a typed holder the text is converted to that holder's type, not the other way.
        if (other != null && !(other instanceof StringHolder) && value != null && !other.isNull()) {
            return -other.compareTo(this);
        }
        return super.compareTo(other);
    }
}
