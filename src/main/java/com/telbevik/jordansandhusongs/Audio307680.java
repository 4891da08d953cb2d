package com.telbevik.jordansandhusongs;

/**
 * The Audio307701 screen under the name that its track info callbacks (Audio307680$16..$19)
 * refer to; it adds nothing of its own.
 */
public class Audio307680 extends Audio307701 {
}
