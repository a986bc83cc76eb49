/*
 * Implements the app operations by forwarding every call to the shared sandbox from
 * GlobalSandbox.sandbox(), which is fetched again on each call; this class holds no state of its
 * own. Installing from a file rescans that one app, and only when the install reports success.
 * Installing from a URL returns the install result without any scan. The default-page lookup reads
 * the index id from the app manifest and returns the page sandbox whose id matches it.
 */
package com.hp.eos.android.service.appmanagement;

import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.service.IService;

import java.util.List;

public class AppManagementServiceImpl implements IService, AppManagementService
{
    /**
     * Returns true to IService's singleton query.
     */
    @Override
    public boolean singleton()
    {
        return true;
    }

    @Override
    public boolean _COROUTINE_installFile(String path, String eosappid)
    {
        boolean succeed = GlobalSandbox.sandbox().installFile(path, eosappid);

        // The app is rescanned only on success, so a failed install leaves its scanned state
        // untouched.
        if (succeed)
        {
            GlobalSandbox.sandbox().scanApp(eosappid);
        }

        return succeed;
    }

    @Override
    public boolean _COROUTINE_installApp(String eosapp, String eosappid, String version)
    {
        return GlobalSandbox.sandbox().installURL(eosapp, eosappid, version);
    }

    @Override
    public void scan()
    {
        GlobalSandbox.sandbox().scanApps();

    }

    @Override
    public boolean remove(String eosappid)
    {
        return GlobalSandbox.sandbox().removeApp(eosappid);
    }

    @Override
    public List<AppSandbox> list(String remove)
    {
        return GlobalSandbox.sandbox().listApps(remove);
    }

    @Override
    public String pathForApp(String eosappid)
    {
        // If getAppFolder returned null, a NullPointerException would be thrown here.
        return GlobalSandbox.sandbox().getAppFolder(eosappid).getAbsolutePath();
    }

    @Override
    public AppSandbox getAppSandbox(String eosappid)
    {
        return GlobalSandbox.sandbox().getAppSandbox(eosappid);
    }

    @Override
    public PageSandbox getPageSandbox(String eosappid, String page)
    {
        return GlobalSandbox.sandbox().getPageSandbox(eosappid, page);
    }

    @Override
    public PageSandbox getPageSandbox(String eosappid)
    {
        AppSandbox sandbox = GlobalSandbox.sandbox().getAppSandbox(eosappid);
        // Returns null for an unknown app, and also when no page's id equals the manifest index.
        if (sandbox != null)
        {
            List<PageSandbox> psboxes = GlobalSandbox.sandbox().getAppSandbox(eosappid).getPageSandboxs();
            String index = sandbox.getManifest().getIndex();
            // Pages are checked in list order and the first match wins.
            for (PageSandbox psbox : psboxes)
            {
                if (psbox.getPageId().equals(index))
                {
                    return psbox;
                }
            }
        }
        return null;
    }

}
