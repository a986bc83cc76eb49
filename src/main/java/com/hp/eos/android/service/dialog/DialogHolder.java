package com.hp.eos.android.service.dialog;

import com.hp.eos.android.context.RuntimeContext;

import java.util.concurrent.CountDownLatch;

/**
 * The busy and progress dialogs shared by DialogServiceImpl. Both are built once, on the root
 * activity, with the classes DialogFactory holds when this class is first used. A dialog needs a
 * Looper thread, so a first use from another thread waits until the UI thread has built them; the
 * root activity calls init on the UI thread, so that the UI thread never waits for such a use.
 */
public class DialogHolder
{
    static final BusyDialog     BUSY_DIALOG;

    static final ProgressDialog PROGRESS_DIALOG;

    static
    {
        final Object[] dialogs = new Object[2];
        final CountDownLatch latch = new CountDownLatch(1);
        Runnable create = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    dialogs[0] = DialogFactory.createBusyDialog(RuntimeContext.getRootActivity());
                    dialogs[1] = DialogFactory.createProgressDialog(RuntimeContext.getRootActivity());
                }
                finally
                {
                    latch.countDown();
                }
            }
        };
        if (RuntimeContext.isMainThread())
        {
            create.run();
        }
        else
        {
            RuntimeContext.getRootActivity().runOnUiThread(create);
            try
            {
                latch.await();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        BUSY_DIALOG = (BusyDialog) dialogs[0];
        PROGRESS_DIALOG = (ProgressDialog) dialogs[1];
    }

    private DialogHolder()
    {
    }

    /**
     * Builds the dialogs, if no use has yet.
     */
    public static void init()
    {
    }
}
