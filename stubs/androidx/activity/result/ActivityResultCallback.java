// Stand-in for androidx.activity (AndroidX is served only as AARs): the callback of a registered launcher.
package androidx.activity.result;

public interface ActivityResultCallback<O> {
    void onActivityResult(O result);
}
