package com.syrenor.dao.gen

import java.util.Random

/**
 * The defLogoColor column: the colour a home grid site without an icon is drawn in. 0 means "none
 * yet": a new site, or a row migrated from before the column, gets one of the palette colours.
 */
class GridSiteModelDefaultColorConvert {

    fun convertToDatabaseValue(entityProperty: Int): Int {
        return if (entityProperty == 0) pick() else entityProperty
    }

    fun convertToEntityProperty(databaseValue: Int): Int {
        return if (databaseValue == 0) pick() else databaseValue
    }

    private fun pick(): Int = palette[random.nextInt(palette.size)]

    companion object {
        private val random = Random()
        private val palette = intArrayOf(
            0xFF4A90E2.toInt(), 0xFF50B36B.toInt(), 0xFFF5A623.toInt(),
            0xFFE0525B.toInt(), 0xFF9B59B6.toInt(), 0xFF1ABC9C.toInt()
        )
    }
}
