/*
 * Stores one profile per owner token. observeProfile emits null while no row exists, upsertProfile
 * replaces a conflicting row, and deleteProfile removes it by ownerToken.
 */
package ru.syvano.app.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import ru.syvano.app.data.db.entities.ProfileEntity

@Dao
interface ProfileDao {
    @Query("SELECT * FROM profile WHERE ownerToken = :token LIMIT 1")
    suspend fun getProfile(token: String): ProfileEntity?

    @Query("SELECT * FROM profile WHERE ownerToken = :token LIMIT 1")
    fun observeProfile(token: String): Flow<ProfileEntity?>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertProfile(profile: ProfileEntity)

    @Query("DELETE FROM profile WHERE ownerToken = :token")
    suspend fun deleteProfile(token: String)
}
