// Stand-in for Minecraft: MutableComponent, a literal or translatable text with appended siblings.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.standin.Translations;

public class class_5250 implements class_2561 {
    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<class_2561> siblings = new ArrayList<>();

    protected class_5250(String literal, String key, Object... args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    /** Styles are not kept: the console shows text only. */
    public class_5250 method_27692(class_124 formatting) {
        return this;
    }

    public class_5250 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public class_5250 method_27661() {
        class_5250 copy = new class_5250(literal, key, args);
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override
    public String getString() {
        // Translates with the en_us table only, where Minecraft uses the selected language.
        StringBuilder text = new StringBuilder(key == null ? literal : Translations.translate(key, args));
        siblings.forEach(sibling -> text.append(sibling.getString()));
        return text.toString();
    }
}
