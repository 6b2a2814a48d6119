// Stand-in for Paper's Dialog API: a dialog's title, body, inputs and what happens after a button.
package io.papermc.paper.registry.data.dialog;

import java.util.List;

import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;

import net.kyori.adventure.text.Component;

public final class DialogBase {
    public enum DialogAfterAction {
        CLOSE,
        NONE,
        WAIT_FOR_RESPONSE
    }

    private final Builder builder;

    private DialogBase(Builder builder) {
        this.builder = builder;
    }

    public static Builder builder(Component title) {
        return new Builder(title);
    }

    public Component title() {
        return builder.title;
    }

    public List<? extends DialogBody> body() {
        return builder.body;
    }

    public List<? extends DialogInput> inputs() {
        return builder.inputs;
    }

    public DialogAfterAction afterAction() {
        return builder.afterAction;
    }

    /**
     * externalTitle, canCloseWithEscape and pause are stored, but no getter reads them here,
     * unlike Paper's DialogBase, which exposes all three.
     */
    public static final class Builder {
        private final Component title;
        private Component externalTitle;
        private boolean canCloseWithEscape = true;
        private boolean pause = true;
        private DialogAfterAction afterAction = DialogAfterAction.CLOSE;
        private List<? extends DialogBody> body = List.of();
        private List<? extends DialogInput> inputs = List.of();

        private Builder(Component title) {
            this.title = title;
        }

        public Builder externalTitle(Component externalTitle) {
            this.externalTitle = externalTitle;
            return this;
        }

        public Builder canCloseWithEscape(boolean canCloseWithEscape) {
            this.canCloseWithEscape = canCloseWithEscape;
            return this;
        }

        public Builder pause(boolean pause) {
            this.pause = pause;
            return this;
        }

        public Builder afterAction(DialogAfterAction afterAction) {
            this.afterAction = afterAction;
            return this;
        }

        public Builder body(List<? extends DialogBody> body) {
            this.body = body;
            return this;
        }

        public Builder inputs(List<? extends DialogInput> inputs) {
            this.inputs = inputs;
            return this;
        }

        public DialogBase build() {
            return new DialogBase(this);
        }
    }
}
