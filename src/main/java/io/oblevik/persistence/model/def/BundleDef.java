/*
 * Describes a bundle type: the root entity type, the set of entity types reachable from it, and
 * the tuple definitions that map types to tables. done() builds the name lookups that findType and
 * getTupleDef use. It must be called after the tuple defs are set. The root tuple def is kept
 * apart and is found only when the caller asks for it.
 */
package io.oblevik.persistence.model.def;

import io.oblevik.persistence.dao.TupleDef;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class BundleDef extends EntityType {

    public static final String BUNDLE_DEF_NAME = "Bundle";

    private TupleDef rootTupleDef;

    private List<TupleDef> tupleDefs;
    private Map<String, TupleDef> tupleDefMap;

    private List<EntityType> entityTypes;
    private Map<String, EntityType> entityTypeMap;

    public BundleDef() {
        super(BUNDLE_DEF_NAME);
    }

    public BundleDef(String name) {
        super(name);
    }

    @Override
    public BundleDef add(String propertyName, PropertyDef prop) {
        super.add(propertyName, prop);
        return this;
    }

    public List<TupleDef> getTupleDefs() {
        return tupleDefs;
    }

    public void setTupleDefs(Collection<TupleDef> tupleDefs) {
        this.tupleDefs = new ArrayList<>(tupleDefs);
    }

    /**
     * The scan fills a HashSet, so a type reached along several paths is recorded once.
     */
    public BundleDef done() {
        Set<EntityType> all = new HashSet<>();
        scanForEntityTypes(all, false);
        return done(all);
    }

    /**
     * Both maps are keyed by name; if two entries share a name, the later one in iteration order
     * wins. findType throws NullPointerException until this has run.
     */
    public BundleDef done(Collection<EntityType> values) {
        entityTypes = new ArrayList<>(values);
        entityTypeMap = new HashMap<>();
        for (EntityType type : entityTypes) {
            entityTypeMap.put(type.getName(), type);
        }
        // With no tuple defs set, an empty list is used, so getTupleDefs returns a non-null list
        // from here on.
        if (tupleDefs == null) {
            tupleDefs = new LinkedList<>();
        }
        tupleDefMap = new HashMap<>();
        for (TupleDef tdef : tupleDefs) {
            tupleDefMap.put(tdef.getEntityName(), tdef);
        }
        return this;
    }

    public List<EntityType> getAllEntityTypes() {
        return entityTypes;
    }

    public EntityType findType(String typeName) {
        return entityTypeMap.get(typeName);
    }

    public void setRootTupleDef(TupleDef rootTupleDef) {
        this.rootTupleDef = rootTupleDef;
    }

    public TupleDef getTupleDef(String typeName) {
        return getTupleDef(typeName, false);
    }

    /**
     * With checkRoot set, a name matching the root tuple def returns that def; otherwise only the
     * map from done() is searched. The lookup returns null before done() has run or when the name
     * is unknown.
     */
    public TupleDef getTupleDef(String typeName, boolean checkRoot) {
        if (checkRoot) {
            if (Objects.nonNull(rootTupleDef) && StringUtils.equals(typeName, rootTupleDef.getEntityName())) {
                return rootTupleDef;
            }
        }
        return tupleDefMap != null ? tupleDefMap.get(typeName) : null;
    }

    public TupleDef getRootTupleDef() {
        return rootTupleDef;
    }

    @Override
    public boolean isRoot() {
        return true;
    }

    public boolean hasExtraFields() {
        // Extra fields are the columns of the root tuple def; with no root def the count is 0.
        return rootTupleDef != null && rootTupleDef.getFieldCount() > 0;
    }

    public int getExtraFieldsCnt() {
        return rootTupleDef != null ? rootTupleDef.getFieldCount() : 0;
    }

    @Override
    public String toString() {
        return "BundleDef[" + props.keySet() + "]";
    }

}
