/*
 * Extends ObjectPreparePlayParameter with a volatile, serialization-excluded slot that background
 * analysis fills for other threads.
 */
package com.download.ytb.details.preAnalysis;

import com.common.unit.preAnalysis.ObjectPreparePlayParameter;
import com.download.ytb.details.PlayAnalysisHelper;

public class ContainPreparePlayParameter extends ObjectPreparePlayParameter {
    public transient volatile PlayAnalysisHelper.PreparePlayParameter mPreparePlayParameter;
}
