package com.ixlerel.dev863890.app957254;

/**
 * Stand-in for the ad service's configuration (see AdManager): the placements an ad may take.
 */
public class AdConfig {

    public enum Placement {
        /** The banner in a screen's contentAdLayout. */
        CONTENT
    }
}
