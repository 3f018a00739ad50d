package com.file.fileManage;

import com.file.fileManage.base.BaseApplication;

/**
 * The program's BaseApplication as Robolectric hosts it. A device gives every app a native-library
 * folder, which Fresco's SoLoader reads at start; Robolectric leaves it unset, so it is set here.
 */
public class HostApplication extends BaseApplication {
    @Override
    public void onCreate() {
        // Set before super.onCreate(), because the start of BaseApplication is where SoLoader
        // reads this folder.
        getApplicationInfo().nativeLibraryDir = getDir("lib", MODE_PRIVATE).getPath();
        super.onCreate();
    }
}
