/*
 * Holds no state; its only member is an empty no-argument constructor.
 */
package com.ixvivio.smartcontroller.GLRecorder;

public class SRMovieComposer {

    public SRMovieComposer(){}
}
