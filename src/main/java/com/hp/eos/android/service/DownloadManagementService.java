/*
 * Serves as a singleton service whose only content is the download status enum, exposed to Lua as
 * a table. Each key is the constant's name without its leading "Download", and each value is the
 * constant's ordinal.
 */
package com.hp.eos.android.service;

import com.hp.eos.luajava.LuaTable;
import com.hp.eos.luajava.LuaTableCompatible;

/**
 * 下载管理服务 (对应ES中的es.DownloadManagement)
 * </p>
 *
 */
public class DownloadManagementService implements IService, LuaTableCompatible {

    public static enum DownloadStatus {
        DownloadStatusUnknown, //未知
        DownloadStatusStop, //停止
        DownloadStatusPause, //暂停
        DownloadStatusRunning, //执行
        DownloadStatusComplete //完成
    }

    @Override
    public boolean singleton() {
        return true;
    }

    @Override
    public LuaTable toLuaTable() {
        LuaTable table = new LuaTable();
        DownloadStatus[] values = DownloadStatus.values();
        for (DownloadStatus status : values) {
            // Removes the 8-character "Download" prefix, so DownloadStatusRunning becomes key
            // "StatusRunning" with value 3. Reordering the enum changes the numbers that scripts
            // see.
            table.map.put(status.toString().substring("Download".length()), status.ordinal());
        }
        return table;
    }

}
