// Stand-in for Minecraft's ComponentSerialization: the codec of chat components. A plain literal is a string;
// otherwise {"text"|"translate", "fallback", "with", "color", "bold", "italic", "extra"}.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.network.chat.contents.TranslatableContents;

public final class ComponentSerialization {
    public static final Codec<Component> CODEC = Codec.of(new Codec.Encoding<>() {
        public <T> DataResult<T> encode(Component input, DynamicOps<T> ops) {
            return DataResult.success(write(input, ops));
        }
    }, new Codec.Decoding<>() {
        public <T> DataResult<Component> decode(DynamicOps<T> ops, T input) {
            try {
                return DataResult.success(read(ops, input));
            } catch (IllegalArgumentException error) {
                return DataResult.error(error::getMessage);
            }
        }
    });

    private ComponentSerialization() {
    }

    private static <T> T write(Component component, DynamicOps<T> ops) {
        Object contents = component.getContents();
        if (contents instanceof String text && component.getSiblings().isEmpty() && component.getStyle().isEmpty())
            return ops.createString(text);
        Map<String, T> fields = new LinkedHashMap<>();
        if (contents instanceof TranslatableContents translatable) {
            fields.put("translate", ops.createString(translatable.getKey()));
            if (translatable.getFallback() != null) fields.put("fallback", ops.createString(translatable.getFallback()));
            if (translatable.getArgs().length > 0) {
                List<T> args = new ArrayList<>();
                for (Object arg : translatable.getArgs()) args.add(arg instanceof Component nested ? write(nested, ops) : ops.createString(String.valueOf(arg)));
                fields.put("with", ops.createList(args));
            }
        } else {
            fields.put("text", ops.createString(String.valueOf(contents)));
        }
        Style style = component.getStyle();
        // Colors are always written as #RRGGBB here; Minecraft writes the named formatting colors
        // by name, such as "red".
        if (style.getColor() != null) fields.put("color", ops.createString(String.format("#%06X", style.getColor())));
        if (style.isBold()) fields.put("bold", ops.createBoolean(true));
        if (style.isItalic()) fields.put("italic", ops.createBoolean(true));
        if (!component.getSiblings().isEmpty()) {
            List<T> extra = new ArrayList<>();
            for (Component sibling : component.getSiblings()) extra.add(write(sibling, ops));
            fields.put("extra", ops.createList(extra));
        }
        return ops.createMap(fields);
    }

    private static <T> Component read(DynamicOps<T> ops, T input) {
        var text = ops.getStringValue(input);
        if (text.isSuccess()) return Component.literal(text.getOrThrow());
        Map<String, T> fields = ops.getMap(input).getOrThrow(IllegalArgumentException::new);
        MutableComponent component;
        if (fields.containsKey("translate")) {
            String key = ops.getStringValue(fields.get("translate")).getOrThrow(IllegalArgumentException::new);
            String fallback = fields.containsKey("fallback") ? ops.getStringValue(fields.get("fallback")).getOrThrow(IllegalArgumentException::new) : null;
            List<Object> args = new ArrayList<>();
            if (fields.containsKey("with"))
                for (T arg : ops.getList(fields.get("with")).getOrThrow(IllegalArgumentException::new)) {
                    Component nested = read(ops, arg);
                    args.add(nested.getContents() instanceof String plain && nested.getSiblings().isEmpty() ? plain : nested);
                }
            component = fallback == null ? Component.translatable(key, args.toArray()) : Component.translatableWithFallback(key, fallback, args.toArray());
        } else if (fields.containsKey("text")) {
            component = Component.literal(ops.getStringValue(fields.get("text")).getOrThrow(IllegalArgumentException::new));
        } else {
            throw new IllegalArgumentException("Not a component: " + input);
        }
        Style style = Style.EMPTY;
        if (fields.containsKey("color")) {
            String color = ops.getStringValue(fields.get("color")).getOrThrow(IllegalArgumentException::new);
            // Named colors such as "red" are rejected here, while Minecraft's codec reads them as
            // well as the hex form.
            if (!color.matches("#[0-9a-fA-F]{6}")) throw new IllegalArgumentException("Invalid color " + color);
            style = style.withColor(Integer.parseInt(color.substring(1), 16));
        }
        if (fields.containsKey("bold")) style = style.withBold(ops.getBooleanValue(fields.get("bold")).getOrThrow(IllegalArgumentException::new));
        if (fields.containsKey("italic")) style = style.withItalic(ops.getBooleanValue(fields.get("italic")).getOrThrow(IllegalArgumentException::new));
        component.setStyle(style);
        if (fields.containsKey("extra"))
            for (T sibling : ops.getList(fields.get("extra")).getOrThrow(IllegalArgumentException::new)) component.append(read(ops, sibling));
        return component;
    }
}
