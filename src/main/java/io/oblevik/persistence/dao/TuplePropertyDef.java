package io.oblevik.persistence.dao;

/**
 * Maps one property of an entity to one column of its table.
 */
public class TuplePropertyDef {

    /**
     * Names are kept exactly as given; no validation or case change happens here.
     */
    private final String column;
    private final String type;
    private final String propertyName;

    /**
     * The type is the property's simple type code, used to read and convert the column value.
     */
    public TuplePropertyDef(String column, String type, String propertyName) {
        this.column = column;
        this.type = type;
        this.propertyName = propertyName;
    }

    public String getColumn() {
        return column;
    }

    public String getType() {
        return type;
    }

    public String getPropertyName() {
        return propertyName;
    }

    @Override
    public String toString() {
        // This property->column(type) form appears inside the property lists printed by TupleDef
        // and Tuple.
        return propertyName + "->" + column + "(" + type + ")";
    }
}
