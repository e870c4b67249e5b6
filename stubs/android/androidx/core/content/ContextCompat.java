/*
 * Stand-in for androidx.core.content.ContextCompat from the androidx.core:core library, which is
 * not served here. Only the member the library calls: checkSelfPermission, doing the real
 * permission check through the Context, as androidx does.
 */
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public final class ContextCompat {

    private ContextCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        if (permission == null) {
            throw new NullPointerException("permission must be non-null");
        }
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
