package com.veldavik.mobile.pplibrary.classes;

/**
 * A spinner entry: the name shown and the value it stands for.
 */
public class CustomSpinnerItem<K, V> {

    private final K name;
    private final V value;

    public CustomSpinnerItem(K name, V value) {
        this.name = name;
        this.value = value;
    }

    public K getName() {
        return name;
    }

    public V getValue() {
        return value;
    }
}
