/*
 * Holds one entity of a persistence sandbox: its id, name, description, optional table name, root
 * flag and a growable list of attributes kept in insertion order. Attributes are added after
 * construction through addAttribute and looked up by id or by name with a linear scan that returns
 * the first match or null. Persistence is not stored but derived on each call: the entity is
 * persistent as soon as any attribute is, and transient otherwise, including when it has no
 * attributes.
 */
package io.oblevik.persistence.sandbox;

import io.oblevik.runtime.helper.StrUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class GmoSandboxEntity  {

    private  final int id;

    private  final String name;

    private  final String desc;

    private  final List<GmoSandboxAttribute> attributes = new ArrayList<>();

    private  final String tableName;

    private final boolean root;

    public GmoSandboxEntity(int id, String name, String desc, String tableName, boolean root) {
        this.id = id;
        this.name = name;
        this.desc = desc;
        // A blank table name is stored as null, so getTableName yields an empty Optional and
        // toStringInline leaves out the table part.
        this.tableName = normalizeTableName(tableName);
        this.root = root;
    }

    public void addAttribute(GmoSandboxAttribute attr) {
        this.attributes.add(attr);
    }

    public GmoSandboxAttribute findAttribute(int attrId) {
        for (GmoSandboxAttribute attr : attributes) {
            if (attr.getId() == attrId) {
                return attr;
            }
        }
        return null;
    }

    public GmoSandboxAttribute findAttribute(String name) {
        for (GmoSandboxAttribute attr : this.attributes) {
            if (attr.getName().equals(name)) {
                return attr;
            }
        }
        return null;
    }

    /**
     * Scans in list order and stops at the first persistent attribute, so an empty list gives
     * false.
     */
    public boolean isPersistent() {
        for (GmoSandboxAttribute attr : this.attributes) {
            if (attr.isPersistent()) {
                return true;
            }
        }
        return false;
    }

    public boolean isTransient() {
        return !isPersistent();
    }
	
	public  Optional<String> getTableName() {
        return Optional.ofNullable(tableName);
    }

    @Override
    public String toString() {
        return "GmoSandboxEntity#" + id + "[" +  name + ", table=" + tableName + ", root=" + root + "]";
    }

    public String toStringInline() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.name);
        if (this.root) {
            sb.append(" (root)");
        }
        if (tableName != null) {
            sb.append(" (tab ").append(this.tableName).append(')');
        }
        // Every attribute is followed by ", ", including the last, so two attributes a and b give
        // "X attrs: a, b, ".
        sb.append(" attrs: ");
        for (GmoSandboxAttribute attr : this.attributes) {
            sb.append(attr).append(", ");
        }
        return sb.toString();
    }

    private String normalizeTableName(String table) {
        return StrUtil.isBlank(table) ? null : table;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Returns the internal list itself, so changes made through it affect the lookups and
     * isPersistent.
     */
    public List<GmoSandboxAttribute> getAttributes() {
        return attributes;
    }

    public boolean isRoot() {
        return root;
    }

}
