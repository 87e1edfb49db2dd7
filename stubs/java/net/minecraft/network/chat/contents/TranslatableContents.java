// Stand-in for Minecraft's TranslatableContents: a translation key with its arguments, resolved through Language.
package net.minecraft.network.chat.contents;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

public final class TranslatableContents {
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    public String getFallback() {
        return fallback;
    }

    public Object[] getArgs() {
        return args;
    }

    @Override
    public String toString() {
        // toString here gives the translated text with the arguments filled in by String.format,
        // whereas Minecraft's gives a debug form naming the key and args.
        String pattern = Language.getInstance().getOrDefault(key, fallback == null ? key : fallback);
        Object[] values = new Object[args.length];
        for (int index = 0; index < args.length; index++)
            values[index] = args[index] instanceof Component component ? component.getString() : args[index];
        try {
            return String.format(pattern, values);
        } catch (java.util.IllegalFormatException error) {
            return pattern;
        }
    }
}
