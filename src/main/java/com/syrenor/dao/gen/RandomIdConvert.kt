package com.syrenor.dao.gen

import java.util.Random

/**
 * The randomId column: a row's id that stays the same on every device (children point at their
 * folder's randomId). 0 means "none yet": a new entity gets a fresh random positive id. A row
 * migrated from before the column is given its id in the table by BrowserDaoMaster.updateDb.
 */
class RandomIdConvert {

    fun convertToDatabaseValue(entityProperty: Long): Long {
        return if (entityProperty == 0L) newId() else entityProperty
    }

    fun convertToEntityProperty(databaseValue: Long): Long {
        return if (databaseValue == 0L) newId() else databaseValue
    }

    private fun newId(): Long {
        var id = 0L
        while (id == 0L) {
            id = random.nextLong() and Long.MAX_VALUE
        }
        return id
    }

    companion object {
        private val random = Random()
    }
}
