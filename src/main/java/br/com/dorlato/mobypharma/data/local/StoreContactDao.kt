package br.com.dorlato.mobypharma.data.local

import androidx.room.Dao

/** No query: nothing in the app reads this table yet. */
@Dao
interface StoreContactDao
