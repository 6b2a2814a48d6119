/*
 * Immutable result of one settled coinflip: the flip, both players, who won and lost, and the pot,
 * tax and payout amounts.
 */
package me.norrerio.foCoinflip.model;

import java.util.UUID;

public record FlipResolution(
        Coinflip flip,
        UUID joinerId,
        String joinerName,
        UUID winnerId,
        String winnerName,
        UUID loserId,
        String loserName,
        double pot,
        double tax,
        double payout
) {
}
