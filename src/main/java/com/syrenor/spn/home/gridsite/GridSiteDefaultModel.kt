/*
 * Holds one default grid site as read by Gson; every field carries @Expose and a private setter,
 * so outside code can only read it.
 */
package com.syrenor.spn.home.gridsite

import com.google.gson.annotations.Expose

class GridSiteDefaultModel {
    @Expose
    var title: String = ""
        private set

    @Expose
    var url: String = ""
        private set

    @Expose
    var logoUrl: String = ""
        private set

    @Expose
    var loadLogoUrl: String = ""
        private set

    @Expose
    var defAdded: Boolean = false
        private set

    @Expose
    var isSq: Int = 0
        private set

}
