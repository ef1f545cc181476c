/*
 * Rebuilds a Bundle from its header, its lob data and the fetched tuples, and also computes a
 * structure hash and reference links over a built bundle. In merge, lob entity fragments become
 * entity properties, and the tuples join them in one BundleData. Shallow copies of the entities
 * are then combined with the tuple values into a map keyed by id. Next the property tree is built
 * from the bundle definition, header extra fields are set, and references are reattached last.
 * BundleWalker and PropertyVisitor supply the traversal used by computeHash and createRefLinks.
 */
package io.oblevik.persistence.helper;

import io.oblevik.persistence.dao.BundleHeader;
import io.oblevik.persistence.dao.Tuple;
import io.oblevik.persistence.dao.TupleProperty;
import io.oblevik.persistence.marshaller.ExpFragment;
import io.oblevik.persistence.marshaller.ExpRef;
import io.oblevik.persistence.marshaller.LobData;
import io.oblevik.persistence.model.def.BundleDef;
import io.oblevik.persistence.model.def.EntityType;
import io.oblevik.persistence.model.def.PropertyDef;
import io.oblevik.persistence.model.value.Bundle;
import io.oblevik.persistence.model.value.CollectionProperty;
import io.oblevik.persistence.model.value.ElementType;
import io.oblevik.persistence.model.value.EntityProperty;
import io.oblevik.persistence.model.value.Property;
import io.oblevik.persistence.model.value.RefProperty;
import io.oblevik.persistence.model.value.ValueProperty;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.helper.TypeConverter;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * reconstruct bundle from interpretation artifacts
 */
public class BundleHelper {
	
	private static final Logger log = LoggerFactory.getLogger(BundleHelper.class);
	private BundleHelper() {
		throw new IllegalStateException("Shouldn't create instance of this class.");
	}
	
	/**
	 * Shared converter that turns the string field values from lob fragments into typed value
	 * holders.
	 */
	public static final TypeConverter type = TypeConverter.getInstance();


	/**
	 * Tuples must be added to data before the inner merge, because fillEntitiesWithTupleData reads
	 * them back through data.getTupleMap().
	 */
	public static Bundle merge(BundleDef def, BundleHeader header, LobData lob, List<Tuple> tuples) {
		
		long bid = header.getId();
		int revision = header.getRevision();
		log.trace("creating bundle with id:{} and revision:{}", bid, revision);
		BundleData data = getBundleData(def, lob);
		
		addTupleData(tuples, data);
		Bundle bundle = merge(bid, revision, def, data);
		fillHeaderExtraFields(header, lob, bundle);
		reconstructReferences(lob, bundle);
		return bundle;
	}
	/*
	 * References are reconstructed after the whole property tree is built,
	 * so that both the owner and the target can be found in the bundle
	 */
	private static void reconstructReferences(LobData lob, Bundle bundle) {
		
		List<ExpRef> refs = lob.getRefs();
		log.debug("reconstructing {} references in bundle id:{}", refs.size(), bundle.getId());
		Instant start = Instant.now();
		for (ExpRef e : refs) {
			log.trace("reconstructing reference:{}", e);
			reconstructReference(bundle, e);
		}
		log.debug("reconstructing references in bundle id:{} finished", bundle.getId());
		if (log.isTraceEnabled()) {
			log.trace("execution time:{} ms", getExecutionTimeMillis(start));
		}
	}
	
	/**
	 * Owner and target are both looked up by id in the finished bundle, and holder is the owner's
	 * field that the reference names. A collection holder gets the target appended, while any
	 * other holder has its content replaced by the target.
	 */
	private static void reconstructReference(Bundle bundle, ExpRef ref) {
		
		long targetId = ref.getId();
		Property target = bundle.find(targetId);
		Property owner = bundle.find(ref.getOwnerId());
		Property holder = owner.get(ref.getOwnerProperty());
		if (holder.isCollection()) {
			holder.add(target);
		} else {
			holder.set(target);
		}
	}
	/**
	 * Tuple fields are applied before the lob root fields, so if both carry the same name, the lob
	 * root's set call comes last.
	 */
	private static void fillHeaderExtraFields(BundleHeader header, LobData lob, Bundle bundle) {
		
		log.debug("filling extra header fields in bundle id:{}", bundle.getId());
		if (header.getTuple() != null) {
			fillHeaderExtraFields(bundle, header.getTuple());
		}
		if (lob.getRoot() != null) {
			fillHeaderExtraFields(lob, bundle);
		}
		log.debug("filling extra header fields in bundle id:{} finished", bundle.getId());
	}
	
	private static void fillHeaderExtraFields(LobData lob, Bundle bundle) {
		
		if (log.isTraceEnabled()) {
			log.trace("filling extra fields in header from lob data:{}", lob);
		}
		// Each entry of the lob root's field map is passed to bundle.set as a name and value pair.
		lob.getRoot().getF().forEach(bundle::set);
		log.trace("filling extra fields in header from lob data finished");
	}
	
	private static BundleData getBundleData(BundleDef def, LobData lob) {
		
		log.trace("adding data from generic json");
		Instant start = Instant.now();
		
		BundleData data = buildBundleData(def, lob);
		
		if (log.isTraceEnabled()) {
			log.trace("adding data from generic json finished, time:{} ms", getExecutionTimeMillis(start));
		}
		return data;
	}
	
	private static long getExecutionTimeMillis(Instant start) {
		return Duration.between(start, Instant.now()).toMillis();
	}
	/**
	 * Each tuple is handed to data.add, so the merge step later finds them through data's tuple
	 * map.
	 */
	private static void addTupleData(List<Tuple> tuples, BundleData data) {
		
		log.debug("adding data from fetched tuples");
		Instant start = Instant.now();
		for (Tuple t : tuples) {
			data.add(t);
		}
		log.debug("adding data from fetched tuples finished");
		if (log.isTraceEnabled()) {
			log.trace("execution time:{}", getExecutionTimeMillis(start));
		}
	}
	/**
	 * build properties structure from expFragments
	 * @param def bundle definition
	 * @param lob lob data with fragments
	 * @return bundle data with entity properties
	 */
	public static BundleData buildBundleData(BundleDef def, LobData lob) {
		
		List<ExpFragment> fragments = lob.getEntities();
		BundleData data = new BundleData();
		for (ExpFragment frag : fragments) {
			if (log.isTraceEnabled()) {
				log.trace("constructing entity from fragment:{}", frag);
			}
			if (def.findType(frag.getType()) == null) {
				/*
				 * skip unknown types
				 */
				continue;
			}
			EntityProperty ep = createEntityPropertyFromGenericFragments(def, frag);
			if (log.isTraceEnabled()) {
				log.trace("constructed entity property:{}", ep);
			}
			data.add(ep);
		}
		return data;
	}
	private static EntityProperty createEntityPropertyFromGenericFragments(BundleDef def, ExpFragment frag) {
		// The fragment's pid becomes the owner id of the new entity, and the fragment's name
		// becomes the entity's name.
		EntityProperty ep = createEntity(frag.getId(), def.findType(frag.getType()), frag.getPid(), frag.getName());
		for (Map.Entry<String, String> entry : frag.getF().entrySet()) {
			String fieldName = entry.getKey();
			String fieldValue = entry.getValue();
			reconstructEntityField(ep, fieldName, fieldValue);
		}
		return ep;
	}
	/**
	 * Only fields that the entity's compound type defines are kept; any other field name is
	 * silently ignored.
	 */
	private static void reconstructEntityField(EntityProperty ep, String fieldName, String fieldValue) {
		
		log.trace("reconstructing field:{} with value:{} in entity with id:{}", fieldName, fieldValue, ep.getId());
		PropertyDef propDef = ep.getType().getCompoundType().getProp(fieldName);
		if (propDef != null) {
			log.trace("found property definition:{}", propDef);
			String simpleType = propDef.getSimpleType();
			log.trace("fieldName:{} has type:{}", fieldName, simpleType);
			// The raw string is converted according to the defined simple type, so the same text
			// can yield differently typed holders for differently typed fields.
			ValueHolder value = type.toHolder(fieldValue, simpleType);
			ValueProperty valueProperty = new ValueProperty(simpleType, value);
			if (log.isTraceEnabled()) {
				log.trace("constructed value property:{}", valueProperty);
			}
			ep.add(fieldName, valueProperty);
		}
	}
	
	/**
	 * Each tuple property is copied onto the bundle as a header field under its property name.
	 */
	private static void fillHeaderExtraFields(Bundle b, Tuple t) {
		
		if (log.isTraceEnabled()) {
			log.trace("filling extra fields in header from tuple:{}", t);
		}
		for (TupleProperty tp : t.getProperties()) {
			log.trace("setting header field:{} with value:{}", tp.getPropertyName(), tp.getValue());
			b.set(tp.getPropertyName(), tp.getValue());
		}
		log.trace("filling extra fields in header from tuple finished");
		
	}
	/**
	 * Entities from the lob data and from the tuples are merged by id, and then the tree is
	 * rebuilt from the definition starting at the bundle itself.
	 */
	private static Bundle merge(long bundleId, int revision, BundleDef bundleDef, BundleData data) {
		
		log.debug("merging all data for bundleId:{} and revision:{}", bundleId, revision);
		
		Instant start = Instant.now();
		
		Map<Long, EntityProperty> result = initMergeWithShallowCopy(data);
		fillEntitiesWithTupleData(data, result);
		
		// The Bundle is passed below as the root EntityProperty, and its BundleDef serves as the
		// root EntityType.
		Bundle b = new Bundle(bundleDef, bundleId, revision);
		reconstructAllProperties(b, bundleDef, data);
		
		log.debug("merging all data for bundleId:{} and revision:{} finished", bundleId, revision);
		if (log.isTraceEnabled()) {
			log.trace("execution time:{}", getExecutionTimeMillis(start));
		}
		return b;
	}
	/**
	 * A tuple whose id has no entity yet creates a new entity from the tuple's own definition. An
	 * existing entity is renamed only when the tuple carries a collection name. For example, lob
	 * entity 7 plus tuple 7 with collection name "items" yields entity 7 named "items" that holds
	 * the tuple's values.
	 */
	private static void fillEntitiesWithTupleData(BundleData data, Map<Long, EntityProperty> result) {
		
		Collection<Tuple> tuples = data.getTupleMap().values();
		log.trace("adding info from tuples, tuples size:{}", tuples.size());
		Instant startTime = Instant.now();
		for (Tuple t : tuples) {
			
			long id = t.getId();
			if (log.isTraceEnabled()) {
				log.trace("filling from tuple:{}", t);
			}
			
			EntityProperty prop = result.get(id);
			if (prop == null) {
				prop = createEntityFromTuple(t);
				result.put(id, prop);
			} else
				if (t.getCollectionName() != null) {
					prop.setName(t.getCollectionName());
				}
			// This runs in both branches, so tuple values are added to entities that came from the
			// lob as well.
			fillValueFields(t.getProperties(), prop);
		}
		if (log.isTraceEnabled()) {
			log.trace("filling tuple data finished, time:{} ms", getExecutionTimeMillis(startTime));
		}
	}
	private static EntityProperty createEntityFromTuple(Tuple t) {
		return createEntity(t.getId(), t.getDef().getEntityType(), t.getOwnerId(), t.getCollectionName());
	}
	private static EntityProperty createEntity(long id, EntityType entityType, long ownerId, String name) {
		EntityProperty prop = new EntityProperty(id, entityType);
		prop.setOwnerId(ownerId);
		prop.setName(name);
		
		return prop;
	}
	/**
	 * Each tuple column becomes a ValueProperty that keeps the tuple's declared type and raw
	 * value, without any string conversion.
	 */
	private static void fillValueFields(List<TupleProperty> properties, EntityProperty prop) {
		for (TupleProperty field : properties) {
			ValueProperty value = new ValueProperty(field.getType(), field.getValue());
			prop.add(field.getPropertyName(), value);
		}
	}
	/*
	 * init entities "from scratch"
	 * those entities provide "base" for reconstruction of
	 * nested structures (links to entities, collections and so on)
	 */
	private static Map<Long, EntityProperty> initMergeWithShallowCopy(BundleData data) {
		
		Collection<EntityProperty> props = data.getPropMap().values();
		// The map comes from data itself, so the copies put into it stay reachable through data
		// after this method returns.
		Map<Long, EntityProperty> result = data.getResult();
		log.debug("initializing merge with entities shallow copy");
		Instant startTime = Instant.now();
		for (EntityProperty ep : props) {
			EntityProperty prop = shallowCopy(ep);
			result.put(prop.getId(), prop);
		}
		log.debug("initializing merge with entities shallow copy finished");
		if (log.isTraceEnabled()) {
			log.trace("execution time:{} ms", getExecutionTimeMillis(startTime));
		}
		return result;
	}
	/**
	 * Only value fields are copied, each through deepcopy(false). Entity, collection and reference
	 * fields are left out, so they are attached again during reconstruction or reference
	 * rebuilding.
	 */
	private static EntityProperty shallowCopy(EntityProperty ep) {
		
		if (log.isTraceEnabled()) {
			log.trace("creating shallow copy of entity property:{}", ep);
		}
		EntityProperty copy = new EntityProperty(ep.getId(), ep.getType().getCompoundType());
		for (Map.Entry<String, Property> e : ep.getFields().entrySet()) {
			if (e.getValue().isValue()) {
				String name = e.getKey();
				ValueProperty value = e.getValue().asValue();
				copy.add(name, value.deepcopy(false));
			}
		}
		copy.setName(ep.getName());
		copy.setOwnerId(ep.getOwnerId());
		if (log.isTraceEnabled()) {
			log.trace("created shallow copy:{}", copy);
		}
		return copy;
	}
	/**
	 * This walks the definition, not the data, so only properties the type declares are attached.
	 * It recurses into every found child entity and collection element.
	 */
	private static void reconstructAllProperties(EntityProperty prop, EntityType def, BundleData data) {
		
		long propId = prop.getId();
		Map<String, PropertyDef> propDefs = def.getProps();
		
		propDefs.forEach((name, propDef) -> {
			if (log.isTraceEnabled()) {
				log.trace("reconstructing property:{} with definition:{}", name, propDef);
			}
			// The collection is added to the entity even when no elements are found. A collection
			// definition whose elements are not entities matches neither this branch nor the one
			// below, so it adds nothing.
			if (propDef.isCollection() && propDef.isEntityType()) {
				/*
				 * handle entity collection
				 */
				log.trace("reconstructing collection property with name:{}", name);
				CollectionProperty coll = createCollectionProperty(name, propDef);
				List<EntityProperty> elements = data.findCollectionElements(propId, name);
				for (EntityProperty element : elements) {
					reconstructAllProperties(element, propDef.getComponentDef().getEntityType(), data);
					coll.add(element);
				}
				log.trace("collection property with name:{} reconstructed", name);
				prop.add(name, coll);
			}
			if (!propDef.isCollection()) {
				/*
				 * handle entity reference (single)
				 */
				if (propDef.isEntityType()) {
					log.trace("reconstructing entity property with name:{}", name);
					EntityType entityType = propDef.getEntityType();
					EntityProperty child = data.findEntityProperty(propId, entityType, name);
					if (child != null) {
						if (log.isTraceEnabled()) {
							log.trace("found existing entity property:{}", child);
						}
						// The child is attached before recursing, and it is skipped entirely when
						// data has no entity for this owner id, type and name.
						prop.add(name, child);
						reconstructAllProperties(child, entityType, data);
					}
					log.trace("entity property with name:{} reconstructed", name);
				} else
					/*
					 * handle value
					 */
					if (propDef.isSimpleType()) {
						log.trace("reconstructing simple property with name:{}", name);
						// The lookup key is the owner id together with the entity's name, the type
						// name, the simple type and the field name.
						Property field = data.findSimpleProperty(propId, prop.getName(), def.getName(), propDef.getSimpleType(), name);
						if (field != null) {
							if (log.isTraceEnabled()) {
								log.trace("found existing property:{}", field);
							}
							prop.add(name, field);
						}
						log.trace("simple property with name:{} reconstructed", name);
					}
			}
		});
	}
	private static CollectionProperty createCollectionProperty(String name, PropertyDef propDef) {
		
		CollectionProperty coll = new CollectionProperty(propDef.getType());
		coll.setName(name);
		return coll;
	}
	
	/**
	 * Computes hash of the given property and everything reachable from it
	 * (references are not followed).
	 * 
	 * @param prop root of the walked structure
	 * @return bundle hash
	 */
	public static int computeHash(Property prop) {
		
		List<Integer> list = new ArrayList<Integer>();
		BundleWalker.walk(prop, new PropertyVisitor() {
			
			@Override
			public void visit(Property p, ElementType type) {
				
				if (p.isRef() || p.isValue() || p.isEntity()) {
					int hash = Objects.hash(p.getId(), p.getPath(), type);
					if (p.isRef()) {
						list.add(Objects.hash(hash, p.getOwnerId(), p.getOwnerPropertyName(),
								p.getRefTarget().getRefCount()));
					} else
						if (p.isValue() && notnull((p.asValue()))) {
							list.add(Objects.hash(hash, hash(p.asValue())));
						} else
							if (p.isEntity()) {
								list.add(Objects.hash(hash, p.getOwnerId(), p.getOwnerPropertyName(),
										p.getParentName(), p.getTypeCode()));
							}
				}
			}
		});
		// Sorting makes the result independent of the order in which fields and elements are
		// visited.
		Collections.sort(list);
		return Objects.hash(list.toArray());
	}
	
	private static int hash(ValueProperty p) {
		// A null property or null holder hashes to 0; otherwise the held value's hashCode is used.
		return (p == null || p.getHolder() == null) ? 0 : Objects.hashCode(p.getHolder().getValue());
	}
	private static boolean notnull(ValueProperty p) {
		return (! (p == null || p.getHolder() == null || p.getHolder().getValue() == null));
	}
	
	/**
	 * collect links between bundle elements
	 * @param prop root property or property whose subtree is searched
	 * @return links of found references
	 */
	public static List<RefLink> createRefLinks(Property prop) {
		
		List<RefLink> list = new LinkedList<RefLink>();
		if (prop.isRoot()) {
			for (Property p : prop.bundle().getAll()) {
				if (p.isRef()) {
					list.add(toRefLink(p));
				}
			}
		} else {
			prop.traverse(new PropertyVisitor() {
				
				@Override
				public void visit(Property p, ElementType type) {
					if (p.isRef()) {
						list.add(toRefLink(p));
					}
				}
			});
		}
		return list;
	}
	private static RefLink toRefLink(Property p) {
		
		RefProperty ref = p.asRef();
		RefLink link = new RefLink(ref);
		Property target = ref.getRefTarget();
		Property refContainer = ref.getContainer();
		if (refContainer.isCollection()) {
			// The reference's position within its containing list is recorded only when the
			// container is a collection.
			link.setRefIndex(Property.indexOf(refContainer.asCollection().getList(), ref));
		}
		
		link.setRefCanonicalPath(p.getCanonicalPath());
		link.setTargetCanonicalPath(target.getCanonicalPath());
		return link;
	}

}
