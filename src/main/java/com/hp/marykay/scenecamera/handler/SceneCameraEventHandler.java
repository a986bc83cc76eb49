/*
 * Wires the CameraFragment's camera buttons when a WHAT_TAKEPIC message arrives and ignores all
 * other message codes. The take-picture and switch-camera buttons get touch listeners that swap
 * between normal and pressed drawables. Five buttons share one click listener, which then sends
 * each click to the action for that button.
 */
package com.hp.marykay.scenecamera.handler;

import android.os.Handler;
import android.os.Message;

import com.hp.marykay.R;
import com.hp.marykay.scenecamera.fragment.CameraFragment;
import com.hp.marykay.scenecamera.lstns.ButtonClickListener;
import com.hp.marykay.scenecamera.lstns.ButtonTouchListener;

public class SceneCameraEventHandler extends Handler{
    
    public static final int WHAT_TAKEPIC = 1;
    
    private CameraFragment fragment;
    
    @Override
    public void handleMessage(Message msg) {
        // msg.obj must be a CameraFragment for every message, because the cast runs before the
        // switch checks msg.what.
        CameraFragment fragment = (CameraFragment)msg.obj;
        switch(msg.what) {
        case WHAT_TAKEPIC:
            initTakepic(fragment);
            break;
        }
    }

    private void initTakepic(CameraFragment fragment) {
        // One instance serves all five buttons, so its scene/effect panel flag is shared by the
        // scene and effect buttons.
        ButtonClickListener listener = new ButtonClickListener(fragment);
        fragment.getTakePicBtn().setOnTouchListener(new ButtonTouchListener(R.drawable.scncmr_camera_btn,
                R.drawable.scncmr_camera_btn_pressed));
        fragment.getSwitchCameraBtn().setOnTouchListener(new ButtonTouchListener(R.drawable.scncmr_flip_btn,
                R.drawable.scncmr_flip_btn_pressed));
        fragment.getGotoGalleryBtn().setOnClickListener(listener);
        fragment.getTakePicBtn().setOnClickListener(listener);
        fragment.getSwitchCameraBtn().setOnClickListener(listener);
        fragment.getEffectBtn().setOnClickListener(listener);
        fragment.getSceneBtn().setOnClickListener(listener);
    }

}
