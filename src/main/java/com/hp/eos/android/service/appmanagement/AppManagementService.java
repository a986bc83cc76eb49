/*
 * Declares the app operations a caller can use: installing an app by source or from a file,
 * scanning, removing and listing installed apps, finding an app's folder path, and looking up app
 * and page sandboxes.
 */
package com.hp.eos.android.service.appmanagement;

import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.PageSandbox;

import java.util.List;

public interface AppManagementService
{
    public boolean _COROUTINE_installApp(String eosapp, String eosappid, String overwritever);

    public boolean _COROUTINE_installFile(String path, String eosappid);

    public AppSandbox getAppSandbox(String eosappid);

    public PageSandbox getPageSandbox(String eosappid, String page);

    /**
     * get default entry(index) page of a app
     */
    public PageSandbox getPageSandbox(String eosappid);

    public void scan();

    public boolean remove(String eosappid);

    public List<AppSandbox> list(String remove);

    public String pathForApp(String eosappid);

}
