/*
 * Declares the Room database over ten entity tables and hands out one shared instance per process,
 * built lazily on first use. Callers get it through getInstance, then reach each table through its
 * DAO accessor. Opening an older file upgrades it step by step through the registered migrations
 * toward version 21.
 */
package br.com.dorlato.mobypharma.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import br.com.dorlato.mobypharma.data.model.AddressModel
import br.com.dorlato.mobypharma.data.model.AlarmModel
import br.com.dorlato.mobypharma.data.model.DoseModel
import br.com.dorlato.mobypharma.data.model.OrderAttachmentModel
import br.com.dorlato.mobypharma.data.model.OrderDadosPagamentoModel
import br.com.dorlato.mobypharma.data.model.OrderItemModel
import br.com.dorlato.mobypharma.data.model.OrderMessageModel
import br.com.dorlato.mobypharma.data.model.OrderModel
import br.com.dorlato.mobypharma.data.model.StoreContactModel
import br.com.dorlato.mobypharma.data.model.StoreContactPhoneModel

@Database(
    entities = [
        OrderModel::class,
        OrderItemModel::class,
        StoreContactModel::class,
        StoreContactPhoneModel::class,
        OrderAttachmentModel::class,
        OrderMessageModel::class,
        OrderDadosPagamentoModel::class,
        AddressModel::class,
        AlarmModel::class,
        DoseModel::class
    ],
    version = 21,
    exportSchema = false
)
@TypeConverters(Converters::class, DateConverter::class)
abstract class AppDb : RoomDatabase() {
    abstract fun orderDao(): OrderDao
    abstract fun orderItemDao(): OrderItemDao
    abstract fun storeContactDao(): StoreContactDao
    abstract fun storeContactPhoneDao(): StoreContactPhoneDao
    abstract fun orderAttachmentDao(): OrderAttachmentDao
    abstract fun orderMessageDao(): OrderMessageDao
    abstract fun orderDadosPagamentoDao(): OrderDadosPagamentoDao
    abstract fun addressDao(): AddressDao
    abstract fun alarmDao(): AlarmDao
    abstract fun doseDao(): DoseDao
    abstract fun socialDao(): SocialDao

    companion object {
        val dbName = "app.db"

        /**
         * Volatile makes a write to INSTANCE from one thread visible to threads that read it
         * outside the lock.
         */
        @Volatile
        private var INSTANCE: AppDb? = null

        /**
         * The first check skips locking once the database is built. The second check, inside the
         * lock, stops two threads that both saw null from each building a database.
         */
        fun getInstance(context: Context): AppDb =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: buildDb(context).also { INSTANCE = it }
            }

        private fun buildDb(context: Context): AppDb {
            // The application context keeps the singleton from holding an activity or another
            // short-lived context.
            return Room.databaseBuilder(context.applicationContext, AppDb::class.java, dbName)
                .addMigrations(MIGRATION_19_20)
                .addMigrations(MIGRATION_20_21)

                //nao avisar nada quando mudar a estrutura do banco de dados
                .fallbackToDestructiveMigration()
                .build()
        }

        /**
         * A version-19 file runs this and then MIGRATION_20_21. The two columns match
         * OrderItemModel's nullable status fields.
         */
        val MIGRATION_19_20 = object : Migration(19, 20) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE order_item ADD COLUMN statusItemPedidoId INTEGER DEFAULT NULL")
                database.execSQL("ALTER TABLE order_item ADD COLUMN statusItemPedidoDescricao TEXT DEFAULT NULL")
            }
        }

        val MIGRATION_20_21 = object : Migration(20, 21) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // order is quoted with backticks because ORDER is an SQL keyword. Orders already
                // stored get NULL in all four new columns.
                database.execSQL("ALTER TABLE `order` ADD COLUMN qrGeneratedAt INTEGER DEFAULT NULL")
                database.execSQL("ALTER TABLE `order` ADD COLUMN registrationId TEXT DEFAULT NULL")
                database.execSQL("ALTER TABLE `order` ADD COLUMN pixQRImage TEXT DEFAULT NULL")
                database.execSQL("ALTER TABLE `order` ADD COLUMN pixQRString TEXT DEFAULT NULL")
            }
        }

    }

}
