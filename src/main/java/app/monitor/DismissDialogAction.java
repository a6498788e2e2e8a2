/*
 * Zero-argument callback that dismisses the dialog it was built with and returns the unit value.
 */
package app.monitor;

import android.app.Dialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class DismissDialogAction extends Lambda implements Function0 {
    public final int kind;
    public final Dialog dialog;

    public DismissDialogAction(Dialog dialog, int i) {
        super(0);
        this.kind = i;
        this.dialog = dialog;
    }

    @Override
    public final Object invoke() {
        // Both branches dismiss the same dialog, so kind does not change the outcome.
        switch (this.kind) {
            case 0:
                this.dialog.dismiss();
                return Unit.INSTANCE;
            default:
                this.dialog.dismiss();
                return Unit.INSTANCE;
        }
    }
}
