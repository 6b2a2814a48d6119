// Stand-in for Paper's Dialog API: what the player entered in a dialog's inputs.
package io.papermc.paper.dialog;

public interface DialogResponseView {
    String getText(String key);
}
