// Stand-in for androidx.browser's Custom Tabs: the URL is opened with a plain ACTION_VIEW intent.
package androidx.browser.customtabs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

class CustomTabsIntent private constructor(val intent: Intent) {
    fun launchUrl(context: Context, url: Uri) {
        intent.data = url
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    class Builder {
        fun build() = CustomTabsIntent(Intent(Intent.ACTION_VIEW))
    }
}
