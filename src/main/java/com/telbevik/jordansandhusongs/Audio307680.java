package com.telbevik.jordansandhusongs;

/**
 * The Audio307701 screen under the name that its track info callbacks (the Audio307680TrackInfo
 * classes) refer to; it adds nothing of its own.
 */
public class Audio307680 extends Audio307701 {
}
