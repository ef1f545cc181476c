/*
 * Describes one attribute of a sandbox entity type: its name, whether it holds a simple value or
 * points to another entity type, whether it is a collection, and how it is bound for persistence.
 * The DAO fills it through setters, the of factory builds it directly, and bind sets the binding
 * from an enum constant. Persistence is derived from the binding code through
 * SandboxAttrGmoPersistence, so changing gmoBinding changes isPersistent, isTransient and
 * getPersistentState together.
 */
package io.oblevik.persistence.sandbox;

import io.oblevik.persistence.model.def.EntityTypeState;

import org.apache.commons.lang3.StringUtils;

public class GmoSandboxAttribute {

    private int id;
    private String name;
    private String description;
    /**
     * When set, the attribute counts as a simple type, and getType returns this value even if
     * entityType is also set.
     */
    private String simpleType; // simpleType or entityType
    private String entityType;
    private boolean collection;

    //persistent info
    private String gmoBinding;
    /**
     * Not derived from gmoBinding here; the factory sets it when a column name is given, and the
     * DAO sets it when the binding maps to a column.
     */
    private boolean columnMapping;
    private String columnName;

    //suggested values
    private GmoSandboxSuggestedValue suggestedValue;
    
  
    // ========================= public api =====================
    
    public void setDescription(String description) {
        // Null or blank descriptions are stored as null and others are trimmed, so "  x " becomes
        // "x".
        this.description = StringUtils.isNotBlank(description) ? description.trim() : null; 
    }
    
    public GmoSandboxAttribute bind(SandboxAttrGmoPersistence binding) {
        // Stores the constant's name as the binding code, the same text form the DAO reads from
        // the database, and returns this for chaining.
        setGmoBinding(binding.name());
        return this;
    }

    public boolean isSimpleType() {
        return this.simpleType != null;
    }

    public String getType() {
        // Example: with simpleType null and entityType Order, the result is Order.
        return isSimpleType() ? this.simpleType : this.entityType;
    }

    public boolean isPersistent() {
        // Decided only by the binding code, through SandboxAttrGmoPersistence.isGmoManaged.
        return SandboxAttrGmoPersistence.isGmoManaged(this.gmoBinding);
    }
    
    public EntityTypeState getPersistentState() {
        return isPersistent() ? EntityTypeState.PERSISTENT : EntityTypeState.TRANSIENT;
    }
        
    public boolean isTransient() {
        return !isPersistent();
    }

    @Override
    public String toString() {
        return this.name + "(" + getType() + ")";
    }

    // ======================= factory ========================
    
    public static GmoSandboxAttribute of(int id, String name, String simpleType, String entityType, boolean collection, String columnName) {
        GmoSandboxAttribute attr = new GmoSandboxAttribute();
        attr.setId(id);
        attr.setName(name);
        attr.setSimpleType(simpleType);
        attr.setEntityType(entityType);
        attr.setCollection(collection);
        // A non-null column name alone switches column mapping on; gmoBinding, description and
        // suggested value stay unset.
        attr.setColumnMapping(columnName != null);
        attr.setColumnName(columnName);
        return attr;
    }
    
    // ======================= getters / setters =====================
    
    public int getId() { 
        return this.id; 
    }
    
    public String getName() { 
        return this.name; 
    }
    
    public String getDescription() {
        return this.description; 
    }
    
    public String getSimpleType() { 
        return this.simpleType; 
    }
    
    public String getEntityType() { 
        return this.entityType; 
    }
    
    public boolean isCollection() { 
        return this.collection; 
    }
    
    public String getGmoBinding() { 
        return this.gmoBinding; 
    }
    
    public boolean isColumnMapping() { 
        return this.columnMapping; 
    }
    
    public String getColumnName() { 
        return this.columnName; 
    }
    
    public GmoSandboxSuggestedValue getSuggestedValue() { 
        return this.suggestedValue; 
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSimpleType(String simpleType) {
        this.simpleType = simpleType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public void setCollection(boolean collection) {
        this.collection = collection;
    }

    public void setGmoBinding(String gmoBinding) {
        this.gmoBinding = gmoBinding;
    }

    public void setColumnMapping(boolean columnMapping) {
        this.columnMapping = columnMapping;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public void setSuggestedValue(GmoSandboxSuggestedValue suggestedValue) {
        this.suggestedValue = suggestedValue;
    }

}
