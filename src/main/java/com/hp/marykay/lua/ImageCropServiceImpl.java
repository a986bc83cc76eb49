/*
 * Starts the image editing activity for a source path and reports the edited image's path back
 * through the caller's OnCrop callback. The options give the output width, height and quality,
 * with defaults when the size is missing. Because the editor is a separate activity, the source
 * path and page sandbox are passed through static fields set before launch, and the sandboxes are
 * cleared when a result arrives.
 */
package com.hp.marykay.lua;

import android.app.Activity;
import android.content.Intent;

import com.hp.eos.android.activity.PageContainerActivity;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.service.ImageCropService;
import com.hp.marykay.utils.imagehandle.EditImage2;
import com.hp.marykay.utils.imagehandle.ViewImage;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.NullArgumentException;
import org.apache.commons.lang.math.NumberUtils;

public class ImageCropServiceImpl implements ImageCropService {
    public static final ImageCropService imageCropService=new ImageCropServiceImpl();
    private static final int default_out_width_put = 210;
    private static final int default_out_height_put = 300;
    private String TAG = this.getClass().getSimpleName();
    private int EDIT_PICTURE = 3;

    @Override
    public void crop(String src, final PageSandbox pageSandbox, Map<String, Object> opt, final OnCrop crop) {
        if (src == null) throw new NullArgumentException("src");
        if (opt == null || opt.size() == 0 || opt.get("width") == null || opt.get("height") == null) {
            // A missing width or height replaces the whole map, so any quality given with it is
            // dropped too: {width=100} crops at 210 by 300 with quality 1.
            opt = new HashMap<String, Object>();
            opt.put("width", default_out_width_put);
            opt.put("height", default_out_height_put);
        }

        Intent intent = new Intent(RuntimeContext.getRootActivity(), EditImage2.class);
        // The values go through toString, so Integer, Lua's Double values and numeric strings all work.
        // Non-numeric text throws NumberFormatException.
        int width=(int) Double.parseDouble(opt.get("width").toString());
        int height=(int) Double.parseDouble(opt.get("height").toString());
        Object qualityOpt = opt.get("quality");
        // Quality falls back to 1 when it is absent or cannot be parsed as a float.
        float quality=NumberUtils.toFloat(qualityOpt == null ? null : qualityOpt.toString(),1);
        // Aspect and output share the same numbers, so the crop ratio matches the output size, for
        // example 210:300.
        intent.putExtra("aspectX", width);
        intent.putExtra("aspectY", height);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("quality",quality);
        ViewImage.pageSandbox=pageSandbox;
        EditImage2.INPUT_SRC = src;
        EditImage2.pageSandbox=pageSandbox;
        RuntimeContext.getRootActivity().startActivityForResult(intent, EDIT_PICTURE, new PageContainerActivity.PageActivityIntentCallback() {
            @Override
            public void onResult(int requestCode, int resultCode, Intent data) {
                if (requestCode == EDIT_PICTURE) {
                    // The result path is read from EditImage2.OUTPUT_SRC on RESULT_OK; a cancel
                    // hands on null, which the caller takes as a cancelled crop.
                    crop.onSuccess(resultCode == Activity.RESULT_OK ? EditImage2.OUTPUT_SRC : null);
                }
                // The sandboxes are cleared for any request code, while INPUT_SRC is left set.
                ViewImage.pageSandbox=null;
                EditImage2.pageSandbox=null;
            }
        });
    }
}
