// Stand-in for Paper's Dialog API: a button's action, a callback limited in uses and lifetime.
package io.papermc.paper.registry.data.dialog.action;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicInteger;

import io.papermc.paper.dialog.DialogResponseView;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.event.ClickCallback;

public final class DialogAction {
    private final DialogActionCallback callback;
    private final AtomicInteger usesLeft;
    private final Instant expiresAt;

    private DialogAction(DialogActionCallback callback, ClickCallback.Options options) {
        this.callback = callback;
        this.usesLeft = new AtomicInteger(options.uses());
        this.expiresAt = Instant.now().plus(options.lifetime());
    }

    public static DialogAction customClick(DialogActionCallback callback, ClickCallback.Options options) {
        return new DialogAction(callback, options);
    }

    /**
     * Runs the callback unless its uses are spent or its lifetime is over; false when it did not
     * run.
     */
    public boolean run(DialogResponseView response, Audience audience) {
        if (Instant.now().isAfter(expiresAt)) {
            return false;
        }
        if (usesLeft.get() != ClickCallback.UNLIMITED_USES && usesLeft.getAndDecrement() <= 0) {
            return false;
        }
        callback.accept(response, audience);
        return true;
    }
}
