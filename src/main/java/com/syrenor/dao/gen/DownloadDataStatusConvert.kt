/*
 * Stores DownloadItemData.Status as its integer id and rebuilds it through Status.create.
 */
package com.syrenor.dao.gen

class DownloadDataStatusConvert {

    fun convertToDatabaseValue(entityProperty: DownloadItemData.Status): Int {
        return entityProperty.id
    }

    fun convertToEntityProperty(i: Int): DownloadItemData.Status {
        return DownloadItemData.Status.create(i)
    }
}
