// Stand-in for Mojang DataFixerUpper's JsonOps: the Gson JSON format for codecs.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Only this single instance exists here; the library's JsonOps also offers a compressed variant.
 */
public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
    }

    @Override
    public JsonElement empty() {
        return JsonNull.INSTANCE;
    }

    @Override
    public JsonElement createString(String value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createBoolean(boolean value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createInt(int value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createLong(long value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createFloat(float value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createDouble(double value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createList(List<JsonElement> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    @Override
    public JsonElement createMap(Map<String, JsonElement> values) {
        JsonObject object = new JsonObject();
        values.forEach(object::add);
        return object;
    }

    @Override
    public DataResult<String> getStringValue(JsonElement input) {
        if (input instanceof JsonPrimitive primitive && primitive.isString()) return DataResult.success(primitive.getAsString());
        return DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Number> getNumberValue(JsonElement input) {
        if (input instanceof JsonPrimitive primitive) {
            if (primitive.isNumber()) return DataResult.success(primitive.getAsNumber());
            if (primitive.isBoolean()) return DataResult.success(primitive.getAsBoolean() ? 1 : 0);
        }
        return DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(JsonElement input) {
        if (input instanceof JsonPrimitive primitive && primitive.isBoolean()) return DataResult.success(primitive.getAsBoolean());
        return DynamicOps.super.getBooleanValue(input);
    }

    @Override
    public DataResult<List<JsonElement>> getList(JsonElement input) {
        if (!(input instanceof JsonArray array)) return DataResult.error(() -> "Not a list: " + input);
        List<JsonElement> values = new ArrayList<>();
        array.forEach(values::add);
        return DataResult.success(values);
    }

    @Override
    public DataResult<Map<String, JsonElement>> getMap(JsonElement input) {
        if (!(input instanceof JsonObject object)) return DataResult.error(() -> "Not a map: " + input);
        Map<String, JsonElement> values = new LinkedHashMap<>();
        object.entrySet().forEach(entry -> values.put(entry.getKey(), entry.getValue()));
        return DataResult.success(values);
    }

    @Override
    public String toString() {
        return "JSON";
    }
}
