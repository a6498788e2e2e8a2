/*
 * Opens a message through the lock engine when clicked; the kind chosen at construction selects a
 * branch, but each branch shows the stored message the same way.
 */
package app.monitor;

import android.view.View;


import kotlin.jvm.internal.Intrinsics;

import vn.quavator.quanlymaycon.child.MainActivity;
import vn.quavator.quanlymaycon.child.MessageDoc;

public final class MessageClickListener implements View.OnClickListener {

    public final int kind;
    public final MessageDoc message;

    public MessageClickListener(MessageDoc message, int kind) {
        this.kind = kind;
        this.message = message;
    }

    @Override
    public final void onClick(View view) {
        MessageDoc message = this.message;
        // Any kind other than 0 takes the default branch; both branches throw if the stored
        // message is null before showing it.
        switch (this.kind) {
            case 0: {
                Intrinsics.checkNotNullParameter(message, "$msg");
                LockEngine.showMessage(message);
                return;
            }
            default: {
                int flag = MainActivity.defaultFlag;
                Intrinsics.checkNotNullParameter(message, "$msg");
                LockEngine.showMessage(message);
            }
        }
    }
}
