/*
 * Walks a property tree depth first and calls the visitor on each property before its children. An
 * entity's fields are walked, and a collection's elements are walked in list order. A reference is
 * visited but never descended into.
 */
package io.oblevik.persistence.helper;

import io.oblevik.persistence.model.value.CollectionProperty;
import io.oblevik.persistence.model.value.ElementType;
import io.oblevik.persistence.model.value.EntityProperty;
import io.oblevik.persistence.model.value.Property;

import java.util.List;
import java.util.Map;

public class BundleWalker {

	private BundleWalker() {
		
	}
	
	public static void walk(Property root, PropertyVisitor visitor) {
		internalWalk(root, visitor);
	}
	private static void internalWalk(Property prop, PropertyVisitor visitor) {
		
		ElementType type = prop.getElementType();
		visitor.visit(prop, type);
		if (prop.isRef()) {
			/*
			 * stop here, following references could lead into a loop
			 */
			return;
		}
		// Properties that are neither entity nor collection, such as values, are visited without
		// any descent.
		if (type == ElementType.ENTITY) {
			EntityProperty ep = (EntityProperty) prop;
			for(Map.Entry<String, Property> entry: ep.getFields().entrySet()) {
				Property p = entry.getValue();
				internalWalk(p, visitor);
			}
		}
		if (type == ElementType.COLLECTION) {
			CollectionProperty cp = (CollectionProperty) prop;
			List<Property> elements = cp.getList();
			for (Property e : elements) {
				internalWalk(e, visitor);
			}
		}
	}
	private static String toPath(String path, String name) {
		return (path != null) ? (path + "." + name) : name;
	}
	private static String toPath(String path, int index) {
		return path + "[" + index + "]";
	}

}
