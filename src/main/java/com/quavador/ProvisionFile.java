/*
 * Keeps the name of the provision file, copies it by that name through Util.copyResource, and
 * builds its full path from Util.getResourceDir plus that name.
 */
package com.quavador;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.common.Util;

import java.io.File;

/**
 * 授权文件类
 */
public final class ProvisionFile {
    private String fileName = "provision.file";

    /**
     * 拷贝授权文件到资源目录
     * @param context 应用上下文对象
     * @return
     */
    public final synchronized int copyProvisionFile(Context context) {
        // Restores the default name if the field is empty before copying.
        if (TextUtils.isEmpty(fileName))
            fileName = "provision.file";
        return Util.copyResource(context, fileName);
    }

    /**
     * 获取授权文件的全路径
     * @param context 应用上下文对象
     * @return
     */
    public final String getProvisionPath(Context context) {
        return Util.getResourceDir(context) + File.separator + fileName;
    }

    /**
     * 设置授权文件名；为空时保持原名（默认provision.file）
     */
    public final void setProvisionName(String provisionName) {
        if (!TextUtils.isEmpty(provisionName))
            fileName = provisionName;
    }
}
