/*
 * Turns a Bundle into a LobData holder and converts it to and from JSON with Jackson. A fragment
 * holds an entity's identity, owner, type and simple values. Values that a TupleDef maps to a
 * table column are left out of the fragment. Non-root entities each get their own fragment, the
 * bundle itself gets the root fragment, and ref handles become ExpRef entries. If the root
 * fragment reports itself empty, the LobData is built without it.
 */
package io.oblevik.persistence.marshaller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.oblevik.persistence.dao.TupleDef;
import io.oblevik.persistence.model.def.BundleDef;
import io.oblevik.persistence.model.value.Bundle;
import io.oblevik.persistence.model.value.EntityProperty;
import io.oblevik.persistence.model.value.Handle;
import io.oblevik.persistence.model.value.Property;
import io.oblevik.persistence.model.value.ValueProperty;
import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class BundleMarshaller {

    /**
     * A single static mapper is shared by every instance.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    public LobData getLobData(Bundle b) {
        BundleDef def = b.getDef();
        // Non-root fragments are built before the root fragment, and the refs are collected last.
        List<ExpFragment> fragments = prepareNonRootEntityFragments(b, def);
        ExpFragment exp = toFragment(b, def.getRootTupleDef());
        List<ExpRef> refs = findRefs(b);
        // If the root fragment has no content, a LobData without a root part is built instead of a
        // complete one.
        return exp.isNotEmpty()
                ? LobData.completeLobData(fragments, exp, refs)
                : LobData.withoutRootLobData(fragments, refs);
    }

    private List<ExpFragment> prepareNonRootEntityFragments(Bundle b, BundleDef def) {
        List<ExpFragment> fragments = new ArrayList<>();
        for (Property prop : b.getAll()) {
            // Only entity properties from the bundle's collection get fragments; other kinds of
            // property are skipped here.
            if (prop.isEntity()) {
                // This is null when the type has no tuple mapping, and in that case every simple
                // field goes into the fragment.
                TupleDef tupleDef = def.getTupleDef(prop.getTypeCode());
                ExpFragment exp = toFragment(prop.asEntity(), tupleDef);
                // A fragment is dropped only if all three hold: the type has a table mapping, the
                // fragment is empty, and it is not marked entities-only.
                if (tupleDef != null && !exp.isNotEmpty() && !exp.containsEntitiesOnly()) {
                    // if property has corresponding table mapping, empty fragments can be omitted
                    continue;
                }
                fragments.add(exp);
            }
        }
        return fragments;
    }

    private ExpFragment toFragment(EntityProperty ep, TupleDef tdef) {
        ExpFragment exp = new ExpFragment();
        exp.setId(ep.getId());
        exp.setName(ep.getName());
        exp.setPid(ep.getOwnerId());
        exp.setType(ep.getTypeCode());
        exp.setEntitiesOnly(ep.containsOnlyEntityFields());
        // An entity whose fields are all entities carries no simple values, so no field scan is
        // done for it.
        if (exp.containsEntitiesOnly()) {
            return exp;
        }
        addValueProperty(ep, tdef, exp);
        return exp;
    }

    private void addValueProperty(EntityProperty ep, TupleDef tdef, ExpFragment exp) {
        for (Map.Entry<String, Property> e : ep.getFields().entrySet()) {
            Property value = e.getValue();
            if (value instanceof ValueProperty) {
                String name = e.getKey(); // use prop name, not def name
                ValueProperty vp = value.asValue();
                // A field that has a column mapping is stored in its table, so it is not copied
                // into the LOB.
                if (tdef != null && tdef.hasMapping(name)) {
                    continue;
                }
                exp.addSimpleField(name, vp.getString());
            }
        }
    }

    public String marshall(Bundle bundle) {
        LobData lobData = getLobData(bundle);
        try {
            return OBJECT_MAPPER.writeValueAsString(lobData);
        } catch (JsonProcessingException e) {
            // Jackson's checked exception is wrapped in the unchecked project exception.
            throw new OblevikRuntimeException("failed to marshall bundle", e);
        }
    }

    public LobData unmarshall(String json) {
        return decode(json);
    }

    /**
     * Same as unmarshall; any read or parse failure becomes a OblevikRuntimeException.
     */
    public LobData decode(String json) {
        try {
            return OBJECT_MAPPER.readValue(json, LobData.class);
        } catch (IOException e) {
            throw new OblevikRuntimeException("failed to unmarshall bundle", e);
        }
    }

    /**
     * Each ref handle in the bundle's identity set becomes an ExpRef that records its own id, its
     * owner's id and the owner's property name.
     */
    private List<ExpRef> findRefs(Bundle b) {
        return b.identitySet()
                .getAll()
                .stream()
                .filter(Handle::isRef)
                .map(prop -> new ExpRef(prop.getId(), prop.getOwnerId(), prop.getOwnerPropertyName()))
                .collect(Collectors.toList());
    }

}
