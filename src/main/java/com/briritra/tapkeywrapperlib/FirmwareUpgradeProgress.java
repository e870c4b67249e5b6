package com.briritra.tapkeywrapperlib;

/**
 * Snapshot of firmware update progress. No field has a setter, so a new instance is needed for
 * each update.
 */
public class FirmwareUpgradeProgress {
    private final int numberOfChunksCompleted;
    private final float progress;
    private boolean hasActivationStarted;

    /**
     * Contains information about the status of the firmware update.
     *
     * @param numberOfChunksCompleted the number of chunks that have been written
     * @param progress the progress of the firmware update
     * @param hasActivationStarted indicating if the firmware activation has started
     */
    public FirmwareUpgradeProgress(int numberOfChunksCompleted, float progress, boolean hasActivationStarted) {
        this.numberOfChunksCompleted = numberOfChunksCompleted;
        this.progress = progress;
        this.hasActivationStarted = hasActivationStarted;
    }

    /**
     * Gets the number of chunks completed
     * @return the count of chunks completed
     */
    public int getNofChunksCompleted() {
        return numberOfChunksCompleted;
    }

    /**
     * Returned exactly as passed in. Its scale, whether fraction or percent, is set by whoever
     * builds the object.
     */
    public float getProgress() {
        return progress;
    }

    /**
     * Returns true if the firmware activation has started
     * @return true if firmware activation has been started
     */
    public boolean hasActivationStarted(){
        return hasActivationStarted;
    }
}
