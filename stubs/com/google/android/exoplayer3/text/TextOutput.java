// Stand-in for ExoPlayer 2 (the app's fork, renamed com.google.android.exoplayer3): receives the subtitle cues to show.
package com.google.android.exoplayer3.text;

import java.util.List;

public interface TextOutput {
    void onCues(List<Cue> cues);
}
