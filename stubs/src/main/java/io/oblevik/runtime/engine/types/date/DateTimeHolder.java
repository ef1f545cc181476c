// Stand-in for the io.oblevik runtime engine: holder of a "datetime" value, kept as a
// java.util.Date in the default time zone.
package io.oblevik.runtime.engine.types.date;

import io.oblevik.runtime.engine.core.type.ValueHolder;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.Date;

/**
 * Text form: "yyyy-MM-dd HH:mm:ss", with ".SSS" appended when the milliseconds are not zero.
 * Parsing also accepts a date alone ("yyyy-MM-dd", start of day) and 1 to 9 fraction digits.
 */
public class DateTimeHolder extends ValueHolder {

    private static final DateTimeFormatter PARSER = new DateTimeFormatterBuilder()
            .appendPattern("uuuu-MM-dd")
            .optionalStart()
            .appendLiteral(' ')
            .appendPattern("HH:mm:ss")
            .optionalStart()
            .appendFraction(ChronoField.NANO_OF_SECOND, 1, 9, true)
            .optionalEnd()
            .optionalEnd()
            .parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
            .parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0)
            .parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0)
            .toFormatter();
    private static final DateTimeFormatter SECONDS = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss");
    private static final DateTimeFormatter MILLIS = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss.SSS");

    private final Date value;

    public DateTimeHolder(Date value) {
        this.value = toDatetime(value);
    }

    /**
     * Accepts null, a java.util.Date (including java.sql.Date and Timestamp, kept to the
     * millisecond), a LocalDate (start of day), a LocalDateTime or the text form; a blank string
     * gives null. Always returns a plain java.util.Date.
     */
    public static Date toDatetime(Object raw) {
        LocalDateTime ldt = toLocalDateTime(raw);
        return ldt == null ? null : Date.from(ldt.atZone(ZoneId.systemDefault()).toInstant());
    }

    static LocalDateTime toLocalDateTime(Object raw) {
        if (raw == null) {
            return null;
        } else if (raw instanceof Date) {
            // java.sql.Date does not support toInstant(), so go through the millisecond value
            return LocalDateTime.ofInstant(new Date(((Date) raw).getTime()).toInstant(), ZoneId.systemDefault());
        } else if (raw instanceof LocalDateTime) {
            return (LocalDateTime) raw;
        } else if (raw instanceof LocalDate) {
            return ((LocalDate) raw).atStartOfDay();
        } else if (raw instanceof String) {
            String text = ((String) raw).trim();
            if (text.isEmpty()) {
                return null;
            }
            try {
                return LocalDateTime.parse(text, PARSER);
            } catch (DateTimeParseException e) {
                throw new IllegalArgumentException("Not a date or datetime (yyyy-MM-dd[ HH:mm:ss[.SSS]]): " + text, e);
            }
        }
        throw new IllegalArgumentException("Cannot convert " + raw.getClass().getName() + " to datetime: " + raw);
    }

    @Override
    public Date getValue() {
        return value;
    }

    @Override
    protected String format(Object value) {
        LocalDateTime ldt = toLocalDateTime(value);
        return (ldt.getNano() / 1_000_000 == 0 ? SECONDS : MILLIS).format(ldt);
    }

    @Override
    protected Object convert(Object raw) {
        return toDatetime(raw);
    }
}
