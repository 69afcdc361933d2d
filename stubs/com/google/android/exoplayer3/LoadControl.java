// Stand-in for ExoPlayer 2 (the app's fork, renamed com.google.android.exoplayer3): decides how much media to buffer.
package com.google.android.exoplayer3;

public interface LoadControl {
}
