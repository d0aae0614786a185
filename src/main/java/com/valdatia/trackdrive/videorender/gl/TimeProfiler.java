package com.valdatia.trackdrive.videorender.gl;

/**
 * Names the stages of a render loop for timing. The stages are kept in the order given.
 */
public class TimeProfiler {
    private final String[] stages;

    public TimeProfiler(String[] stages) {
        this.stages = stages.clone();
    }
}
