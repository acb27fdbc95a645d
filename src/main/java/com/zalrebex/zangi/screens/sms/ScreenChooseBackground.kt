package com.zalrebex.zangi.screens.sms

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pcglobalco.bingotelapp.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.adapter.BackgroundGridAdapter
import com.zalrebex.zangi.core.services.impl.ChatDataService
import com.zalrebex.zangi.core.util.AppConstants
import com.zalrebex.zangi.items.BackgroundItem
import com.zalrebex.zangi.screens.ConversationManager
import java.io.File

/**
 * The chat background chooser. The extra AppConstants.userIndividualBackgroundKey names the number
 * whose chat gets the background; empty, the background of every chat. It offers the plain
 * colour and each picture in ChatDataService.backgroundsDir; a tap stores the choice and closes.
 */
class ScreenChooseBackground : AppCompatActivity() {
    private val items = ArrayList<BackgroundItem>()
    private var number = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.chat_bg)
        number = intent.getStringExtra(AppConstants.userIndividualBackgroundKey) ?: ""
        items.add(BackgroundItem(BackgroundItem.PLAIN))
        File(ChatDataService.backgroundsDir).listFiles()?.filter { it.isFile }?.forEach { items.add(BackgroundItem(it.path)) }
        val adapter = BackgroundGridAdapter()
        // setItems sorts this list in place, so positions index it as they index the grid
        adapter.setItems(items)
        adapter.setSelectedId(currentPath())
        adapter.setListener { position -> choose(items[position]) }
        val grid = RecyclerView(this)
        grid.layoutManager = GridLayoutManager(this, 3)
        grid.adapter = adapter
        setContentView(grid)
    }

    private fun conversation() = Engine.getInstance().storageService.getConversationByJid(number.removePrefix("+"))

    private fun currentPath(): String {
        val path = if (number.isEmpty()) null else conversation()?.backgroundPath
        return if (path.isNullOrEmpty()) ConversationManager.defaultBackgroundPath() else path
    }

    private fun choose(item: BackgroundItem) {
        if (number.isEmpty()) {
            ConversationManager.setDefaultBackgroundPath(item.imagePath)
        } else {
            val conversation = conversation()
            if (conversation != null) {
                conversation.backgroundPath = item.imagePath
                Engine.getInstance().storageService.saveConversation(conversation)
            }
        }
        finish()
    }
}
