// Stand-in for Minecraft's MutableComponent: a component whose siblings can be appended.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

public class MutableComponent implements Component {
    private final Object contents;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(Object contents) {
        this.contents = contents;
    }

    @Override
    public Object getContents() {
        return contents;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    @Override
    public String getString() {
        StringBuilder text = new StringBuilder(contents.toString());
        for (Component sibling : siblings) text.append(sibling.getString());
        return text.toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
