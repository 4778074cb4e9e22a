package ru.syvano.app.di

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import ru.syvano.app.data.api.MilanaApi
import ru.syvano.app.data.db.MilanaDatabase
import ru.syvano.app.data.db.dao.ChatDao
import ru.syvano.app.data.repository.AuthRepository
import ru.syvano.app.data.repository.ChatRepository
import ru.syvano.app.data.repository.ProfileRepository
import ru.syvano.app.util.PrefsManager

@Module
@InstallIn(SingletonComponent::class)
object RepositoryModule {
    @Provides
    fun provideAuthRepository(api: MilanaApi, prefs: PrefsManager): AuthRepository = AuthRepository(api, prefs)

    @Provides
    @Singleton
    fun provideChatRepository(api: MilanaApi, prefs: PrefsManager, chatDao: ChatDao): ChatRepository =
        ChatRepository(api, prefs, chatDao)

    @Provides
    fun provideProfileRepository(api: MilanaApi, prefs: PrefsManager, db: MilanaDatabase): ProfileRepository =
        ProfileRepository(api, prefs, db.profileDao())
}
