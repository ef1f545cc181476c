package pl.dormezo.hyperon.persistence.helper;

import java.util.List;
import java.util.Map;

import pl.dormezo.hyperon.persistence.model.value.CollectionProperty;
import pl.dormezo.hyperon.persistence.model.value.ElementType;
import pl.dormezo.hyperon.persistence.model.value.EntityProperty;
import pl.dormezo.hyperon.persistence.model.value.Property;

/**
 * Depth-first, pre-order walk: each property is visited before its children.
 */
public class BundleWalker {

    private BundleWalker() {
    }

    public static void walk(Property root, PropertyVisitor visitor) {
        internalWalk(root, visitor);
    }

    private static void internalWalk(Property prop, PropertyVisitor visitor) {
        ElementType type = prop.getElementType();
        visitor.visit(prop, type);
        // References are visited but not followed, which keeps the walk from descending into their
        // targets or looping through cycles.
        if (prop.isRef()) {
            return;
        }
        if (type == ElementType.ENTITY) {
            EntityProperty ep = (EntityProperty) prop;
            for (Map.Entry<String, Property> entry : ep.getFields().entrySet()) {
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
        return path != null ? path + "." + name : name;
    }

    private static String toPath(String path, int index) {
        return path + "[" + index + "]";
    }
}
