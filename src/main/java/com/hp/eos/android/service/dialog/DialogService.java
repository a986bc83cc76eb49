/*
 * Declares the dialog operations: a counted busy indicator with a message and vertical position,
 * alerts, progress updates and progress monitors. dialogService is the shared DialogServiceImpl
 * instance.
 */
package com.hp.eos.android.service.dialog;

import com.hp.eos.android.view.ProgressMonitor;

public interface DialogService
{
    public static DialogService dialogService = new DialogServiceImpl();

    public void startBusy(String ycenter, String message);

    public void stopBusy();

    public void alert(String title, String message, String ok);

    public void alertAsync(String title, String message, String ok);

    public void setProgress(float p);

    public ProgressMonitor createProgressMonitor();

    public void stopAllBusy();

}
