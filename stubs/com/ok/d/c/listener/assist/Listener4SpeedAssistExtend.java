// Stand-in for OkDownload's Listener4SpeedAssistExtend, relocated to com.ok.d: holds the per-task speed model.
package com.ok.d.c.listener.assist;

import com.ok.d.SpeedCalculator;

public class Listener4SpeedAssistExtend {

    /** The speed state of one task, handed to infoReady. */
    public static class Listener4SpeedModel {
        private final SpeedCalculator taskSpeed;

        public Listener4SpeedModel(SpeedCalculator taskSpeed) {
            this.taskSpeed = taskSpeed;
        }

        public SpeedCalculator getTaskSpeed() {
            return taskSpeed;
        }
    }
}
