/*
 * Immutable pair of a value provider name and its settings string, both set once in the
 * constructor and only read through the getters.
 */
package io.oblevik.persistence.sandbox;

public class GmoSandboxSuggestedValue {

    private final String valueProviderName;

    private final String valueProviderSettings;

    public String getValueProviderName() {
        return valueProviderName;
    }

    public String getValueProviderSettings() {
        return valueProviderSettings;
    }

    public GmoSandboxSuggestedValue(String valueProviderName, String valueProviderSettings) {

        this.valueProviderName = valueProviderName;
        this.valueProviderSettings = valueProviderSettings;
    }
}
