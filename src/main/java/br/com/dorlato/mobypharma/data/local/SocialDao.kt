package br.com.dorlato.mobypharma.data.local

import androidx.room.Dao

/** No query: nothing in the app calls this DAO. */
@Dao
interface SocialDao
