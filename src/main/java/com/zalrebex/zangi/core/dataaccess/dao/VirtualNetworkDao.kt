/*
 * Keeps VirtualNetwork records (id, nickname, label and call name) in t_virtual_network. Both
 * single saves and bulk inserts first check for an existing row with getVirtualNetworkById and
 * switch to updateVirtualNetwork when one is found, so each network id maps to one row. Most
 * methods are @Synchronized on the instance, but insertAll and deleteAllVirtualNetworks are not.
 * updateVirtualNetwork hands its write to a new thread, so the change can land after the
 * requesting call has returned. Failures are logged and swallowed.
 */
package com.zalrebex.zangi.core.dataaccess.dao

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteStatement
import com.zalrebex.zangi.core.model.http.VirtualNetwork
import com.zalrebex.zangi.core.util.AppLogger

class VirtualNetworkDao(val context: Context) {
    private val tag = javaClass.simpleName
    /**
     * Projection read by cursorToVirtualNetwork; t_v_n_id is also the key for lookup and update.
     */
    private val columns = arrayOf(
        "t_v_n_id", "t_v_n_nikname", "t_v_n_label", "t_v_n_callname"
    )

    @Synchronized
    private fun cursorToVirtualNetwork(cursor: Cursor): VirtualNetwork {
        val virtualNetwork = VirtualNetwork(
                cursor.getLong(cursor.getColumnIndex("t_v_n_id")),
                cursor.getString(cursor.getColumnIndex("t_v_n_nikname")),
                cursor.getString(cursor.getColumnIndex("t_v_n_label")),
                cursor.getString(cursor.getColumnIndex("t_v_n_callname")),
        )
        return virtualNetwork
    }

    @Synchronized
    private fun toContentValues(virtualNetwork: VirtualNetwork): ContentValues {
        val values = ContentValues().apply {
            put("t_v_n_nikname", virtualNetwork.nickname)
            put("t_v_n_label", virtualNetwork.label)
            put("t_v_n_callname", virtualNetwork.callName)
        }
        return values
    }


    @Synchronized
    fun getVirtualNetworkById(networkId: Long): VirtualNetwork? {
        var tmp: VirtualNetwork?
        var cursor: Cursor? = null

        try {
            val db = DatabaseConnections.getGroupReadDb(context)
            // Returning here still runs finally, where cursor is still null.
            db?: return null

            // The id is appended as a number; for example, 7 gives t_v_n_id=7.
            val whereClause = "t_v_n_id=" + networkId
            cursor = db.query("t_virtual_network", columns, whereClause, null, null, null, null)
            cursor ?: return null

            tmp = if (cursor.moveToFirst()) {
                cursorToVirtualNetwork(cursor)
            } else {
                null
            }
        } catch (e: Exception) {
            tmp = null
            AppLogger.logError(tag, "VirtualNetwork get " + e.message)
        } finally {
            cursor?.also { if (!it.isClosed) it.close() }
        }

        return tmp
    }

    @Synchronized
    fun getAllVirtualNetworks(): List<VirtualNetwork> {
        val virtualNetworkList: MutableList<VirtualNetwork> = ArrayList<VirtualNetwork>()
        var cursor: Cursor? = null

        try {
            val db = DatabaseConnections.getGroupReadDb(context)
            cursor = db?.query("t_virtual_network", columns, null, null, null, null, null)

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val virtualNetwork = cursorToVirtualNetwork(cursor)
                    virtualNetworkList.add(virtualNetwork)
                } while (cursor.moveToNext())
            }
        } catch (e: Exception) {
            AppLogger.logError(tag, "get virtual network list " + e.message)
        } finally {
            cursor?.close()
        }

        return virtualNetworkList
    }

    @Synchronized
    fun saveVirtualNetwork(virtualNetwork: VirtualNetwork) {
        try {
            // A missing network id is looked up as 0, and a network not found is inserted with
            // its id when it has one.
            val networkId = virtualNetwork.networkId ?: 0L
            if (getVirtualNetworkById(networkId) != null) {
                // The update runs on its own thread, so this method returns before the row
                // changes.
                updateVirtualNetwork(virtualNetwork)
            } else {
                val db = DatabaseConnections.getGroupWriteDb(context)
                val values = toContentValues(virtualNetwork)
                virtualNetwork.networkId?.let { values.put("t_v_n_id", it) }

                db?.insert("t_virtual_network", null, values)
            }
        } catch (e: Exception) {
            AppLogger.logError(tag, "VirtualNetwork insert " + e.message)
        }
    }

    /**
     * Null or empty input is logged and ignored. Items are written inside one transaction through
     * a single precompiled statement. Items with a null id are skipped, and items whose id is
     * already stored go to updateVirtualNetwork instead.
     */
    fun insertAll(items: Collection<VirtualNetwork>?) {
        if (items.isNullOrEmpty()) {
            AppLogger.logError(tag, "VIRTUAL_NETWORK multiInsert on empty list")
            return
        }

        val db = DatabaseConnections.getGroupWriteDb(context)
        var earlyBindingStatement : SQLiteStatement? = null
        // Set only after beginTransaction, so the endTransaction call in finally runs only when a
        // transaction was actually opened.
        var transactionStarted = false

        db?.also {
            try {
                earlyBindingStatement = db.compileStatement(
                    "INSERT INTO t_virtual_network (t_v_n_id,t_v_n_nikname,t_v_n_label,t_v_n_callname) VALUES (?,?,?,?)"
                )
                // If the connection is not open, nothing is inserted, and the statement is still
                // closed in finally.
                if (db.isOpen) {
                    it.beginTransaction()
                    transactionStarted = true
                    for (virtualNetwork in items) {
                        if (virtualNetwork.networkId == null) continue

                        // Networks already stored are updated instead of inserted
                        val networkId = virtualNetwork.networkId ?: -1L
                        if (getVirtualNetworkById(networkId) != null) {
                            // updateVirtualNetwork writes on another thread, so these updates are
                            // not part of this transaction.
                            updateVirtualNetwork(virtualNetwork)
                            continue
                        }

                        earlyBindingStatement?.let {
                            // The one statement is reused for every item. Its bindings are cleared
                            // first so no value carries over from the previous item, and each null
                            // text field is bound as SQL NULL.
                            it.clearBindings()

                            if (virtualNetwork.networkId != null) {
                                it.bindLong(1, virtualNetwork.networkId!!)
                            } else {
                                it.bindNull(1)
                            }

                            if (virtualNetwork.nickname != null) {
                                it.bindString(2, virtualNetwork.nickname)
                            } else {
                                it.bindNull(2)
                            }

                            if (virtualNetwork.label != null) {
                                it.bindString(3, virtualNetwork.label)
                            } else {
                                it.bindNull(3)
                            }

                            if (virtualNetwork.callName != null) {
                                it.bindString(4, virtualNetwork.callName)
                            } else {
                                it.bindNull(4)
                            }

                            it.executeInsert()
                        }
                    }

                    // Marks the batch for commit; without this call, endTransaction in finally
                    // rolls back every insert.
                    it.setTransactionSuccessful()
                    // The transaction is ended in finally, so it is closed even if an item throws.
                }
            } catch (e: Exception) {
                // An exception from any item skips setTransactionSuccessful, so the whole batch is
                // rolled back.
                AppLogger.logErrorException(tag, "VirtualNetwork multiInsert " + e.message, e)
            } finally {
                if (transactionStarted) db.endTransaction()
                earlyBindingStatement?.let {
                    it.close()
                }
            }
        }
    }

    @Synchronized
    fun updateVirtualNetwork(virtualNetwork: VirtualNetwork) {
        // The update is written on a separate thread
        val thread = Thread {
            try {
                val db = DatabaseConnections.getGroupWriteDb(context)
                val values = toContentValues(virtualNetwork)

                db?.update(
                    "t_virtual_network", values,
                    "t_v_n_id = " + virtualNetwork.networkId,
                    null
                )
            } catch (e: Exception) {
                AppLogger.logError(tag, "VirtualNetwork update " + e.message)
            }
        }
        thread.start()
    }

    /**
     * Removes every row in the table; errors are only logged.
     */
    fun deleteAllVirtualNetworks() {
        try {
            val db = DatabaseConnections.getGroupWriteDb(context)

            db?.delete("t_virtual_network", null, null)
        } catch (e: Exception) {
            AppLogger.logError(tag, "VirtualNetwork deleteAll " + e.message)
        }
    }
}
