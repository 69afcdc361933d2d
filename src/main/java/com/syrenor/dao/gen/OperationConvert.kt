/*
 * Converts an OperationType to its integer id for storage, and back through idToOperation.
 */
package com.syrenor.dao.gen

class OperationConvert {

    fun convertToDatabaseValue(entityProperty: OperationType): Int {
        return entityProperty.id
    }

    fun convertToEntityProperty(i: Int): OperationType {
        return OperationType.idToOperation(i)
    }
}
