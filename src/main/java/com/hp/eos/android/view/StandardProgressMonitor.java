/*
 * Reports the progress of a long task on a ProgressDialog, scaling any long-valued range to a
 * percentage so the dialog's own maximum stays 100. init sets the range and the starting amount,
 * and perform adds to the running total. done fills and closes the dialog, and cancel closes it
 * and clears its bar. Every dialog update is posted through RuntimeContext.runOnUiThread, so these
 * methods can be called from a worker thread.
 */
package com.hp.eos.android.view;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.service.dialog.ProgressDialog;

import org.apache.commons.lang.NullArgumentException;

public class StandardProgressMonitor implements ProgressMonitor{

    /**
     * Required; the constructor rejects null, so the posted UI updates never meet a null dialog.
     */
    private ProgressDialog progressDialog;
    
    /**
     * Task units that count as 100 percent; set only by init.
     */
    private long max;
    
    /**
     * Running total, kept between 0-based progress and max by perform and forced to max by done.
     */
    private long current;
    
    public StandardProgressMonitor(ProgressDialog progressDialog) {
        if(progressDialog == null) {
            throw new NullArgumentException("progressDialog");
        }
        this.progressDialog = progressDialog;
    }
    
    @Override
    public void init(long max) {
        this.init(max, 0);
    }

    @Override
    public void init(long max, long progress) {
        // Clears the total before applying the starting progress, so a second init does not add to
        // the old total.
        this.max = max;
        this.current = 0;
        progressDialog.setMax(100);
        this.perform(progress);
    }

    @Override
    public long perform(long value) {
        // Adds the step but caps it at max, so the bar never passes 100: with max 200, current 180
        // and value 50, current becomes 200.
        this.current = Math.min(this.current + value, this.max);
        // The runnable reads current and max when it runs on the UI thread, not when it is posted,
        // so it shows the latest values.
        RuntimeContext.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                // dialog works in percent, see init()
                progressDialog.setProgress(Math.round(100.0F * current / max));
                if(!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        });
        // Returns the capped total, not the percentage.
        return this.current;
    }

    @Override
    public void done() {
        // Marks the task finished so a later perform call stays capped at max.
        current = max;
        RuntimeContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Fills the bar to whatever maximum the dialog reports before closing it.
                progressDialog.setProgress(progressDialog.getMax());
                progressDialog.dismiss();
            }
        });
    }


    @Override
    public void cancel() {
        RuntimeContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                // Only the dialog bar is reset; current and max keep their values until the next
                // init.
                progressDialog.setProgress(0);
            }
        });        
    }
    
}
