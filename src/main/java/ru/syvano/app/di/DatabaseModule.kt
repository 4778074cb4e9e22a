package ru.syvano.app.di

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import ru.syvano.app.data.db.MilanaDatabase
import ru.syvano.app.data.db.dao.ChatDao

@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {
    @Provides
    @Singleton
    fun provideDatabase(@ApplicationContext context: Context): MilanaDatabase = MilanaDatabase.create(context)

    @Provides
    fun provideChatDao(db: MilanaDatabase): ChatDao = db.chatDao()
}
