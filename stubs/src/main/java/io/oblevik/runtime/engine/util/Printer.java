// Stand-in for the io.oblevik runtime engine: prints a titled list of items.
package io.oblevik.runtime.engine.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.function.Function;

public final class Printer {

    private static final String INDENT = "  ";

    private Printer() {
    }

    public static String print(Collection<?> items, String title) {
        return print(items, title, Integer.MAX_VALUE, null);
    }

    /**
     * Output: a line break, "title (size):", then each item on its own indented line, at most
     * maxItems of them followed by a "... (n more)" line. Items are printed with formatter, or
     * String.valueOf when it is null.
     */
    public static String print(Collection<?> items, String title, int maxItems, Function<Object, String> formatter) {
        String nl = Separator.DEFAULT.getValue();
        StringBuilder sb = new StringBuilder();
        sb.append(nl).append(title).append(" (").append(items.size()).append("):");
        Iterator<?> it = items.iterator();
        int printed = 0;
        while (it.hasNext() && printed < maxItems) {
            Object item = it.next();
            sb.append(nl).append(INDENT).append(formatter != null ? formatter.apply(item) : String.valueOf(item));
            printed++;
        }
        if (printed < items.size()) {
            sb.append(nl).append(INDENT).append("... (").append(items.size() - printed).append(" more)");
        }
        return sb.toString();
    }
}
