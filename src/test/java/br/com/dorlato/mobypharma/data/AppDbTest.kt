/*
 * Checks the Room database in two ways: plain DAO use on a fresh database, and opening a file
 * built by hand at schema version 19 so that Room's migrations must bring it to the current schema
 * without losing rows. All DAO calls run inside bg. The migration test writes the old schema to
 * AppDb's own path before it asks AppDb for an instance.
 */
package br.com.dorlato.mobypharma.data

import android.database.sqlite.SQLiteDatabase
import br.com.dorlato.mobypharma.AppTest
import br.com.dorlato.mobypharma.core.bg
import br.com.dorlato.mobypharma.data.local.AppDb
import br.com.dorlato.mobypharma.data.model.OrderItemModel
import br.com.dorlato.mobypharma.data.model.OrderModel
import org.junit.Assert.*
import org.junit.Test

class AppDbTest : AppTest() {

    /**
     * A getter rather than a stored value, so each use calls AppDb.getInstance again. No instance
     * is requested until a test body first reads db.
     */
    private val db get() = AppDb.getInstance(app)

    /** Room's version-21 tables minus the columns the migrations add, with a row each. */
    private val v19 = """
        CREATE TABLE `order` (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, apiid INTEGER, numeroPedido INTEGER,
        tituloPedido TEXT, statusPedidoId INTEGER, statusPedidoDescricao TEXT, statusMensagensPedidoId INTEGER,
        statusPedidoPago INTEGER, precoTotal REAL NOT NULL, valorItens REAL, valorTotal REAL, dataCriacao TEXT,
        porcentagemAdcional REAL, valorAdicional REAL, porcentagemDesconto REAL, valorDesconto REAL,
        tipoLiberacaoPagamento INTEGER, tipoRetiradaPedido INTEGER, novasMensagensCount INTEGER NOT NULL,
        lojaVirtualPedidoId INTEGER, canalId INTEGER, filialId INTEGER, flagLido INTEGER, observacoesAdicionais TEXT,
        tipoEnderecoId INTEGER, enderecoId INTEGER, endereco TEXT, numero TEXT, complemento TEXT, bairro TEXT,
        cidade TEXT, estado TEXT, cep TEXT, formaPagamentoID INTEGER, valorPagamento REAL, ultimaMensagem TEXT,
        flagSync INTEGER NOT NULL);
        CREATE TABLE order_item (id INTEGER NOT NULL, orderID INTEGER, descricao TEXT, precoTotal REAL NOT NULL,
        precoUnitario REAL NOT NULL, quantidade INTEGER NOT NULL, PRIMARY KEY(id),
        FOREIGN KEY(orderID) REFERENCES `order`(id) ON DELETE CASCADE);
        CREATE INDEX index_order_item_orderID ON order_item (orderID);
        CREATE TABLE store_contact (id INTEGER NOT NULL, PRIMARY KEY(id));
        CREATE TABLE store_contact_phone (id INTEGER NOT NULL, PRIMARY KEY(id));
        CREATE TABLE order_attachment (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, orderID INTEGER,
        orderAttachmentType INTEGER, conteudoArquivo TEXT, file TEXT,
        FOREIGN KEY(orderID) REFERENCES `order`(id) ON DELETE CASCADE);
        CREATE INDEX index_order_attachment_orderID ON order_attachment (orderID);
        CREATE TABLE order_message (id INTEGER NOT NULL, orderID INTEGER, canalId INTEGER, dataCriacao TEXT,
        mensagem TEXT, statusMensagemId INTEGER, PRIMARY KEY(id));
        CREATE INDEX index_order_message_orderID ON order_message (orderID);
        CREATE TABLE order_dados_pagamento (orderID INTEGER NOT NULL, barCodeNumber TEXT, boletoUrl TEXT, PRIMARY KEY(orderID));
        CREATE TABLE address (id INTEGER NOT NULL, PRIMARY KEY(id));
        CREATE TABLE alarm (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, nome TEXT, intervalo INTEGER, hora1 TEXT,
        hora2 TEXT, hora3 TEXT, dataInicio INTEGER, duracaoDias INTEGER, proximaDose INTEGER);
        CREATE TABLE dose (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, alarmID INTEGER NOT NULL, data INTEGER NOT NULL,
        dataTomada INTEGER, FOREIGN KEY(alarmID) REFERENCES alarm(id) ON DELETE CASCADE);
        CREATE INDEX index_dose_alarmID ON dose (alarmID);
        INSERT INTO `order` (id, apiid, tituloPedido, precoTotal, novasMensagensCount, flagSync) VALUES (3, 1001, 'Antigo', 9.9, 1, 1);
        INSERT INTO order_item (id, orderID, descricao, precoTotal, precoUnitario, quantidade) VALUES (5, 3, 'Item', 9.9, 9.9, 1)"""

    @Test
    fun opensAndDeletingAnOrderDeletesItsItems() {
        // The whole scenario runs in one bg block and returns a list of observations, so the
        // assertions run outside it.
        val counts = bg {
            val order = OrderModel().apply { apiid = 1001 }
            // insert returns the new row id. It is copied into the model so the later re-insert
            // and delete address the same row.
            val id = db.orderDao().insert(order).also { order.id = it }
            fun children() = db.orderItemDao().getByOrderID(id).size
            db.orderItemDao().insertAll(listOf(OrderItemModel(1, id), OrderItemModel(2, id)))
            // Inserting the model again with its id set changes the existing row:
            // getAll().single() shows there is still one order with the new title, and the item
            // count that follows is still 2.
            db.orderDao().insert(order.apply { tituloPedido = "Salvo de novo" })
            val saved = listOf(db.orderDao().getAll().single().tituloPedido, children())
            // Deleting the order must cascade to order_item through the foreign key, so the final
            // count is 0. The expected list is therefore title, 2, 0.
            db.orderDao().delete(order)
            saved + children()
        }
        assertEquals(listOf<Any?>("Salvo de novo", 2, 0), counts)
    }

    @Test
    fun migrationsFrom19KeepTheRows() {
        // Uses the exact file AppDb opens and creates its parent directory so openOrCreateDatabase
        // can make the file.
        val file = app.getDatabasePath(AppDb.dbName).apply { parentFile!!.mkdirs() }
        // The script is split on semicolons and run one statement at a time. Its last INSERT has
        // no trailing semicolon, so no empty final fragment reaches execSQL. No literal in it may
        // contain a semicolon.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            v19.split(";").forEach { old.execSQL(it) }
            // Setting the SQLite user version to 19 is what makes Room run its migrations from 19
            // when it opens the file.
            old.version = 19
        }
        // Reads back by apiid 1001 and by the old order id 3, both rows written before the
        // migration.
        val (order, item) = bg { db.orderDao().getByApiID(1001)!! to db.orderItemDao().getByOrderID(3).single() }
        assertEquals(listOf<Any?>(3L, "Antigo", 9.9, 1), listOf(order.id, order.tituloPedido, order.precoTotal, order.novasMensagensCount))
        // Columns the migrations add come back null for a row written before they existed.
        assertEquals(listOf(null, null, null, null), listOf(order.qrGeneratedAt, order.registrationId, order.pixQRImage, order.pixQRString))
        assertEquals(listOf<Any?>("Item", null, null), listOf(item.descricao, item.statusItemPedidoId, item.statusItemPedidoDescricao))
    }
}
