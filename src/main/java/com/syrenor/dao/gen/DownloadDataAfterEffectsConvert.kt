/*
 * Stores DownloadItemData.AfterEffect as its integer id and rebuilds it through
 * AfterEffect.create.
 */
package com.syrenor.dao.gen

class DownloadDataAfterEffectsConvert {

    fun convertToDatabaseValue(entityProperty: DownloadItemData.AfterEffect): Int {
        return entityProperty.id
    }

    fun convertToEntityProperty(i: Int): DownloadItemData.AfterEffect {
        return DownloadItemData.AfterEffect.create(i)
    }
}
