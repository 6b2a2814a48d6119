/*
 * Immutable snapshot of a player's accumulated winnings, losses and their difference.
 */
package me.norrerio.foCoinflip.stats;

public record PlayerStats(double totalWon, double totalLost, double totalSum) {
}
