// Stand-in for Minecraft's TagParser: reads the text form of NBT (SNBT) that the tags' toString writes:
// {key:value,...}, [a,b], "text", 1b 2s 3 4L 5.0f 6.0d, true/false.
package net.minecraft.nbt;

public final class TagParser {
    private final String text;
    private int cursor;

    private TagParser(String text) {
        this.text = text;
    }

    /**
     * Malformed text throws IllegalArgumentException here, while Minecraft's parser throws the
     * checked CommandSyntaxException.
     */
    public static CompoundTag parseCompoundFully(String text) {
        TagParser parser = new TagParser(text);
        Tag tag = parser.value();
        parser.skipSpaces();
        if (parser.cursor != text.length()) throw parser.error("Trailing data");
        if (!(tag instanceof CompoundTag compound)) throw parser.error("Expected a compound");
        return compound;
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException(message + " at position " + cursor + ": " + text);
    }

    private void skipSpaces() {
        while (cursor < text.length() && Character.isWhitespace(text.charAt(cursor))) cursor++;
    }

    private char peek() {
        skipSpaces();
        if (cursor >= text.length()) throw error("Unexpected end");
        return text.charAt(cursor);
    }

    private void expect(char expected) {
        if (peek() != expected) throw error("Expected '" + expected + "'");
        cursor++;
    }

    private Tag value() {
        char next = peek();
        if (next == '{') return compound();
        if (next == '[') return list();
        if (next == '"' || next == '\'') return new StringTag(quoted());
        return literal(unquoted());
    }

    private CompoundTag compound() {
        expect('{');
        CompoundTag compound = new CompoundTag();
        if (peek() == '}') {
            cursor++;
            return compound;
        }
        while (true) {
            char next = peek();
            String key = next == '"' || next == '\'' ? quoted() : unquoted();
            if (key.isEmpty()) throw error("Expected a key");
            expect(':');
            compound.put(key, value());
            if (peek() == ',') {
                cursor++;
                continue;
            }
            expect('}');
            return compound;
        }
    }

    /**
     * Typed arrays such as [I;1,2] are not read here (the ';' fails the closing bracket), while
     * Minecraft parses them into array tags.
     */
    private ListTag list() {
        expect('[');
        ListTag list = new ListTag();
        if (peek() == ']') {
            cursor++;
            return list;
        }
        while (true) {
            list.add(value());
            if (peek() == ',') {
                cursor++;
                continue;
            }
            expect(']');
            return list;
        }
    }

    private String quoted() {
        char quote = text.charAt(cursor++);
        StringBuilder value = new StringBuilder();
        while (cursor < text.length()) {
            char next = text.charAt(cursor++);
            if (next == '\\' && cursor < text.length()) value.append(text.charAt(cursor++));
            else if (next == quote) return value.toString();
            else value.append(next);
        }
        throw error("Unterminated string");
    }

    private String unquoted() {
        skipSpaces();
        int start = cursor;
        while (cursor < text.length() && isUnquoted(text.charAt(cursor))) cursor++;
        return text.substring(start, cursor);
    }

    static boolean isUnquoted(char character) {
        return character >= '0' && character <= '9' || character >= 'A' && character <= 'Z' || character >= 'a' && character <= 'z'
                || character == '_' || character == '-' || character == '.' || character == '+';
    }

    private Tag literal(String token) {
        if (token.isEmpty()) throw error("Expected a value");
        if (token.equals("true")) return ByteTag.valueOf(true);
        if (token.equals("false")) return ByteTag.valueOf(false);
        try {
            char suffix = Character.toLowerCase(token.charAt(token.length() - 1));
            String number = token.substring(0, token.length() - 1);
            switch (suffix) {
                case 'b': return new ByteTag(Byte.parseByte(number));
                case 's': return new ShortTag(Short.parseShort(number));
                case 'l': return new LongTag(Long.parseLong(number));
                case 'f': return new FloatTag(Float.parseFloat(number));
                case 'd': return new DoubleTag(Double.parseDouble(number));
                default: break;
            }
            if (token.matches("[-+]?\\d+")) return new IntTag(Integer.parseInt(token));
            if (token.matches("[-+]?(\\d+\\.\\d*|\\.\\d+|\\d+)([eE][-+]?\\d+)?")) return new DoubleTag(Double.parseDouble(token));
        } catch (NumberFormatException error) {
            // Not a number: an unquoted string.
        }
        return new StringTag(token);
    }
}
