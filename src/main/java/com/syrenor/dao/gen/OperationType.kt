package com.syrenor.dao.gen

/**
 * What was last done to a synced row (bookmarks, home grid sites). Deleted rows stay in the table
 * marked Delete; a stored 0 reads as Modify.
 */
sealed class OperationType(val id: Int) {
    object Modify : OperationType(0)
    object Delete : OperationType(1)

    companion object {
        fun idToOperation(id: Int): OperationType {
            return if (id == Delete.id) Delete else Modify
        }
    }
}
