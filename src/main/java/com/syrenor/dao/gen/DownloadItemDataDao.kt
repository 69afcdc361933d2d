/*
 * Maps download records between DownloadItemData objects and rows of the download_data SQLite
 * table, on top of the AbstractDao base class. Properties ties each field to an ordinal and a
 * column name. bindValues writes an entity's fields into a statement at index ordinal plus one,
 * and the two readEntity methods rebuild or refill an entity from a cursor at offset plus ordinal,
 * so all of them depend on the same ordinal order. Two converter fields turn status and
 * afterEffects into integers on the way in and back on the way out. The companion creates the
 * table and reports per-property default strings.
 */
package com.syrenor.dao.gen

import android.database.Cursor
import android.database.sqlite.SQLiteStatement

import com.sysatro.cndao.AbstractDao
import com.sysatro.cndao.Property
import com.sysatro.cndao._DaoObserver
import com.sysatro.cndao._QueryObserver
import com.sysatro.cndao.database.Database
import com.sysatro.cndao.database.DatabaseStatement
import com.sysatro.cndao.internal.DaoConfig

/**
 * DAO for [DownloadItemData] rows stored in the "download_data" table.
 */
class DownloadItemDataDao(config: DaoConfig, private val daoSession: DownloadDaoSession) : AbstractDao<DownloadItemData, Long>(config, daoSession) {

    /**
     * Used by both bindValues overloads and both readEntity methods: it turns entity.status into
     * the integer stored in the status column, and turns an integer read from that column back
     * into the entity value.
     */
    private val statusConverter: DownloadDataStatusConvert = DownloadDataStatusConvert()

    /**
     * Does the same for afterEffects: entity value to integer on bind, and integer back to entity
     * value on read.
     */
    private val afterEffectsConverter: DownloadDataAfterEffectsConvert = DownloadDataAfterEffectsConvert()

    /**
     * Properties of entity DownloadItemData.<br></br>
     * Can be used for QueryBuilder and for referencing column names.
     */
    object Properties {

        // The first argument is the ordinal and the last is the column name, as the columns in
        // createTable confirm. The ordinal fixes both the cursor offset (offset + ordinal) and the
        // bind index (ordinal + 1). Only id is flagged as the key, and it maps to column _id.
        val id = Property(0, Long::class.java, "id", true, "_id")
        // The field name and the column differ here: header is stored in headerMapFields. Private
        // members of Properties can be reached from outside only through all.
        private val header = Property(1, String::class.java, "header", false, "headerMapFields")
        private val method = Property(2, String::class.java, "method", false, "method")
        val mimeType = Property(3, String::class.java, "mimeType", false, "mimeType")
        private val totalBytes = Property(4, Long::class.java, "totalBytes", false, "totalBytes")
        private val currentBytes = Property(5, Long::class.java, "currentBytes", false, "currentBytes")
        // status is declared as a primitive int column, but the entity value always passes through
        // statusConverter on the way in and out.
        val status = Property(6, Integer.TYPE, "status", false, "status")
        val title = Property(7, String::class.java, "title", false, "title")
        // url is stored in the column uri, so hand-written SQL must use uri.
        val url = Property(8, String::class.java, "url", false, "uri")
        private val postBody = Property(9, String::class.java, "postBody", false, "postBody")
        val parentFolder = Property(10, String::class.java, "parentFolder", false, "parentFolder")
        val lastmod = Property(11, Long::class.java, "lastmod", false, "lastmod")
        private val duration = Property(12, Integer.TYPE, "duration", false, "duration")
        private val caller = Property(13, String::class.java, "caller", false, "caller")
        private val supportReDownload = Property(14, java.lang.Boolean.TYPE, "supportReDownload", false, "supportReDownload")
        // isM3u8 lives in column m3u8 and is stored as 1 or 0.
        private val isM3u8 = Property(15, java.lang.Boolean.TYPE, "isM3u8", false, "m3u8")
        // m3u8Folder is stored in the column hideFileFolder.
        private val m3u8Folder = Property(16, String::class.java, "m3u8Folder", false, "hideFileFolder")
        private val progress = Property(17, Integer.TYPE, "progress", false, "progress")
        private val videoCodec = Property(18, String::class.java, "videoCodec", false, "videoCodec")
        private val srcUrl = Property(19, String::class.java, "srcUrl", false, "srcUrl")
        private val srcId = Property(20, String::class.java, "srcId", false, "srcId")
        private val afterEffects = Property(21, Integer.TYPE, "afterEffects", false, "afterEffects")
        // bindValues and readEntity handle accessFlag as a long, and read 1 when the column is
        // NULL.
        val accessFlag = Property(22, Integer.TYPE, "accessFlag", false, "accessFlag")
        private val cover = Property(23, String::class.java, "cover", false, "cover")
        val addPlaylistTime = Property(24, java.lang.Long.TYPE, "addPlaylistTime", false, "addPlaylistTime")
        val addPrivateTime = Property(25, java.lang.Long.TYPE, "addPrivateTime", false, "addPrivateTime")
        val sourceFlag = Property(26, Integer.TYPE, "sourceFlag", false, "sourceFlag")
        val lastResumeTime = Property(27, java.lang.Long.TYPE, "lastResumeTime", false, "lastResumeTime")
        private val lastDownloadTime = Property(28, Long::class.java, "lastDownloadTime", false, "lastDownloadTime")
        private val md5 = Property(29, String::class.java, "md5", false, "md5")
        private val source = Property(30, String::class.java, "source", false, "source")
        private val resolution = Property(31, String::class.java, "resolution", false, "resolution")
        private val startDownloadTime = Property(32, Long::class.java, "startDownloadTime", false, "startDownloadTime")
        private val isGroupTask = Property(33, java.lang.Boolean.TYPE, "isGroupTask", false, "isGroupTask")
        val groupType = Property(34, Integer.TYPE, "groupType", false, "groupType")
        val groupId = Property(35, String::class.java, "groupId", false, "groupId")
        val groupStatus = Property(36, Integer.TYPE, "groupStatus", false, "groupStatus")
        private val audioPath = Property(37, String::class.java, "audioPath", false, "audioPath")
        // okTaskId has the last ordinal, 38, so a full row spans 39 cursor columns and bind
        // indexes 1 to 39.
        private val okTaskId = Property(38, Integer.TYPE, "okTaskId", false, "okTaskId")

        // Builds a fresh array on every access that lists all 39 properties in ordinal order, so
        // index i holds the property whose ordinal is i.
        val all: Array<Property>
            get() = arrayOf(id, header, method, mimeType, totalBytes, currentBytes, status, title, url, postBody, parentFolder, lastmod, duration, caller, supportReDownload, isM3u8, m3u8Folder, progress, videoCodec, srcUrl, srcId, afterEffects, accessFlag, cover, addPlaylistTime, addPrivateTime, sourceFlag, lastResumeTime, lastDownloadTime, md5, source, resolution, startDownloadTime, isGroupTask, groupType, groupId, groupStatus, audioPath, okTaskId)
        // @JvmField exposes these three as plain fields of Properties for Java callers. Each one
        // holds the same Property object as its lowercase counterpart.
        @JvmField val Lastmod = lastmod
        @JvmField val GroupId = groupId
        @JvmField val GroupType = groupType
    }

    /**
     * An abstract observer typed to DownloadItemData, registered through the second addObserver
     * overload.
     */
    abstract class QueryObserver : _QueryObserver<DownloadItemData>()

    /**
     * Open so callers can subclass it. It is typed to DownloadItemData with a Long key, matching
     * this DAO's entity and key types.
     */
    open class DaoObserver : _DaoObserver<DownloadItemData, Long>()

    /**
     * Registers a whole-DAO observer by forwarding it to the base class unchanged.
     */
    fun addObserver(observer: DaoObserver) {
        super.addObserver(observer)
    }

    /**
     * A separate overload for query observers; Kotlin picks between the two overloads by the
     * argument's static type.
     */
    fun addObserver(observer: QueryObserver) {
        super.addObserver(observer)
    }

    fun removeObserver(observer: QueryObserver) {
        super.removeObserver(observer)
    }

    /**
     * Fills an insert or update statement from the entity. Statement parameters start at 1, so
     * each bind index is the Property ordinal plus one. For example, status (ordinal 6) goes to
     * index 7 and okTaskId (38) goes to 39.
     */
    override fun bindValues(stmt: DatabaseStatement, entity: DownloadItemData) {
        // Called before any getter below, so whatever it changes on the entity is seen by the
        // binds.
        entity.beforeBindValues()
        // Resets every parameter to NULL. Nullable fields that are skipped below then stay NULL
        // instead of keeping the previous entity's values when the statement is reused.
        stmt.clearBindings()

        // A null id leaves parameter 1 NULL, and on insert SQLite then assigns a new _id for the
        // INTEGER PRIMARY KEY AUTOINCREMENT column.
        val id = entity.id
        if (id != null)
            stmt.bindLong(1, id)

        val header = entity.header
        if (header != null)
            stmt.bindString(2, header)

        val method = entity.method
        if (method != null)
            stmt.bindString(3, method)

        val mimeType = entity.mimeType
        if (mimeType != null)
            stmt.bindString(4, mimeType)

        // Numeric fields are bound with no null check.
        stmt.bindLong(5, entity.totalBytes)
        stmt.bindLong(6, entity.currentBytes)
        // Stores the converter's integer, widened to long for bindLong.
        stmt.bindLong(7, statusConverter.convertToDatabaseValue(entity.status).toLong())

        val title = entity.title
        if (title != null)
            stmt.bindString(8, title)

        val url = entity.url
        if (url != null)
            stmt.bindString(9, url)

        val postBody = entity.postBody
        if (postBody != null)
            stmt.bindString(10, postBody)

        val parentFolder = entity.parentFolder
        if (parentFolder != null)
            stmt.bindString(11, parentFolder)

        stmt.bindLong(12, entity.lastmod)
        stmt.bindLong(13, entity.duration.toLong())
        stmt.bindString(14, entity.caller)
        // Booleans are written as 1 or 0; readEntity treats any non-zero value as true.
        stmt.bindLong(15, (if (entity.supportReDownload) 1 else 0).toLong())
        stmt.bindLong(16, (if (entity.isM3u8) 1 else 0).toLong())

        val m3u8Folder = entity.m3u8Folder
        if (m3u8Folder != null)
            stmt.bindString(17, m3u8Folder)

        stmt.bindLong(18, entity.progress.toLong())
        stmt.bindString(19, entity.videoCodec)
        stmt.bindString(20, entity.srcUrl)
        stmt.bindString(21, entity.srcId)
        // afterEffects goes through its own converter in the same way as status.
        stmt.bindLong(22, afterEffectsConverter.convertToDatabaseValue(entity.afterEffects).toLong())
        // accessFlag is already a long on the entity, so it needs no toLong.
        stmt.bindLong(23, entity.accessFlag)

        val cover = entity.cover
        if (cover != null)
            stmt.bindString(24, cover)

        stmt.bindLong(25, entity.addPlaylistTime)
        stmt.bindLong(26, entity.addPrivateTime)
        stmt.bindLong(27, entity.sourceFlag.toLong())
        stmt.bindLong(28, entity.lastResumeTime)
        stmt.bindLong(29, entity.lastDownloadTime)

        val md5 = entity.md5
        if (md5 != null)
            stmt.bindString(30, md5)

        stmt.bindString(31, entity.source)
        stmt.bindString(32, entity.resolution)
        stmt.bindLong(33, entity.startDownloadTime)
        stmt.bindLong(34, (if (entity.isGroupTask) 1 else 0).toLong())
        stmt.bindLong(35, entity.groupType.toLong())

        val groupId = entity.groupId
        if (groupId != null)
            stmt.bindString(36, groupId)

        stmt.bindLong(37, entity.groupStatus.toLong())

        val audioPath = entity.audioPath
        if (audioPath != null)
            stmt.bindString(38, audioPath)

        stmt.bindLong(39, entity.okTaskId.toLong())
    }

    /**
     * Performs the same binding as the DatabaseStatement overload, but for a raw Android
     * SQLiteStatement. The two overloads must be changed together so both paths write the same
     * columns at the same indexes.
     */
    override fun bindValues(stmt: SQLiteStatement, entity: DownloadItemData) {
        entity.beforeBindValues()
        // As in the other overload, this clears values left on a reused statement before the binds
        // that skip null fields.
        stmt.clearBindings()

        val id = entity.id
        if (id != null)
            stmt.bindLong(1, id)

        val header = entity.header
        if (header != null)
            stmt.bindString(2, header)

        val method = entity.method
        if (method != null)
            stmt.bindString(3, method)

        val mimeType = entity.mimeType
        if (mimeType != null)
            stmt.bindString(4, mimeType)

        stmt.bindLong(5, entity.totalBytes)
        stmt.bindLong(6, entity.currentBytes)
        stmt.bindLong(7, statusConverter.convertToDatabaseValue(entity.status).toLong())

        val title = entity.title
        if (title != null)
            stmt.bindString(8, title)

        val url = entity.url
        if (url != null)
            stmt.bindString(9, url)

        val postBody = entity.postBody
        if (postBody != null)
            stmt.bindString(10, postBody)

        val parentFolder = entity.parentFolder
        if (parentFolder != null)
            stmt.bindString(11, parentFolder)

        stmt.bindLong(12, entity.lastmod)
        stmt.bindLong(13, entity.duration.toLong())
        stmt.bindString(14, entity.caller)
        stmt.bindLong(15, (if (entity.supportReDownload) 1 else 0).toLong())
        stmt.bindLong(16, (if (entity.isM3u8) 1 else 0).toLong())

        val m3u8Folder = entity.m3u8Folder
        if (m3u8Folder != null)
            stmt.bindString(17, m3u8Folder)

        stmt.bindLong(18, entity.progress.toLong())
        stmt.bindString(19, entity.videoCodec)
        stmt.bindString(20, entity.srcUrl)
        stmt.bindString(21, entity.srcId)
        stmt.bindLong(22, afterEffectsConverter.convertToDatabaseValue(entity.afterEffects).toLong())
        stmt.bindLong(23, entity.accessFlag)

        val cover = entity.cover
        if (cover != null)
            stmt.bindString(24, cover)

        stmt.bindLong(25, entity.addPlaylistTime)
        stmt.bindLong(26, entity.addPrivateTime)
        stmt.bindLong(27, entity.sourceFlag.toLong())
        stmt.bindLong(28, entity.lastResumeTime)
        stmt.bindLong(29, entity.lastDownloadTime)

        val md5 = entity.md5
        if (md5 != null)
            stmt.bindString(30, md5)

        stmt.bindString(31, entity.source)
        stmt.bindString(32, entity.resolution)
        stmt.bindLong(33, entity.startDownloadTime)
        stmt.bindLong(34, (if (entity.isGroupTask) 1 else 0).toLong())
        stmt.bindLong(35, entity.groupType.toLong())

        val groupId = entity.groupId
        if (groupId != null)
            stmt.bindString(36, groupId)

        stmt.bindLong(37, entity.groupStatus.toLong())

        val audioPath = entity.audioPath
        if (audioPath != null)
            stmt.bindString(38, audioPath)

        stmt.bindLong(39, entity.okTaskId.toLong())
    }

    /**
     * Lets the base class attach the entity first, then hands the entity the session this DAO was
     * created with.
     */
    override fun attachEntity(entity: DownloadItemData) {
        super.attachEntity(entity)
        entity.__setDaoSession(daoSession)
    }

    /**
     * Reads only the primary key, from the first column of the row at offset, and returns null
     * when _id is NULL.
     */
    override fun readKey(cursor: Cursor, offset: Int): Long? {
        return if (cursor.isNull(offset + 0)) null else cursor.getLong(offset + 0)
    }

    /**
     * Builds a new entity from the row whose columns start at offset. All 39 values are passed by
     * position to the DownloadItemData constructor, so the argument order must follow the Property
     * ordinals. For example, with offset 3, status is read from cursor column 9.
     */
    override fun readEntity(cursor: Cursor, offset: Int): DownloadItemData {
        // NULL columns get defaults that match createTable's DEFAULT clauses: status maps from 1,
        // caller becomes webpage, supportReDownload becomes true and accessFlag becomes 1. Other
        // NULL columns become null, zero, false or an empty string, depending on the field.
        val entity = DownloadItemData(
                cursor.run { if (isNull(offset + 0)) null else getLong(offset + 0) },  // id
                cursor.run { if (isNull(offset + 1)) null else getString(offset + 1) },  // headerMapFields
                cursor.run { if (isNull(offset + 2)) null else getString(offset + 2) },  // method
                cursor.run { if (isNull(offset + 3)) null else getString(offset + 3) },  // mimeType
                cursor.run { if (isNull(offset + 4)) 0L else getLong(offset + 4) },  // totalBytes
                cursor.run { if (isNull(offset + 5)) 0L else getLong(offset + 5) },  // currentBytes
                if (cursor.isNull(offset + 6))
                    DownloadDataStatusConvert().convertToEntityProperty(1)
                else
                    statusConverter.convertToEntityProperty(cursor.getInt(offset + 6)),  // status
                cursor.run { if (isNull(offset + 7)) null else getString(offset + 7) },  // title
                cursor.run { if (isNull(offset + 8)) null else getString(offset + 8) },  // uri
                cursor.run { if (isNull(offset + 9)) null else getString(offset + 9) },  // postBody
                cursor.run { if (isNull(offset + 10)) null else getString(offset + 10) },  // parentFolder
                cursor.run { if (isNull(offset + 11)) 0L else getLong(offset + 11) },  // lastmod
                cursor.run { if (isNull(offset + 12)) 0 else getInt(offset + 12) },  // duration
                cursor.run { if (isNull(offset + 13)) "webpage" else getString(offset + 13) },  // caller
                cursor.run { if (isNull(offset + 14)) true else getShort(offset + 14).toInt() != 0 },  // supportReDownload
                cursor.run { if (isNull(offset + 15)) false else getShort(offset + 15).toInt() != 0 },  // m3u8
                cursor.run { if (isNull(offset + 16)) null else getString(offset + 16) },  // hideFileFolder
                cursor.run { if (isNull(offset + 17)) 0 else getInt(offset + 17) },  // progress
                cursor.run { if (isNull(offset + 18)) "" else getString(offset + 18) },  // videoCodec
                cursor.run { if (isNull(offset + 19)) "" else getString(offset + 19) },  // srcUrl
                cursor.run { if (isNull(offset + 20)) "" else getString(offset + 20) },  // srcId
                if (cursor.isNull(offset + 21))
                    DownloadDataAfterEffectsConvert().convertToEntityProperty(0)
                else
                    afterEffectsConverter.convertToEntityProperty(cursor.getInt(offset + 21)),  // afterEffects
                cursor.run { if (isNull(offset + 22)) 1L else getLong(offset + 22) },  // accessFlag
                cursor.run { if (isNull(offset + 23)) null else getString(offset + 23) },  // cover
                cursor.run { if (isNull(offset + 24)) 0L else getLong(offset + 24) },  // addPlaylistTime
                cursor.run { if (isNull(offset + 25)) 0L else getLong(offset + 25) },  // addPrivateTime
                cursor.run { if (isNull(offset + 26)) 0 else getInt(offset + 26) },  // sourceFlag
                cursor.run { if (isNull(offset + 27)) 0L else getLong(offset + 27) },  // lastResumeTime
                cursor.run { if (isNull(offset + 28)) 0L else getLong(offset + 28) },  // lastDownloadTime
                cursor.run { if (isNull(offset + 29)) "" else getString(offset + 29) },  // md5
                cursor.run { if (isNull(offset + 30)) "" else getString(offset + 30) },  // source
                cursor.run { if (isNull(offset + 31)) "" else getString(offset + 31) },  // resolution
                cursor.run { if (isNull(offset + 32)) 0L else getLong(offset + 32) },  // startDownloadTime
                cursor.run { if (isNull(offset + 33)) false else getShort(offset + 33).toInt() != 0 },  // isGroupTask
                cursor.run { if (isNull(offset + 34)) 0 else getInt(offset + 34) },  // groupType
                cursor.run { if (isNull(offset + 35)) "" else getString(offset + 35) },  // groupId
                cursor.run { if (isNull(offset + 36)) 0 else getInt(offset + 36) },  // groupStatus
                cursor.run { if (isNull(offset + 37)) "" else getString(offset + 37) },  // audioPath
                if (cursor.isNull(offset + 38)) 0 else cursor.getInt(offset + 38)  // okTaskId
        )
        return entity
    }

    /**
     * Refills an existing entity in place from the row at offset, using the same offsets and NULL
     * defaults as the constructing readEntity. Every field is overwritten, including id.
     */
    override fun readEntity(cursor: Cursor, entity: DownloadItemData, offset: Int) {
        entity.id = if (cursor.isNull(offset + 0)) null else cursor.getLong(offset + 0)
        entity.header = if (cursor.isNull(offset + 1)) null else cursor.getString(offset + 1)
        entity.method = if (cursor.isNull(offset + 2)) null else cursor.getString(offset + 2)
        entity.mimeType = if (cursor.isNull(offset + 3)) null else cursor.getString(offset + 3)
        entity.totalBytes = if (cursor.isNull(offset + 4)) 0 else cursor.getLong(offset + 4)
        entity.currentBytes = if (cursor.isNull(offset + 5)) 0 else cursor.getLong(offset + 5)
        // A NULL status becomes whatever the converter maps from 1, the same value the column
        // default stores.
        entity.status = if (cursor.isNull(offset + 6))
            DownloadDataStatusConvert().convertToEntityProperty(1)
        else
            statusConverter.convertToEntityProperty(cursor.getInt(offset + 6))
        entity.title = if (cursor.isNull(offset + 7)) null else cursor.getString(offset + 7)
        entity.url = if (cursor.isNull(offset + 8)) null else cursor.getString(offset + 8)
        entity.postBody = if (cursor.isNull(offset + 9)) null else cursor.getString(offset + 9)
        entity.parentFolder = if (cursor.isNull(offset + 10)) null else cursor.getString(offset + 10)
        entity.lastmod = if (cursor.isNull(offset + 11)) 0 else cursor.getLong(offset + 11)
        entity.duration = if (cursor.isNull(offset + 12)) 0 else cursor.getInt(offset + 12)
        entity.caller = if (cursor.isNull(offset + 13)) "webpage" else cursor.getString(offset + 13)
        // NULL means true here because the column default is 1. Stored values are read as a short,
        // and any non-zero value is true; for example, 2 gives true.
        entity.supportReDownload = if (cursor.isNull(offset + 14)) true else cursor.getShort(offset + 14).toInt() != 0
        entity.isM3u8 = if (cursor.isNull(offset + 15)) false else cursor.getShort(offset + 15).toInt() != 0
        entity.m3u8Folder = if (cursor.isNull(offset + 16)) null else cursor.getString(offset + 16)
        entity.progress = if (cursor.isNull(offset + 17)) 0 else cursor.getInt(offset + 17)
        entity.videoCodec = if (cursor.isNull(offset + 18)) "" else cursor.getString(offset + 18)
        entity.srcUrl = if (cursor.isNull(offset + 19)) "" else cursor.getString(offset + 19)
        entity.srcId = if (cursor.isNull(offset + 20)) "" else cursor.getString(offset + 20)
        // A NULL afterEffects is read as converter value 0, matching the column default.
        entity.afterEffects = if (cursor.isNull(offset + 21))
            DownloadDataAfterEffectsConvert().convertToEntityProperty(0)
        else
            afterEffectsConverter.convertToEntityProperty(cursor.getInt(offset + 21))
        // Read as a long; NULL gives 1, the column default.
        entity.accessFlag = if (cursor.isNull(offset + 22)) 1L else cursor.getLong(offset + 22)
        entity.cover = if (cursor.isNull(offset + 23)) null else cursor.getString(offset + 23)
        entity.addPlaylistTime = if (cursor.isNull(offset + 24)) 0 else cursor.getLong(offset + 24)
        entity.addPrivateTime = if (cursor.isNull(offset + 25)) 0 else cursor.getLong(offset + 25)
        entity.sourceFlag = if (cursor.isNull(offset + 26)) 0 else cursor.getInt(offset + 26)
        entity.lastResumeTime = if (cursor.isNull(offset + 27)) 0 else cursor.getLong(offset + 27)
        entity.lastDownloadTime = if (cursor.isNull(offset + 28)) 0 else cursor.getLong(offset + 28)
        entity.md5 = if (cursor.isNull(offset + 29)) "" else cursor.getString(offset + 29)
        entity.source = if (cursor.isNull(offset + 30)) "" else cursor.getString(offset + 30)
        entity.resolution = if (cursor.isNull(offset + 31)) "" else cursor.getString(offset + 31)
        entity.startDownloadTime = if (cursor.isNull(offset + 32)) 0 else cursor.getLong(offset + 32)
        entity.isGroupTask = if (cursor.isNull(offset + 33)) false else cursor.getShort(offset + 33).toInt() != 0
        entity.groupType = if (cursor.isNull(offset + 34)) 0 else cursor.getInt(offset + 34)
        // groupStatus (36) is assigned before groupId (35). Each read addresses its cursor column
        // by index, so the order of these assignments does not change the result.
        entity.groupStatus = if (cursor.isNull(offset + 36)) 0 else cursor.getInt(offset + 36)
        entity.groupId = if (cursor.isNull(offset + 35)) "" else cursor.getString(offset + 35)
        entity.audioPath = if (cursor.isNull(offset + 37)) "" else cursor.getString(offset + 37)
        entity.okTaskId = if (cursor.isNull(offset + 38)) 0 else cursor.getInt(offset + 38)
    }

    /**
     * Called after an insert with the new row id. Because _id is an INTEGER PRIMARY KEY, the row
     * id is the _id value, so the entity now carries its stored key.
     */
    override fun updateKeyAfterInsert(entity: DownloadItemData, rowId: Long): Long? {
        entity.id = rowId
        return rowId
    }

    override fun getKey(entity: DownloadItemData): Long? {
        return entity.id
    }

    /**
     * A null id means the entity has no stored row yet; bindValues then lets SQLite assign one.
     */
    override fun hasKey(entity: DownloadItemData): Boolean {
        return entity.id != null
    }

    override fun isEntityUpdateable(): Boolean {
        return true
    }

    companion object {

        /**
         * Creates the download_data table. When ifNotExists is true, the IF NOT EXISTS clause lets
         * this run against a database that already has the table without failing.
         */
        fun createTable(db: Database, ifNotExists: Boolean) {
            val constraint = if (ifNotExists) "IF NOT EXISTS " else ""
            // The columns are declared in a different physical order from the Property ordinals:
            // the group columns come right after m3u8, and afterEffects is last. The bind and read
            // offsets above follow the ordinals, so they hold only for statements and queries that
            // name the columns in Properties order.
            db.execSQL("CREATE TABLE " + constraint + "\"download_data\" (" +
                    "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                    "\"headerMapFields\" TEXT," + // 1: header
                    "\"method\" TEXT," + // 2: method
                    "\"mimeType\" TEXT," + // 3: mimeType
                    "\"totalBytes\" INTEGER DEFAULT 0 ," + // 4: totalBytes
                    "\"currentBytes\" INTEGER DEFAULT 0 ," + // 5: currentBytes
                    "\"status\" INTEGER DEFAULT 1 ," + // 6: current file status
                    "\"title\" TEXT," + // 7: download title
                    "\"uri\" TEXT," + // 8: url
                    "\"postBody\" TEXT," + // 9: postBody
                    "\"parentFolder\" TEXT," + // 10: parentFolder
                    "\"lastmod\" INTEGER DEFAULT 0 ," + // 11: lastmod
                    "\"duration\" INTEGER DEFAULT 0 ," + // 12: duration  time
                    "\"caller\" TEXT DEFAULT webpage ," + // 13: caller
                    "\"supportReDownload\" INTEGER DEFAULT 1 ," + // 14: supportReDownload
                    "\"m3u8\" INTEGER DEFAULT 0 ," + // 15: m3u8
                    "\"isGroupTask\" INTEGER DEFAULT 0 ," + // 33: is group task
                    "\"groupType\" INTEGER DEFAULT 0 ," + // 34: groupType
                    "\"groupStatus\" INTEGER DEFAULT 0 ," + // 36: groupStatus
                    "\"groupId\" TEXT," + // 35: group id for query
                    "\"audioPath\" TEXT," + // 37: audioPath
                    "\"hideFileFolder\" TEXT," + // 16: m3u8Folder
                    "\"okTaskId\" INTEGER DEFAULT 0 ," + // 38: okTaskId
                    "\"progress\" INTEGER DEFAULT 0 ," + // 17: progress
                    "\"videoCodec\" TEXT," + // 18: videoCodec
                    "\"srcUrl\" TEXT," + // 19: srcUrl
                    "\"srcId\" TEXT," + // 20: srcId
                    "\"accessFlag\" INTEGER DEFAULT 1 ," + // 22: accessFlag
                    "\"cover\" TEXT," + // 23: cover
                    "\"md5\" TEXT," + // 29: md5
                    "\"source\" TEXT," + // 30: source
                    "\"resolution\" TEXT," + // 31: resolution
                    "\"addPlaylistTime\" INTEGER DEFAULT 0 ," + // 24: addPlaylistTime
                    "\"addPrivateTime\" INTEGER DEFAULT 0 ," + // 25: addPrivateTime
                    "\"sourceFlag\" INTEGER DEFAULT 0 ," + // 26: sourceFlag
                    "\"lastResumeTime\" INTEGER DEFAULT 0 ," + // 27: lastResumeTime
                    "\"lastDownloadTime\" INTEGER DEFAULT 0 ," + // 28: lastDownloadTime
                    "\"startDownloadTime\" INTEGER DEFAULT 0 ," + // 32: startDownloadTime
                    "\"afterEffects\" INTEGER DEFAULT 0 );") // 21: afterEffects
        }

        /**
         * 判断Property的值是否需要判空处理
         */
        fun isPropertyNotNull(property: Property): Boolean {
            // Returns false for every property, whatever is passed in.
            return false
        }

        /**
         * 获取Property的默认值
         */
        fun getPropertyDefValue(property: Property): String? {
            // Stays null unless the property's name matches one of the cases below. The value is a
            // string even for numeric columns; for example, status gives "1".
            var defaultValue: String? = null
            // Matches field-style names such as isM3u8 and supportReDownload, not column names
            // such as m3u8. Properties with no case here, such as id, title or url, fall through
            // to null.
            when (property.name) {
                "totalBytes" -> defaultValue = "0"

                "currentBytes" -> defaultValue = "0"

                "status" -> defaultValue = "1"

                "lastResumeTime" -> defaultValue = "0"

                "lastDownloadTime" -> defaultValue = "0"

                "lastmod" -> defaultValue = "0"

                "duration" -> defaultValue = "0"

                "caller" -> defaultValue = "webpage"

                "isM3u8" -> defaultValue = "0"

                "progress" -> defaultValue = "0"

                "source" -> defaultValue = ""

                "afterEffects" -> defaultValue = "0"

                "accessFlag" -> defaultValue = "1"

                "md5" -> defaultValue = "--"

                "resolution" -> defaultValue = ""

                "isGroupTask" -> defaultValue = "0"

                "groupType" -> defaultValue = "0"

                "groupStatus" -> defaultValue = "0"

                "groupId" -> defaultValue = ""

                "audioPath" -> defaultValue = ""

                "addPrivateTime" ->
                    defaultValue = "0"

                "addPlaylistTime" ->
                    defaultValue = "0"

                "sourceFlag" ->
                    defaultValue = "0"

                "startDownloadTime" ->
                    defaultValue = "0"

                "okTaskId" ->
                    defaultValue = ""

                "supportReDownload" ->
                    defaultValue = "1"
            }
            return defaultValue
        }
    }
}
