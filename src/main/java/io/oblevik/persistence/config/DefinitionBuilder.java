package io.oblevik.persistence.config;

import io.oblevik.persistence.dao.TupleDef;
import io.oblevik.persistence.dao.TuplePropertyDef;
import io.oblevik.persistence.model.def.BundleDef;
import io.oblevik.persistence.model.def.EntityType;
import io.oblevik.persistence.model.def.EntityTypeState;
import io.oblevik.persistence.model.def.PropertyDef;
import io.oblevik.persistence.model.def.TypeDef;
import io.oblevik.persistence.validation.TableNameValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects entities, attributes and column mappings as DefinitionParser or SandboxConverter reads
 * them, and builds the BundleDef at the end. Every call after startEntity applies to the entity
 * started last. Attribute types are resolved in build, once every entity name is known.
 */
public class DefinitionBuilder {

    private static final Logger log = LoggerFactory.getLogger(DefinitionBuilder.class);

    private final List<EntityData> entities = new ArrayList<>();
    /**
     * The entity started last. It is null until the first startEntity, so startEntity must come
     * before any other setter.
     */
    private EntityData entity;

    /**
     * A table name is validated here; null means the entity has no table and is stored as json.
     */
    public void startEntity(String name, String tableName, boolean root) {
        if (tableName != null) {
            // If validation throws, no entity is started, and later calls still apply to the
            // previous entity.
            TableNameValidator.validateTableName(tableName);
        }
        entity = new EntityData(name, tableName, root);
        entities.add(entity);
    }

    public void setEntityDescription(String description) {
        entity.description = description;
    }

    public void setEntityPersistence(EntityTypeState state) {
        entity.state = state;
    }

    /**
     * For a collection the type is the element type. An attribute set again replaces the earlier
     * one and keeps its position.
     */
    public void setAttr(String name, boolean collection, String type) {
        entity.attrs.put(name, new AttrData(name, collection, type));
    }

    /**
     * One column per attribute; a second mapping of the same attribute replaces the first.
     */
    public void setColumnMapping(String column, String type, String attrName) {
        // Keyed by attribute, not by column, so two attributes can map to the same column name.
        entity.columns.put(attrName, new TuplePropertyDef(column, type, attrName));
    }

    public void setAttrDescription(String attrName, String description) {
        // The attribute must already be set with setAttr; for an unknown name get returns null and
        // this line throws.
        entity.attrs.get(attrName).description = description;
    }

    public void setAttrPersistence(String attrName, EntityTypeState state) {
        // Same precondition as setAttrDescription: setAttr must have been called for this name.
        entity.attrs.get(attrName).state = state;
    }

    /**
     * The root entity becomes the BundleDef itself, and its table the root tuple def; with no root
     * a default "Bundle" root with no properties is used. Every other entity with a table gets a
     * tuple def. All non-root entities are listed as the definition's entity types, reachable from
     * the root or not.
     */
    public BundleDef build() {
        EntityData rootData = null;
        for (EntityData e : entities) {
            // With several roots the last one wins; the others are built as ordinary entities.
            if (e.root) {
                rootData = e;
            }
        }
        // Created before the loop below so the root's EntityData can reuse this very object as its
        // type.
        BundleDef def = rootData != null ? new BundleDef(rootData.name) : new BundleDef();

        // Two entities with the same name: the later one replaces the earlier here, so attribute
        // types resolve to the later one.
        Map<String, EntityType> typeMap = new HashMap<>();
        List<EntityType> types = new ArrayList<>();
        for (EntityData e : entities) {
            e.type = e == rootData ? def : new EntityType(e.name);
            e.type.setDescription(e.description);
            e.type.setState(e.state);
            typeMap.put(e.name, e.type);
            if (e != rootData) {
                types.add(e.type);
            }
        }

        // Second pass. Every entity type exists by now, so an attribute may name an entity started
        // after its owner.
        for (EntityData e : entities) {
            for (AttrData a : e.attrs.values()) {
                // A type naming a known entity is that entity type; anything else is a simple type
                // code.
                EntityType compound = typeMap.get(a.type);
                TypeDef type = compound != null ? new TypeDef(compound) : new TypeDef(a.type);
                // Attributes of a transient entity are transient too; the printer does not repeat
                // the flag on them.
                EntityTypeState state = e.state == EntityTypeState.TRANSIENT ? EntityTypeState.TRANSIENT : a.state;
                // Properties are added in setAttr order, which the LinkedHashMap keeps.
                e.type.add(a.name, new PropertyDef(type, a.collection, state, a.description));
            }
        }

        // Column mappings of an entity without a table are dropped.
        List<TupleDef> tupleDefs = new ArrayList<>();
        for (EntityData e : entities) {
            if (e.table != null) {
                // Columns come in the order of their first setColumnMapping call; a re-mapped
                // attribute keeps its first position.
                TupleDef tupleDef = new TupleDef(e.type, e.table, new ArrayList<>(e.columns.values()));
                if (e == rootData) {
                    def.setRootTupleDef(tupleDef);
                } else {
                    tupleDefs.add(tupleDef);
                }
            }
        }
        def.setTupleDefs(tupleDefs);
        def.done(types);
        log.debug("built definition {} with {} entity types and {} tuple defs", def.getName(), types.size(), tupleDefs.size());
        return def;
    }

    private static class EntityData {
        final String name;
        final String table;
        final boolean root;
        String description;
        /**
         * Persistent unless setEntityPersistence or setAttrPersistence says otherwise.
         */
        EntityTypeState state = EntityTypeState.PERSISTENT;
        final Map<String, AttrData> attrs = new LinkedHashMap<>();
        final Map<String, TuplePropertyDef> columns = new LinkedHashMap<>();
        EntityType type;

        EntityData(String name, String table, boolean root) {
            this.name = name;
            this.table = table;
            this.root = root;
        }
    }

    private static class AttrData {
        final String name;
        final boolean collection;
        final String type;
        String description;
        EntityTypeState state = EntityTypeState.PERSISTENT;

        AttrData(String name, boolean collection, String type) {
            this.name = name;
            this.collection = collection;
            this.type = type;
        }
    }
}
