// Stand-in for React Native's JavaOnlyArray: a plain Java ReadableArray/WritableArray (React
// Native's own arrays are native code).
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Only strings and arrays can be pushed in this stub, unlike React Native's JavaOnlyArray, which
 * also takes null, booleans, numbers and maps.
 */
public class JavaOnlyArray implements WritableArray {
    private final List<Object> backingList;

    public JavaOnlyArray() {
        backingList = new ArrayList<>();
    }

    private JavaOnlyArray(List<?> values) {
        backingList = new ArrayList<>(values);
    }

    public static JavaOnlyArray from(List<?> values) {
        return new JavaOnlyArray(values);
    }

    public static JavaOnlyArray of(Object... values) {
        return new JavaOnlyArray(Arrays.asList(values));
    }

    @Override
    public int size() {
        return backingList.size();
    }

    @Override
    public String getString(int index) {
        return (String) backingList.get(index);
    }

    @Override
    public int getInt(int index) {
        return ((Number) backingList.get(index)).intValue();
    }

    @Override
    public ReadableMap getMap(int index) {
        return (ReadableMap) backingList.get(index);
    }

    @Override
    public ReadableArray getArray(int index) {
        return (ReadableArray) backingList.get(index);
    }

    @Override
    public void pushString(String value) {
        backingList.add(value);
    }

    @Override
    public void pushArray(ReadableArray array) {
        backingList.add(array);
    }

    public ArrayList<Object> toArrayList() {
        ArrayList<Object> list = new ArrayList<>();
        for (Object value : backingList) {
            if (value instanceof JavaOnlyMap) {
                value = ((JavaOnlyMap) value).toHashMap();
            } else if (value instanceof JavaOnlyArray) {
                value = ((JavaOnlyArray) value).toArrayList();
            }
            list.add(value);
        }
        return list;
    }

    @Override
    public String toString() {
        return backingList.toString();
    }
}
