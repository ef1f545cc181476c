/*
 * Renders a BundleDef back into the text form DefinitionParser reads. prepare copies the bundle
 * definition first and then every non-root entity type, sorted by name, into EntityData and
 * AttrData records, with attributes sorted by name and table and column names taken from the
 * matching TupleDef. print then writes each entity as a def line, its indented attribute lines and
 * an extra separator. In pretty mode the widest measured attribute line sets a column where @desc
 * texts line up.
 */
package io.oblevik.persistence.config;

import io.oblevik.persistence.dao.TupleDef;
import io.oblevik.persistence.dao.TuplePropertyDef;
import io.oblevik.persistence.model.def.BundleDef;
import io.oblevik.persistence.model.def.EntityType;
import io.oblevik.persistence.model.def.PropertyDef;
import io.oblevik.runtime.engine.util.Separator;
import io.oblevik.runtime.helper.StrUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefinitionPrinter {

    private final BundleDef def;
    /**
     * Non-root tuple definitions keyed by entity name; the root's comes from getRootTupleDef
     * instead.
     */
    private final Map<String, TupleDef> tupleDefMap = new HashMap<>();

    //state
    private final StringBuilder buf = new StringBuilder(1024);
    private boolean pretty;
    /**
     * Zero unless pretty, which disables all padding; in pretty mode prepare sets it to the
     * largest AttrData.length over all entities plus 3.
     */
    private int maxAttrLineLength;
    private EntityData entity;
    private List<EntityData> entities = new ArrayList<>();

    @Deprecated
    public DefinitionPrinter(BundleDef def) {
        this.def = def;
        List<TupleDef> tupleDefs = def.getTupleDefs();
        for (TupleDef t : tupleDefs) {
            tupleDefMap.put(t.getEntityName(), t);
        }
    }

    public static DefinitionPrinter standardPrinter(BundleDef def) {
        return new DefinitionPrinter(def);
    }

    public static DefinitionPrinter prettyPrinter(BundleDef def) {
        DefinitionPrinter definitionPrinter = standardPrinter(def);
        definitionPrinter.pretty = true;
        return definitionPrinter;
    }

    /**
     * If no description is provided, this method is exactly the same as calling {@link #print()}.
     * @param pretty Pretty print flag.
     * @return Formatted definition
     */
    @Deprecated
    public String print(boolean pretty) {
        // Sets the pretty flag on the instance, so it also holds for later print calls.
        this.pretty = pretty;
        return print();
    }

    public String print() {
        prepare();
        for (EntityData e : entities) {
            printEntity(e);
            for (AttrData a : e.attributes) {
                printAttr(a);
            }
            newline();
        }
        return buf.toString().trim();
    }

    private void printEntity(EntityData e) {
        // A transient entity gets @transient on its own line; the parser keeps that state and
        // applies it to the following def line.
        if (e.transientFlag) {
            buf.append(DefinitionKeyword.TOKEN_TRANSIENT);
            newline();
        }
        int len0 = buf.length();
        buf.append(DefinitionKeyword.TOKEN_DEF).append(' ').append(getTypeLabel(e));
        if (e.table != null) {
            buf.append(' ').append(DefinitionKeyword.TOKEN_TABLE).append(' ').append(e.table);
        }
        if (e.desc != null) {
            if (pretty) {
                // Entity lines pad to maxAttrLineLength - 5 before ' @desc': with
                // maxAttrLineLength 23 and a 10-character def line, 8 spaces are added. Lines
                // already that long get no padding.
                int len = buf.length() - len0;
                if (len < maxAttrLineLength - 5) {
                    buf.append(StrUtil.repeat(' ', maxAttrLineLength - len - 5));
                }
            }
            buf.append(' ').append(DefinitionKeyword.TOKEN_DESC).append(' ').append(e.desc);
        }
        newline();
    }

    private void printAttr(AttrData a) {
        int len0 = buf.length();
        buf.append(DefinitionKeyword.TOKEN_ATTR_INDENT);
        // Only transient attributes of a persistent entity get the marker; under a transient
        // entity no attribute is marked.
        if (a.transientFlag && !a.entity.transientFlag) {
            buf.append(DefinitionKeyword.TOKEN_TRANSIENT).append(' ');
        }
        buf.append(a.name).append(' ').append(a.type);
        if (a.collection) {
            buf.append(DefinitionKeyword.TOKEN_MULTI);
        }
        if (a.column != null) {
            buf.append(' ').append(DefinitionKeyword.TOKEN_COLUMN).append(' ').append(a.column);
        }
        if (a.desc != null) {
            if (pretty) {
                int len = buf.length() - len0;
                // With maxAttrLineLength 23 and a 12-character line (indent included, since len0
                // is taken before the indent), 10 spaces bring it to 22, so the following space
                // puts @desc at offset 23.
                if (len < maxAttrLineLength - 1) {
                    buf.append(StrUtil.repeat(' ', maxAttrLineLength - len - 1));
                }
            }
            buf.append(' ').append(DefinitionKeyword.TOKEN_DESC).append(' ').append(a.desc);
        }
        newline();
    }

    private void prepare() {
        List<EntityType> all = def.getAllEntityTypes();
        List<EntityType> types = orderTypes(all);
        // The bundle definition is prepared first and on its own because orderTypes drops every
        // root type.
        prepareEntity(def);
        for (EntityType type : types) {
            prepareEntity(type);
        }

        if (pretty) {
            for (EntityData e : entities) {
                maxAttrLineLength = Math.max(maxAttrLineLength, e.maxAttrLen);
            }
            maxAttrLineLength += 3;
        }
    }

    private List<EntityType> orderTypes(List<EntityType> types) {
        List<EntityType> list = new ArrayList<>(types.size());
        for (EntityType type : types) {
            if (!type.isRoot()) {
                list.add(type);
            }
        }
        // Sorts by name in natural String order, so uppercase names come before lowercase ones.
        list.sort(Comparator.comparing(EntityType::getName));
        return list;
    }

    private TupleDef getTupleDef(EntityType type) {
        if (type.isRoot()) {
            return def.getRootTupleDef();
        } else {
            // Entity types with no TupleDef give null, leaving table and column empty for them.
            return tupleDefMap.get(type.getName());
        }
    }

    private void prepareEntity(EntityType type) {
        TupleDef tupleDef = getTupleDef(type);
        prepareHeader(type, tupleDef);

        //add all attributes
        //order alphebetically
        String[] attrs = orderAttrs(type);
        for (String attrName : attrs) {
            PropertyDef attrDef = type.getProp(attrName);
            prepareAttr(attrName, attrDef, tupleDef);
        }
    }

    private String[] orderAttrs(EntityType type) {
        String[] attrs = new String[type.getPropCount()];
        type.getProps().keySet().toArray(attrs);
        Arrays.sort(attrs);
        return attrs;
    }

    private void prepareAttr(String name, PropertyDef def, TupleDef tupleDef) {
        // A null tupleDef or a property absent from it leaves the attribute without a column
        // clause.
        TuplePropertyDef tuplePropDef = tupleDef != null ? tupleDef.getProperty(name) : null;
        attr(name, def, tuplePropDef);
    }

    private void prepareHeader(EntityType type, TupleDef tupleDef) {
        entity = new EntityData();
        entity.root = type.isRoot();
        entity.transientFlag = type.isTransient();
        entity.name = type.getName();
        if (tupleDef != null) {
            entity.table = tupleDef.getTableName();
        }
        if (type.hasDescription()) {
            entity.desc = type.getDescription();
        }
        entities.add(entity);
    }

    private void attr(String name, PropertyDef def, TuplePropertyDef propertyDef) {
        AttrData attr = new AttrData();
        attr.transientFlag = def.isTransient();
        attr.name = name;
        attr.type = def.getType().getCode();
        attr.collection = def.isCollection();
        if (propertyDef != null) {
            attr.column = propertyDef.getColumn();
        }
        if (def.getDescription() != null) {
            attr.desc = def.getDescription();
        }
        entity.addAttribute(attr);
    }

    private void newline() {
        buf.append(Separator.DEFAULT.getValue());
    }

    private String getTypeLabel(EntityData e) {
        // Roots other than the bundle definition get a leading slash, which DefinitionParser
        // strips and reads as a root marker.
        if (e.root && !e.name.equals(BundleDef.BUNDLE_DEF_NAME)) {
            return "/" + e.name;
        } else {
            return e.name;
        }
    }

    //util - datas

    private static class EntityData {
        boolean root;
        boolean transientFlag;
        String name;
        String table;
        String desc;
        List<AttrData> attributes = new ArrayList<>();
        int maxAttrLen;

        /**
         * Sets the back-reference before measuring, because length() reads entity.transientFlag
         * and would fail on a null entity.
         */
        private void addAttribute(AttrData a) {
            attributes.add(a);
            a.entity = this;
            maxAttrLen = Math.max(maxAttrLen, a.length());
        }
    }

    private static class AttrData {
        EntityData entity;
        boolean transientFlag;
        String name;
        String type;
        boolean collection;
        String column;
        String desc;

        /**
         * Gives the width used for pretty alignment: for name id, type long, no column and not
         * transient it returns 2 + 2 + 4 + 2 = 10.
         */
        int length() {
            int len = len(DefinitionKeyword.TOKEN_ATTR_INDENT);
            len += transientFlag && !entity.transientFlag ? len(DefinitionKeyword.TOKEN_TRANSIENT) + 1 : 0;
            len += len(name) + len(type) + 2;
            len += collection ? 1 : 0;
            if (column != null) {
                // A column clause adds the keyword and column lengths plus 1; for column ORDER_ID
                // that is 6 + 8 + 1 = 15.
                len += len(DefinitionKeyword.TOKEN_COLUMN) + len(column) + 1;
            }
            return len;
        }

        /**
         * Treats null as length 0, so a null name, type or column does not throw here.
         */
        private static int len(String str) {
            return str != null ? str.length() : 0;
        }
    }
}
