/*
 * Accepts files whose names end in lower-case .png; the check is case-sensitive, so a name ending
 * in .PNG is rejected.
 */
package sk.solnodor.navigateto;

import java.io.File;
import java.io.FileFilter;

class PngFileFilter implements FileFilter {
    final MainActivity.IconPickerFragment fragment;
    PngFileFilter(MainActivity.IconPickerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean accept(File pathname) {
        return (pathname.getName().endsWith(".png"));

    }
}
