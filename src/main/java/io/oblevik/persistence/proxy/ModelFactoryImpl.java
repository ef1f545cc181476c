/*
 * Creates proxies of one class by calling that class's public constructor taking a Property. The
 * constructor is found reflectively and kept in a static cache shared by every factory instance. A
 * failure to find or call it surfaces as OblevikRuntimeException naming the proxy's simple class
 * name.
 */
package io.oblevik.persistence.proxy;

import io.oblevik.persistence.model.value.Property;
import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ModelFactoryImpl<T> implements ModelFactory<T>{

    /**
     * Keyed by proxy class; a concurrent map, so factories running on different threads can share
     * lookups.
     */
    private static Map<Class<?>, Constructor<?>> cache = new ConcurrentHashMap<>();

    private final Class<T> proxyClass;
    
    public ModelFactoryImpl(Class<T> proxyClass) {
        this.proxyClass = proxyClass;
    }

    @Override
    public T create(Property p) {
        try {
            // Exceptions thrown inside the constructor arrive wrapped in InvocationTargetException
            // and are rethrown with the element in the message.
            return getConstructor(proxyClass).newInstance(p);
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
            throw new OblevikRuntimeException(String.format("failed to create proxy [%s] for element: %s", proxyClass.getSimpleName(), p), e);
        }
    }

    private Constructor<T> getConstructor(Class<T> clazz) {
        Constructor<T> constr = (Constructor<T>) cache.get(clazz);
        if (constr == null) {
            constr = findConstructor();
            cache.put(clazz, constr);
        }
        return constr;
    }

    private Constructor<T> findConstructor() {
        try {
            return proxyClass.getConstructor(Property.class);
        } catch (NoSuchMethodException | RuntimeException e) {
            throw new OblevikRuntimeException(String.format("Failed to create Adapter [%s] for Property class", proxyClass.getSimpleName()), e);
        }
    }
    
}
