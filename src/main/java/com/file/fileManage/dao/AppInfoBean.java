/*
 * Plain holder for one installed app in the clean dialog: display name, icon, package name and
 * component name. Every field starts null and is filled through its setter.
 */
package com.file.fileManage.dao;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;

/**
 * An installed app offered in the clean dialog.
 */
public class AppInfoBean {
    private String appName;
    private Drawable appIcon;
    private String packageName;
    private ComponentName componentName;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }

    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public ComponentName getComponentName() {
        return componentName;
    }

    public void setComponentName(ComponentName componentName) {
        this.componentName = componentName;
    }
}
