// Stand-in for Google Drive's Android API entry point (not part of this project).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;

public final class Drive {
    public static final Api API = new Api();
    public static final DriveApi DriveApi = new DriveApi();
}
