package com.common.unit.preAnalysis;

import java.io.Serializable;

/**
 * Base of the beans that carry a pre-analysed play parameter (kept transient by the subclasses),
 * so the beans themselves stay serializable. It records which video the parameter was started
 * for and when it joined the analysis queue (0 until then).
 */
public class ObjectPreparePlayParameter implements Serializable {
    public long analysis_join_time;
    public String self_video_id;
}
