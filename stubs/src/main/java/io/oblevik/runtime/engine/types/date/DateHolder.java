// Stand-in for the io.oblevik runtime engine: holder of a "date" value, kept as a
// java.util.Date at the start of the day in the default time zone.
package io.oblevik.runtime.engine.types.date;

import io.oblevik.runtime.engine.core.type.ValueHolder;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * Text form: "yyyy-MM-dd". Parsing accepts the same inputs as DateTimeHolder and drops the time.
 */
public class DateHolder extends ValueHolder {

    private final Date value;

    public DateHolder(Date value) {
        this.value = toDate(value);
    }

    public static Date toDate(Object raw) {
        LocalDateTime ldt = DateTimeHolder.toLocalDateTime(raw);
        return ldt == null ? null : Date.from(ldt.toLocalDate().atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    @Override
    public Date getValue() {
        return value;
    }

    @Override
    protected String format(Object value) {
        LocalDate date = DateTimeHolder.toLocalDateTime(value).toLocalDate();
        return date.toString();
    }

    @Override
    protected Object convert(Object raw) {
        return toDate(raw);
    }
}
