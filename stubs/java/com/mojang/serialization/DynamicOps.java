// Stand-in for Mojang DataFixerUpper's DynamicOps: builds and reads the values of one data format
// (JSON, NBT). Map keys are plain strings here.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

public interface DynamicOps<T> {
    T empty();

    T createString(String value);

    T createBoolean(boolean value);

    T createInt(int value);

    T createLong(long value);

    T createFloat(float value);

    T createDouble(double value);

    T createList(List<T> values);

    /** A map whose entries keep the given order. */
    T createMap(Map<String, T> values);

    DataResult<String> getStringValue(T input);

    DataResult<Number> getNumberValue(T input);

    default DataResult<Boolean> getBooleanValue(T input) {
        // Unlike DataFixerUpper's byteValue test, 256 gives true.
        return getNumberValue(input).map(number -> number.intValue() != 0);
    }

    DataResult<List<T>> getList(T input);

    DataResult<Map<String, T>> getMap(T input);
}
