/*
 * Holds the schema and the table and column names that DAO code uses when building SQL, with
 * defaults taken from the constants. It also resolves which table a bundle is stored in,
 * optionally qualified by the schema.
 */
package io.oblevik.persistence.dao;

import io.oblevik.persistence.model.def.BundleDef;
import io.oblevik.persistence.model.value.Bundle;

/**
 * Facility for schema, tables, columns, fields names configuration.
 */
public class DaoConfig {

    public static final String DEFAULT_BUNDLE_TABLE = "bundle";
    public static final String DEFAULT_BUNDLE_FK = "bundle_id";
    public static final String DEFAULT_PARENT_FK = "owner_id";
    public static final String DEFAULT_PROP_COLUMN = "owner_prop";

    /**
     * Null by default, in which case table names are returned without a schema prefix.
     */
    private String schema;
    private String bundleTable = DEFAULT_BUNDLE_TABLE;
    private String bundleColumn = DEFAULT_BUNDLE_FK;
    private String ownerColumn = DEFAULT_PARENT_FK;
    private String ownerPropertyColumn = DEFAULT_PROP_COLUMN;

    /**
     * A definition with a root tuple definition wins, and that tuple's table name is used. A null
     * definition, or one without a root tuple definition, falls back to the configured
     * bundleTable.
     */
    public String getBundleTable(BundleDef def) {
        if (def != null && def.getRootTupleDef() != null) {
            return def.getRootTupleDef().getTableName();
        }
        return bundleTable;
    }

    /**
     * A null bundle resolves the same way as a null definition, giving the configured bundleTable.
     */
    public String getBundleTable(Bundle bundle) {
        BundleDef def = bundle != null ? bundle.getDef() : null;
        return getBundleTable(def);
    }

    /**
     * Example: schema "app" and table "bundle" give "app.bundle"; with a null schema the table
     * comes back unchanged.
     */
    public String getFullTableName(String table) {
        return schema != null ? schema + "." + table : table;
    }

    /**
     * Resolves the table as getBundleTable(BundleDef) does, then qualifies it with the schema.
     */
    public String bundleTable(BundleDef def) {
        String table = getBundleTable(def);
        return getFullTableName(table);
    }

    public String bundleTable(Bundle bundle) {
        BundleDef def = bundle != null ? bundle.getDef() : null;
        return bundleTable(def);
    }

    /**
     * Qualifies only the configured bundleTable and ignores any root tuple definition.
     */
    public String bundleTable() {
        return getFullTableName(bundleTable);
    }

    public String getSchema() {
        return schema;
    }

    public String getBundleTable() {
        return bundleTable;
    }

    public String getBundleColumn() {
        return bundleColumn;
    }

    public String getOwnerColumn() {
        return ownerColumn;
    }

    public String getOwnerPropertyColumn() {
        return ownerPropertyColumn;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public void setBundleTable(String bundleTable) {
        this.bundleTable = bundleTable;
    }

    public void setBundleColumn(String bundleColumn) {
        this.bundleColumn = bundleColumn;
    }

    public void setOwnerColumn(String ownerColumn) {
        this.ownerColumn = ownerColumn;
    }

    public void setOwnerPropertyColumn(String ownerPropertyColumn) {
        this.ownerPropertyColumn = ownerPropertyColumn;
    }
}
