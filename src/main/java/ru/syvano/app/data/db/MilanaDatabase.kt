/*
 * Declares the Room database that stores messages, chat sessions and profiles, and exposes one DAO
 * for chats and one for profiles. create always builds it from the application context into
 * "milana_chat.db". Because of fallbackToDestructiveMigration, raising the version without a
 * migration drops all three tables.
 */
package ru.syvano.app.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import ru.syvano.app.data.db.dao.ChatDao
import ru.syvano.app.data.db.dao.ProfileDao
import ru.syvano.app.data.db.entities.MessageEntity
import ru.syvano.app.data.db.entities.ProfileEntity
import ru.syvano.app.data.db.entities.SessionEntity

/**
 * Локальная БД "Мессенджера" — чаты и сообщения на устройстве.
 */
@Database(
    entities = [MessageEntity::class, SessionEntity::class, ProfileEntity::class],
    version = 2,
    exportSchema = false
)
abstract class MilanaDatabase : RoomDatabase() {
    abstract fun chatDao(): ChatDao
    abstract fun profileDao(): ProfileDao

    companion object {
        /** Одна общая БД в одном файле; при смене схемы данные пересоздаются. */
        fun create(context: Context): MilanaDatabase =
            Room.databaseBuilder(
                context.applicationContext,
                MilanaDatabase::class.java,
                "milana_chat.db"
            ).fallbackToDestructiveMigration().build()
    }
}
