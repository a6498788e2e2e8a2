/*
 * Casts both arguments according to kind, so each instance may sort only lists of the matching
 * type; any kind other than 3 takes the app-name branch.
 */
package app.monitor;

import java.util.Comparator;

import vn.quavator.quanlymaycon.child.InstalledApp;

/**
 * Kind 2 orders installed apps by name, ignoring case; kind 3 orders Wi-Fi entries strongest
 * signal first.
 */
public final class SortComparator implements Comparator<Object> {
    public final int kind;

    public SortComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object a, Object b) {
        if (this.kind == 3) {
            // b is compared before a so the order is descending: levels -40 and -70 put -40 first.
            return Integer.compare(((WifiEntry) b).level, ((WifiEntry) a).level);
        }
        return ((InstalledApp) a).getAppName().compareToIgnoreCase(((InstalledApp) b).getAppName());
    }
}
