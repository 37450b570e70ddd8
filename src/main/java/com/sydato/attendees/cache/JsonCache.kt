package com.sydato.attendees.cache

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson

/**
 * Base of the networking caches: items of one kind kept in SQLite as Gson JSON, keyed by id within
 * the scope the cache is given, and the time they were last checked in ms (0 = never). Every
 * method opens the database when it is not open.
 */
abstract class JsonCache<T>(context: Context, private val kind: String, private val scope: String, private val type: Class<T>) {
    private val helper = object : SQLiteOpenHelper(context, "networking_cache.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE item (kind TEXT, scope TEXT, id TEXT, json TEXT, PRIMARY KEY (kind, scope, id))")
            db.execSQL("CREATE TABLE checked (kind TEXT, scope TEXT, time INTEGER, PRIMARY KEY (kind, scope))")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }
    private val gson = Gson()
    private val where = "kind = ? AND scope = ?"
    private val whereArgs = arrayOf(kind, scope)
    private val db get() = helper.writableDatabase

    val lastTimeChecked: Long
        get() = DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(time), 0) FROM checked WHERE $where", whereArgs)

    protected abstract fun key(item: T): String

    fun open() {
        db
    }

    fun close() = helper.close()

    fun count() = DatabaseUtils.queryNumEntries(db, "item", where, whereArgs)

    /**
     * @param resetLastTimeChecked also sets the last check time back to never
     * @return true when no rows are left
     */
    fun deleteAll(resetLastTimeChecked: Boolean): Boolean {
        db.delete("item", where, whereArgs)
        if (resetLastTimeChecked) updateLastTimeChecked(0)
        return count() == 0L
    }

    fun write(items: List<T>) = items.forEach(::put)

    fun updateLastTimeChecked(time: Long = System.currentTimeMillis()) {
        db.insertWithOnConflict("checked", null, values().apply { put("time", time) }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    protected fun put(item: T) {
        val row = values().apply { put("id", key(item)); put("json", gson.toJson(item)) }
        db.insertWithOnConflict("item", null, row, SQLiteDatabase.CONFLICT_REPLACE)
    }

    protected fun delete(item: T) = db.delete("item", "$where AND id = ?", whereArgs + key(item))

    protected fun readAll(): MutableList<T> =
        db.query("item", arrayOf("json"), where, whereArgs, null, null, "rowid").use { cursor ->
            val items = mutableListOf<T>()
            while (cursor.moveToNext()) items.add(gson.fromJson(cursor.getString(0), type))
            items
        }

    private fun values() = ContentValues().apply { put("kind", kind); put("scope", scope) }
}
