/*
 * STREAM is the only play mode a screen can be given.
 */
package com.ixlerel.dev863890.app957254;

/**
 * How a screen plays its tracks.
 */
public enum PlayerType {
    STREAM
}
