package com.syrenor.spn.suggest

/**
 * Holds one suggestion's title, url and source type; Cloud is the only source type.
 */
class SuggestModel {
    var title = ""
    var url = ""
    private var matchUrl = ""
    var sourceType: SourceType = SourceType.Cloud

    sealed class SourceType {
        object Cloud: SourceType()
    }
}
