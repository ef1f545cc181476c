package io.oblevik.persistence.model.value;

/**
 * Anything that can stand for a reference to another property.
 */
public interface Handle {

    /**
     * The base Property returns false.
     */
    boolean isRef();

}
