// Stand-in for Paper's Dialog API: a text field in a dialog.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

/**
 * Paper's text input also has label visibility and multiline options, which this stub lacks.
 */
public record DialogInput(String key, Component label, String initial, int maxLength, int width) {
    public static TextBuilder text(String key, Component label) {
        return new TextBuilder(key, label);
    }

    public static final class TextBuilder {
        private final String key;
        private final Component label;
        private String initial = "";
        private int maxLength = 32;
        private int width = 200;

        private TextBuilder(String key, Component label) {
            this.key = key;
            this.label = label;
        }

        public TextBuilder initial(String initial) {
            this.initial = initial;
            return this;
        }

        public TextBuilder maxLength(int maxLength) {
            this.maxLength = maxLength;
            return this;
        }

        public TextBuilder width(int width) {
            this.width = width;
            return this;
        }

        public DialogInput build() {
            return new DialogInput(key, label, initial, maxLength, width);
        }
    }
}
