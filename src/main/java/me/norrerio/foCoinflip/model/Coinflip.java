/*
 * Holds one coinflip bet: fixed creator, stake and creation time, plus a status that changes only
 * through atomic operations. Because of this, concurrent actions such as joining and cancelling
 * cannot both succeed.
 */
package me.norrerio.foCoinflip.model;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public class Coinflip {
    private final UUID id;
    private final UUID creatorId;
    private final String creatorName;
    private final double stake;
    private final long createdAt;
    /**
     * Moves from OPEN to MATCHING, and from MATCHING back to OPEN or on to RESOLVED. From OPEN it
     * can also go to CANCELLED.
     */
    private final AtomicReference<Status> status;

    public enum Status {
        OPEN,
        MATCHING,
        RESOLVED,
        CANCELLED
    }

    public Coinflip(
            final UUID id,
            final UUID creatorId,
            final String creatorName,
            final double stake,
            final long createdAt
    ) {
        this.id = id;
        this.creatorId = creatorId;
        this.creatorName = creatorName;
        this.stake = stake;
        this.createdAt = createdAt;
        this.status = new AtomicReference<>(Status.OPEN);
    }

    public UUID getId() {
        return id;
    }

    public UUID getCreatorId() {
        return creatorId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public double getStake() {
        return stake;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public Status getStatus() {
        return status.get();
    }

    /**
     * Only one of several concurrent callers gets true. Any others see MATCHING and fail.
     */
    public boolean claimForMatch() {
        return status.compareAndSet(Status.OPEN, Status.MATCHING);
    }

    /**
     * Sets the status no matter what it was before.
     */
    public void markResolved() {
        status.set(Status.RESOLVED);
    }

    /**
     * Succeeds only from MATCHING, so an OPEN, resolved or cancelled flip is left as it is.
     */
    public boolean reopen() {
        return status.compareAndSet(Status.MATCHING, Status.OPEN);
    }

    /**
     * Fails while a flip is being matched, so a claimed flip cannot be cancelled under a match in
     * progress.
     */
    public boolean cancel() {
        return status.compareAndSet(Status.OPEN, Status.CANCELLED);
    }
}
