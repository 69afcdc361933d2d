/*
 * Stores a SearchWordModel.Type as its integer id and rebuilds it through Type.create.
 */
package com.syrenor.dao.gen

class SearchWordTypeConvert {

    fun convertToDatabaseValue(entityProperty: SearchWordModel.Type): Int? {
        return entityProperty.id
    }

    fun convertToEntityProperty(i: Int): SearchWordModel.Type {
        return SearchWordModel.Type.create(i)
    }
}
