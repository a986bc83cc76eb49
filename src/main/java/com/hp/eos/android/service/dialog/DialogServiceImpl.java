/*
 * Drives the single busy dialog and progress dialog in DialogHolder for callers on any thread, and
 * posts all view work to the UI thread through RuntimeContext.runOnUiThread. startBusy increments
 * counter and stopBusy decrements it; the dialogs are dismissed only once the count is zero, and
 * stopAllBusy zeroes it at once. isBusyShowing, oldTitle and oldYPosition record what the dialog
 * shows, so repeated starts post only the changes. Progress is posted only when its whole-percent
 * value changes, and the progress dialog is shown only while the busy flag is set.
 */
package com.hp.eos.android.service.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.model.PNum;
import com.hp.eos.android.service.DeviceService;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.view.ProgressMonitor;
import com.hp.eos.android.view.StandardProgressMonitor;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;

public class DialogServiceImpl implements DialogService
{
    @SuppressWarnings("unused")
    private static final String    TAG               = DialogServiceImpl.class.getSimpleName();

    public static int              location          = 0;

    /**
     * The number of startBusy calls not yet matched by stopBusy. stopBusy keeps it at zero or
     * above, and the UI-thread runnables read it when they run.
     */
    public int                     counter;

    public final int               CONFIRM_OK        = 1;

    public final int               CONFIRM_CANCEL    = 0;

    /**
     * Starts at Integer.MIN_VALUE so that the first ordinary progress value differs from it and is
     * posted.
     */
    private int                    previousProgress  = Integer.MIN_VALUE;

    private int                    oldYPosition      = 0;

    private String                 oldTitle          = null;

    /**
     * Set by the first startBusy and cleared only by the UI runnables that dismiss the dialogs.
     * Starts that arrive before that happens take the update path.
     */
    private AtomicBoolean          isBusyShowing     = new AtomicBoolean(false);

    @Override
    public void startBusy(String ycenter, String title)
    {
        // Blank titles become null, so they compare equal to an absent title.
        final String finalTitle = StringUtils.trimToNull(title);

        int yPosition = 0;

        // A null ycenter reuses the last position. A percentage is measured from 60 percent of the
        // window height, so 60% yields offset 0. Any other value is converted from dip to pixels.
        PNum y = PNum.pnumWithObject(ycenter);
        if (y.isNull())
        {
            yPosition = oldYPosition;
        }
        else if (y.isPercentage())
        {
            float percentage;
            percentage = (y.value - 60) / 100;
            yPosition = (int) (percentage * DeviceService.deviceService.getAppWindowSize().height);
        }
        else
        {
            yPosition = OSUtils.dip2pix(y.value);
        }

        // add busy counter
        counter++;

        // getAndSet both reports whether the dialog is already up and claims the flag, so only one
        // caller queues the show.
        if (isBusyShowing.getAndSet(true))
        {
            // Already showing: only the parts that changed are posted, and nothing is posted if
            // title and position are the same. The fields are updated first because the runnables
            // read them when they run.
            if (oldYPosition == yPosition)
            {
                if (!StringUtils.equals(oldTitle, finalTitle))
                {
                    oldTitle = finalTitle;
                    RuntimeContext.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            DialogHolder.BUSY_DIALOG.setMessage(oldTitle);
                        }
                    });
                }
            }
            else
            {
                if (StringUtils.equals(oldTitle, finalTitle))
                {
                    oldYPosition = yPosition;

                    RuntimeContext.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            DialogHolder.BUSY_DIALOG.setPosition(-2, oldYPosition);
                        }
                    });
                }
                else
                {
                    oldYPosition = yPosition;
                    oldTitle = finalTitle;

                    RuntimeContext.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            BusyDialog busyDialog = DialogHolder.BUSY_DIALOG;
                            busyDialog.setMessage(oldTitle);
                            busyDialog.setPosition(-2, oldYPosition);
                        }
                    });
                }
            }
        }
        else
        {
            // First start: record the title and position now, then configure and show the dialog
            // on the UI thread.
            oldYPosition = yPosition;
            oldTitle = finalTitle;

            RuntimeContext.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (isBusyShowing.get())
                    {
                        BusyDialog busyDialog = DialogHolder.BUSY_DIALOG;
                        busyDialog.setMessage(oldTitle);
                        busyDialog.setPosition(-2, oldYPosition);

                        busyDialog.show();
                    }
                }
            });
        }
    }

    @Override
    public void stopBusy()
    {
        // Extra stops are clamped at zero so they cannot cancel out a later start.
        counter--;
        if (counter < 0)
        {
            counter = 0;
        }

        // Dismissal is posted only when the count reaches zero: after two starts, the first stop
        // leaves 1 and the dialog stays up.
        if (isBusyShowing.get() && counter == 0)
        {
            RuntimeContext.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Skipped if a startBusy has raised the count again before this runnable runs.
                    if (counter != 0)
                    {
                        return;
                    }
                    // The progress dialog is dismissed along with the busy dialog, and the flag is
                    // cleared last so the next startBusy shows the dialog again.
                    DialogHolder.BUSY_DIALOG.dismiss();
                    DialogHolder.PROGRESS_DIALOG.dismiss();
                    isBusyShowing.set(false);
                }
            });
        }
    }

    @Override
    public void alert(final String title, final String message, final String ok)
    {
        // The alert is built inside the runnable, so it is created on the UI thread against the
        // root activity current at that moment; it cannot be cancelled and its button only
        // dismisses it.
        Runnable alertDialog = new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder alert = new AlertDialog.Builder(RuntimeContext.getRootActivity());
                alert.setCancelable(false);
                alert.create();
                alert.setTitle(title);
                alert.setMessage(message);
                alert.setPositiveButton(ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                alert.show();
            }
        };

        RuntimeContext.runOnUiThread(alertDialog);
    }

    @Override
    public void alertAsync(final String title, final String message, final String ok)
    {
        // Posts the same non-cancelable single-button alert as alert, built on the UI thread.
        RuntimeContext.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder alert = new AlertDialog.Builder(RuntimeContext.getRootActivity());
                alert.setCancelable(false);
                alert.create();
                alert.setTitle(title);
                alert.setMessage(message);
                alert.setPositiveButton(ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                alert.show();
            }
        });
    }

    @Override
    public void setProgress(float progress)
    {
        // The input is a fraction: 0.456 becomes 45, and repeats of the same whole percent are
        // dropped here.
        final int newProgress = (int) (progress * 100);

        if (newProgress != previousProgress)
        {
            previousProgress = newProgress;
            RuntimeContext.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ProgressDialog progress = DialogHolder.PROGRESS_DIALOG;

                    // Reaching 100 closes only the progress dialog; the busy dialog and counter
                    // are left unchanged.
                    if (newProgress == 100)
                    {
                        progress.dismiss();
                    }
                    else
                    {
                        progress.setProgress(newProgress);

                        // The dialog is shown only while the busy flag is set; otherwise the value
                        // is just set on the dialog.
                        if (isBusyShowing.get())
                        {
                            progress.show();
                        }
                    }
                }
            });
        }
    }

    @Override
    public ProgressMonitor createProgressMonitor()
    {
        // The monitor is given the shared progress dialog, the same one setProgress updates.
        return new StandardProgressMonitor(DialogHolder.PROGRESS_DIALOG);
    }

    @Override
    public void stopAllBusy()
    {
        // Discards all outstanding starts at once. The dismiss runnable still returns early if a
        // new start raises the count before it runs.
        counter = 0;
        if (isBusyShowing.get())
        {
            RuntimeContext.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Skipped if a startBusy has raised the count again before this runnable runs.
                    if (counter != 0)
                    {
                        return;
                    }
                    DialogHolder.BUSY_DIALOG.dismiss();
                    DialogHolder.PROGRESS_DIALOG.dismiss();
                    isBusyShowing.set(false);
                }
            });
        }
    }

}
