/*
 * Source of the phone's location for coverage records; holds the application context.
 */
package app.device

import android.content.Context

class LocationProvider(context: Context) {
    val context: Context = context.applicationContext ?: context
}
