// Stand-in for ExoPlayer 2 (the app's fork, renamed com.google.android.exoplayer3): one piece of subtitle text.
package com.google.android.exoplayer3.text;

public final class Cue {
}
