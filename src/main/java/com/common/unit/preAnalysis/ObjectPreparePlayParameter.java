package com.common.unit.preAnalysis;

import java.io.Serializable;

/**
 * Base of the beans that carry a pre-analysed play parameter (kept transient by the subclasses),
 * so the beans themselves stay serializable.
 */
public class ObjectPreparePlayParameter implements Serializable {
}
