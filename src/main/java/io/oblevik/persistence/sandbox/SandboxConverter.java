/*
 * Converts between sandbox entities and a BundleDef in both directions. createDef feeds each
 * entity and its attributes into one DefinitionBuilder in iteration order and builds once at the
 * end. createSandbox walks every entity type of the definition plus its root, and takes table
 * names and per-attribute persistence bindings from the definition's tuple mappings. The bindings
 * are SandboxAttrGmoPersistence names, and the column names kept on the attributes let createDef
 * restore column mappings.
 */
package io.oblevik.persistence.sandbox;

import io.oblevik.persistence.config.DefinitionBuilder;
import io.oblevik.persistence.dao.TupleDef;
import io.oblevik.persistence.dao.TuplePropertyDef;
import io.oblevik.persistence.model.def.BundleDef;
import io.oblevik.persistence.model.def.EntityType;
import io.oblevik.persistence.model.def.EntityTypeState;
import io.oblevik.persistence.model.def.PropertyDef;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class SandboxConverter {

    public BundleDef createDef(GmoSandbox sandbox) {
        return createDef(sandbox.getEntities());
    }

    public BundleDef createDef(Collection<GmoSandboxEntity> sandboxEntities) {

        DefinitionBuilder builder = new DefinitionBuilder();
        for (GmoSandboxEntity entity : sandboxEntities) {
            // startEntity opens the entity that the following description, persistence and
            // attribute calls apply to, so this call must come first for each entity.
            builder.startEntity(entity.getName(), entity.getTableName().orElse(null), entity.isRoot());
            builder.setEntityDescription(entity.getDesc());
            // Entity persistence is derived: PERSISTENT as soon as any attribute is persistent,
            // TRANSIENT otherwise.
            builder.setEntityPersistence(entity.isPersistent() ? EntityTypeState.PERSISTENT : EntityTypeState.TRANSIENT);

            for (GmoSandboxAttribute attr : entity.getAttributes()) {
                String type = attr.getType();
                builder.setAttr(attr.getName(), attr.isCollection(), type);
                // Only single-valued, simple-typed attributes that are flagged as column-mapped
                // get a column, so collections and entity references never do.
                if (attr.isColumnMapping() && attr.isSimpleType() && !attr.isCollection()) {
                    builder.setColumnMapping(columnName(attr), type, attr.getName());
                }
                builder.setAttrDescription(attr.getName(), attr.getDescription());
                builder.setAttrPersistence(attr.getName(), attr.getPersistentState());
            }


        }
        return builder.build();
    }

    public GmoSandbox createSandbox(BundleDef def) {
        // Uses sandbox id 0.
        return createSandbox(def, 0);
    }

    /**
     * Creates a new persistence sandbox based on given model definition.
     */
    public GmoSandbox createSandbox(BundleDef def, int sandboxId) {

        List<GmoSandboxEntity> entities = new ArrayList<>();

        for (EntityType type : def.getAllEntityTypes()) {
            String name = type.getName();
            TupleDef mapping = def.getTupleDef(name);
            GmoSandboxEntity entity = createSandboxEntity(type, mapping);
            entities.add(entity);
        }

        // The definition itself is passed as the root entity type, with the root tuple def
        // supplying its table, and the root is added after all other types.
        GmoSandboxEntity root = createSandboxEntity(def, def.getRootTupleDef());
        entities.add(root);

        return new GmoSandbox(sandboxId, entities);
    }

    private GmoSandboxEntity createSandboxEntity(EntityType type, TupleDef mapping) {
        String tableName = (mapping != null) ? mapping.getTableName() : null;
        // Every entity built here gets id 0.
        GmoSandboxEntity entity = new GmoSandboxEntity(0, type.getName(), type.getDescription(), tableName, type.isRoot());

        for (Map.Entry<String, PropertyDef> entry : type.getProps().entrySet()) {
            String attrName = entry.getKey();
            PropertyDef attrDef = entry.getValue();
            GmoSandboxAttribute attr = createSandboxAttr(type, attrName, attrDef, mapping);
            entity.addAttribute(attr);
        }
        return entity;
    }

    private GmoSandboxAttribute createSandboxAttr(EntityType type, String attrName, PropertyDef attrDef, TupleDef mapping) {
        GmoSandboxAttribute attr = new GmoSandboxAttribute();

        String attrType = attrDef.getType().getCode();
        attr.setName(attrName);
        attr.setDescription(attrDef.getDescription());
        // The type code goes to the simple-type or the entity-type slot according to the
        // definition, so an attribute that is neither gets both as null.
        attr.setSimpleType(attrDef.isSimpleType() ? attrType : null);
        attr.setEntityType(attrDef.isEntityType() ? attrType : null);
        attr.setCollection(attrDef.isCollection());

        // Transient attributes, and every attribute of a transient type, get NO. For example, a
        // simple attribute price in a mapped, persistent type whose mapping has a PRICE column
        // gets DB_COLUMN with column PRICE, and it would get GENERIC without that column.
        if (attrDef.isTransient() || type.isTransient()) {
            attr.setGmoBinding(SandboxAttrGmoPersistence.NO.name());
        } else {
            if (mapping == null) {
                // Without a tuple mapping there are no columns, so simple attributes become
                // GENERIC and all others YES. This relies on the simple type set above.
                attr.setGmoBinding(attr.isSimpleType() ? SandboxAttrGmoPersistence.GENERIC.name() : SandboxAttrGmoPersistence.YES.name());
            } else {
                TuplePropertyDef collMapping = mapping.getProperty(attrName);
                // References and collections are bound as YES whatever the mapping holds for them.
                if (attrDef.isEntityType() || attrDef.isCollection()) {
                    attr.setGmoBinding(SandboxAttrGmoPersistence.YES.name());
                } else {
                    if (collMapping != null) {
                        attr.setColumnMapping(true);
                        attr.setColumnName(collMapping.getColumn());
                        attr.setGmoBinding(SandboxAttrGmoPersistence.DB_COLUMN.name());
                    } else {
                        attr.setGmoBinding(SandboxAttrGmoPersistence.GENERIC.name());
                    }
                }
            }
        }
        return attr;
    }

    private String columnName(GmoSandboxAttribute attr) {
        // Falls back to the attribute name when no explicit column name was recorded.
        return (attr.getColumnName() != null) ? attr.getColumnName() : attr.getName();
    }

}
