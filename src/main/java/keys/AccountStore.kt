/*
 * The SDK's local key and account store: one preferences DataStore file in the app's files
 * directory. DataStore allows one instance per file in a process, so instances are cached by
 * file path in the companion.
 */
package keys

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import java.io.File

class AccountStore(val context: Context) {

    companion object {
        private const val FILE_NAME = "sidewalk_account.preferences_pb"
        private val stores = mutableMapOf<String, DataStore<Preferences>>()

        val Context.dataStore: DataStore<Preferences>
            get() {
                val file = File(applicationContext.filesDir, FILE_NAME)
                return synchronized(stores) {
                    stores.getOrPut(file.absolutePath) { PreferenceDataStoreFactory.create(produceFile = { file }) }
                }
            }
    }
}
