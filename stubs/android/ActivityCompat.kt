// Stand-in for androidx.core's ActivityCompat: the permission check, answered by the context.
package androidx.core.app

import android.content.Context
import android.os.Process

object ActivityCompat {
    /** PERMISSION_GRANTED or PERMISSION_DENIED for this process. */
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkPermission(permission, Process.myPid(), Process.myUid())
}
