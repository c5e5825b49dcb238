/*
 * Shows a settings screen where the user picks a DNS-over-HTTPS provider, saves the chosen
 * provider through ConfigStore, bookmarks the page passed in by the launching intent, and opens
 * RecordsActivity for bookmarks, history or downloads. All wiring happens in onCreate: the saved
 * config is loaded once, and the save handler builds the new config from that snapshot. The
 * spinner's positions and the providers list share one order, which lets a selected position be
 * mapped back to an enum value.
 */
package com.ixdabex.browser.ui

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.Toast
import androidx.activity.ComponentActivity
import com.ixdabex.browser.R
import com.ixdabex.browser.config.AppConfig
import com.ixdabex.browser.config.ConfigStore
import com.ixdabex.browser.config.DohProvider
import com.ixdabex.browser.data.BrowserDataStore

class SettingsActivity : ComponentActivity() {
    private lateinit var configStore: ConfigStore
    private lateinit var dataStore: BrowserDataStore
    private lateinit var providerSpinner: Spinner

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        configStore = ConfigStore(this)
        dataStore = BrowserDataStore(this)
        providerSpinner = findViewById(R.id.providerSpinner)
        val saveButton = findViewById<Button>(R.id.saveButton)
        val addBookmarkButton = findViewById<Button>(R.id.addBookmarkButton)
        val bookmarksButton = findViewById<Button>(R.id.bookmarksButton)
        val historyButton = findViewById<Button>(R.id.historyButton)
        val downloadsButton = findViewById<Button>(R.id.downloadsButton)

        // The spinner shows enum names in this fixed order, so position 2 is always CLOUDFLARE,
        // and the save handler relies on that.
        val providers = listOf(
            DohProvider.ALIDNS,
            DohProvider.DNSPOD,
            DohProvider.CLOUDFLARE,
            DohProvider.GOOGLE,
        ).map { it.name }
        providerSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            providers,
        )

        val current = configStore.load()
        // If the saved provider is not one of these four, indexOf gives -1 and coerceAtLeast turns
        // it into 0, so ALIDNS is preselected.
        val selected = providers.indexOf(current.dohProvider.name).coerceAtLeast(0)
        providerSpinner.setSelection(selected)

        saveButton.setOnClickListener {
            // The name comes from the same providers list, so valueOf always matches an existing
            // constant.
            val provider = DohProvider.valueOf(providers[providerSpinner.selectedItemPosition])
            // Apart from the provider, every field is copied from the config loaded in onCreate,
            // so saving changes only the provider.
            val next = AppConfig(
                dohProvider = provider,
                unifiedUserAgent = current.unifiedUserAgent,
                strictDnssec = current.strictDnssec,
                blockOnEchMissing = current.blockOnEchMissing,
                autoFallbackOnEchMissing = current.autoFallbackOnEchMissing,
                languageMode = current.languageMode,
            )
            configStore.save(next)
            Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show()
        }

        addBookmarkButton.setOnClickListener {
            // A missing extra becomes an empty string, and the blank check below treats it as
            // having no page.
            val url = intent.getStringExtra("current_url").orEmpty()
            val title = intent.getStringExtra("current_title").orEmpty()
            if (url.isBlank()) {
                Toast.makeText(this, "No page to bookmark", Toast.LENGTH_SHORT).show()
            } else {
                // When addBookmark returns false, the user is told the URL is already bookmarked.
                val added = dataStore.addBookmark(title, url)
                Toast.makeText(
                    this,
                    if (added) "Bookmark added" else "This URL is already bookmarked",
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }

        // This button and the two below open the same activity, and the EXTRA_MODE value chooses
        // which records it lists.
        bookmarksButton.setOnClickListener {
            startActivity(Intent(this, RecordsActivity::class.java).putExtra(RecordsActivity.EXTRA_MODE, RecordsActivity.MODE_BOOKMARKS))
        }
        historyButton.setOnClickListener {
            startActivity(Intent(this, RecordsActivity::class.java).putExtra(RecordsActivity.EXTRA_MODE, RecordsActivity.MODE_HISTORY))
        }
        downloadsButton.setOnClickListener {
            startActivity(Intent(this, RecordsActivity::class.java).putExtra(RecordsActivity.EXTRA_MODE, RecordsActivity.MODE_DOWNLOADS))
        }
    }
}
