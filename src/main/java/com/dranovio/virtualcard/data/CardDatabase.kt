/*
 * Creates and opens the SQLite store of cards at schema version 1, with one table and one listing
 * index.
 */
package com.dranovio.virtualcard.data

import android.content.Context
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseCorruptException
import android.database.sqlite.SQLiteOpenHelper

/**
 * Throwing on corruption keeps the default handler from deleting the database files.
 */
class CardDatabase(context: Context, name: String = "cards.db") : SQLiteOpenHelper(
    context, name, null, 1,
    DatabaseErrorHandler { throw SQLiteDatabaseCorruptException("Não foi possível abrir o banco. Os arquivos foram preservados para recuperação.") }
) {
    override fun onCreate(db: SQLiteDatabase) {
        // Own cards need a slot from 1 to 3 and received cards have none; because UNIQUE admits
        // repeated NULLs, this caps own cards at three.
        db.execSQL("""CREATE TABLE cards (
            id TEXT PRIMARY KEY NOT NULL,
            bucket TEXT NOT NULL CHECK(bucket IN ('own','received')),
            slot INTEGER UNIQUE,
            name TEXT NOT NULL, company TEXT NOT NULL, search_key TEXT NOT NULL,
            json TEXT NOT NULL, logo TEXT, photo TEXT, updated_at INTEGER NOT NULL,
            CHECK((bucket='own' AND slot BETWEEN 1 AND 3 AND slot IS NOT NULL)
               OR (bucket='received' AND slot IS NULL))
        )""")
        // Orders each bucket's listing by name, ignoring case, with id breaking ties.
        db.execSQL("CREATE INDEX cards_bucket_name ON cards(bucket, name COLLATE NOCASE, id)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        error("Migração de banco $oldVersion → $newVersion ainda não disponível.")
    }
}
