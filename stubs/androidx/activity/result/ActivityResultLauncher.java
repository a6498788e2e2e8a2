// Stand-in for androidx.activity (AndroidX is served only as AARs): what registerForActivityResult returns.
package androidx.activity.result;

public abstract class ActivityResultLauncher<I> {
    public abstract void launch(I input);

    public abstract void unregister();
}
