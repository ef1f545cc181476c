/*
 * Holds one simple typed value as a ValueHolder and reads it back in many Java forms through
 * converter. Writes go through set, which converts a raw object into a holder of the property's
 * simple type, or through setValue; either one marks the property PERSISTENT. Copies share the
 * same holder. Equality compares the holders with compareTo and also compares the type. The id
 * reported is the owner's id, not one of its own.
 */
package io.oblevik.persistence.model.value;

import io.oblevik.persistence.exception.OblevikPersistenceUsageException;
import io.oblevik.persistence.model.def.TypeDef;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.engine.types.string.StringHolder;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

public class ValueProperty extends Property {

    /**
     * Stays null until a value is given or getValue first creates one; getObject, printValue and
     * equals treat null as no value.
     */
    private ValueHolder value; //simple value

    /**
     * Leaves the value null and the state unchanged, unlike the other constructors, which all go
     * through setValue.
     */
    public ValueProperty(String simpleType) {
        super(simpleType);
    }

    public ValueProperty(TypeDef type, ValueHolder holder) {
        super(type);
        setValue(holder);
    }

    public ValueProperty(String simpleType, ValueHolder holder) {
        this(simpleType);
        setValue(holder);
    }

    public ValueProperty(String simpleType, String text) {
        this(simpleType);
        setValue(new StringHolder(text));
    }

    /**
     * Lazily builds a holder by converting null to the simple type, so this getter never returns
     * null, while getHolder can.
     */
    public ValueHolder getValue() {
        // init if not exists
        if (this.value == null) {
            this.value = converter.toHolder(null, getSimpleType());
        }
        return value;
    }

    public Object getObject() {
        return this.value != null ? value.getValue() : null;
    }

    /**
     * Any assignment, even a null holder, sets the state to PERSISTENT.
     */
    public final void setValue(ValueHolder value) {
        this.value = value;
        this.state = EntityState.PERSISTENT;
    }

    public String getSimpleType() {
        return getType().getSimpleType();
    }

    @Override
    public Property deepcopy(boolean resetIds) {
        return deepcopyInternal(resetIds);
    }

    @Override
    protected Property deepcopyInternal() {
        // The copy shares this holder instance instead of copying it and, through setValue, starts
        // PERSISTENT; an unset value gives a copy with a null holder.
        return new ValueProperty(this.type, this.value);
    }

    @Override
    protected Property deepcopyInternal(boolean resetIds) {
        // resetIds is not used; the copy is built exactly as in the no-argument variant.
        return new ValueProperty(this.type, this.value);
    }

    @Override
    public void print(StringBuilder sb, int level, String prefix, String suffix) {
        write(sb, level, dot(), prefix, " = ", printValue(), "  (", this.type, ")");
    }

    private String printValue() {
        return this.value == null ? null : this.value.getString();
    }

    @Override
    protected Property removeChild(Property child) {
        throw new OblevikPersistenceUsageException("removing child element is not available for this type", this);
    }

    @Override
    public void set(Object value) {
        // The raw object is first converted into the holder kind matching getSimpleType, and that
        // new holder replaces the old one.
        setValue(converter.toHolder(value, getSimpleType()));
    }

    @Override
    public String getString() {
        return converter.getString(this.value);
    }


    @Override
    public Integer getInteger() {
        return converter.getInteger(this.value);
    }

    @Override
    public BigDecimal getDecimal() {
        return converter.getDecimal(this.value);
    }

    @Override
    public boolean booleanValue() {
        return converter.getBoolean(this.value);
    }

    @Override
    public Boolean getBoolean() {
        return converter.toBooleanHolder(this.value).getBoolean();
    }

    @Override
    public Date getDate() {
        return converter.getDate(this.value);
    }

    @Override
    public Date getDatetime() {
        return converter.getDatetime(this.value);
    }

    @Override
    public ValueHolder getHolder() {
        return this.value;
    }

    @Override
    public Long getLong() {
        return converter.toIntegerHolder(this.value).getLong();
    }

    @Override
    public double getNumber() {
        return converter.getNumber(this.value);
    }

    @Override
    public int intValue() {
        return converter.toIntegerHolder(this.value).intValue();
    }

    
    @Override
    public ElementType getElementType() {
        return ElementType.VALUE;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Builds the text with the same print used for tree output, at level 0 with the name as
        // prefix.
        print(sb, 0, this.name, getPath());
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ValueProperty)) return false;
        ValueProperty that = (ValueProperty) o;
        // Both holder and type must match; because holders are compared with compareTo, two
        // distinct holders that compare as 0 count as equal.
        return equalValue(this.value, that.value) && Objects.equals(this.type, that.type);
    }

    private boolean equalValue(ValueHolder v1, ValueHolder v2) {
        if (v1 == null || v2 == null) {
            // a null holder equals only another null holder
            return v1 == v2;
        }
        return v1.compareTo(v2) == 0;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public long getId() {
        // A value has no id of its own, so it reports its owner's id.
        return getOwnerId(); // owner id
    }

    @Override
    public boolean isValue() {
        return true;
    }

}
