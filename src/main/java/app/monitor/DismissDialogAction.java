package app.monitor;

import android.app.Dialog;

public final class DismissDialogAction extends s2.i_2 implements r2.a_2 {
    public final int $r8$classId;
    public final Dialog $dialog;

    public DismissDialogAction(Dialog dialog, int i) {
        super(0);
        this.$r8$classId = i;
        this.$dialog = dialog;
    }

    @Override
    public final Object invoke() {
        // Every id does the same thing: it dismisses the dialog.
        switch (this.$r8$classId) {
            case 0:
                this.$dialog.dismiss();
                return f2.i_2.a;
            default:
                this.$dialog.dismiss();
                return f2.i_2.a;
        }
    }
}
