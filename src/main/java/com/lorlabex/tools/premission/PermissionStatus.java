package com.lorlabex.tools.premission;

/**
 * 权限申请状态
 */
public @interface PermissionStatus {
    /** 授权成功*/
    int GRANTED = 1;

    /** 授权失败*/
    int DENIED = 2;
}
