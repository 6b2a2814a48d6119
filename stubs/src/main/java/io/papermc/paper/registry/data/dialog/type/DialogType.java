// Stand-in for Paper's Dialog API: a confirmation dialog's two buttons.
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;

public record DialogType(ActionButton yes, ActionButton no) {
    public static DialogType confirmation(ActionButton yes, ActionButton no) {
        return new DialogType(yes, no);
    }
}
