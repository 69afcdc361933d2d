// Stand-in for ExoPlayer 2 (the app's fork, renamed com.google.android.exoplayer3): the fork's load control with small buffers (for the popup player). Nothing is buffered here: the stand-in
// player does not load media.
package com.google.android.exoplayer3;

public class LittleLoadControl implements LoadControl {
}
