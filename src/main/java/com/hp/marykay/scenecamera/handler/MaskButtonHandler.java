/*
 * Receives a MaskButton in each message, makes it the one highlighted button, and passes its data
 * to the shared PicProcessor. Effect buttons set the filter type from the button's flag and
 * re-render. Any other button sets the mask file path instead, and neither branch calls render.
 */
package com.hp.marykay.scenecamera.handler;

import android.os.Handler;
import android.os.Message;

import com.hp.marykay.scenecamera.util.Filters;
import com.hp.marykay.scenecamera.util.MaskButton;
import com.hp.marykay.scenecamera.util.PicProcessor;

public class MaskButtonHandler extends Handler{

    /**
     * Starts null, so the first setOnBtn call has no previous button to turn off.
     */
    private MaskButton choosedBtn;

    @Override
    public void handleMessage(Message msg) {
        // Senders must put a MaskButton in msg.obj; any other object makes this cast throw
        // ClassCastException.
        MaskButton onBtn = (MaskButton) msg.obj;
        setOnBtn(onBtn);
        if(choosedBtn.getType() == MaskButton.Type.EFFECT) {
            PicProcessor.get().setFilterType((Filters.Type)choosedBtn.getFlag()).render();
            PicProcessor.get().setFilterName(choosedBtn.getName());
        } else {
            PicProcessor.get().setMaskFilePath((String)choosedBtn.getFlag());
            PicProcessor.get().setMaskName(choosedBtn.getName());
        }
    }
    
    public void setOnBtn(MaskButton onBtn) {
        if (choosedBtn != null) {
            choosedBtn.off();
        }
        choosedBtn = onBtn;
        choosedBtn.on();
    }
    


}
