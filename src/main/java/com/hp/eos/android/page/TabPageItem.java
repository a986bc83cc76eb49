/*
 * TabPageItem is one tab bar cell laid out in a RelativeLayout: an icon centered near the top, a
 * label pinned to the bottom center, and a badge overlaid on the icon. Every size derives from the
 * device service's tab height. Icons come from a file path or a Bitmap; hight swaps in a "_hl.png"
 * sibling file and a highlight background, and normal restores the plain ones. The badge stays
 * hidden until setBadge receives text other than null or "-1", and it widens for longer text.
 */
package com.hp.eos.android.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;

import com.hp.eos.android.service.DeviceService;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.TextViewUtils;

public class TabPageItem extends RelativeLayout {
    private TextView textView;
    private ImageView imageView;
    private String imgPath;
    private TabPageBadge badge;

    public TabPageItem(Context context) {
        super(context);

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setAdjustViewBounds(true);
        // The fixed id lets the badge's ALIGN_LEFT rule refer to this icon.
        imageView.setId(1001);

        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.getPaint().setFakeBoldText(true);
        badge = new TabPageBadge(context);

        // The icon is a square 65% of the tab height with a 5% top margin; a tab height of 100
        // gives a 65x65 icon 5 px from the top.
        LayoutParams imagePar = new LayoutParams((int) (DeviceService.deviceService.getTabSize().height * 0.65f),
                (int) (DeviceService.deviceService.getTabSize().height * 0.65f));
        imagePar.addRule(RelativeLayout.CENTER_HORIZONTAL);
        imagePar.setMargins(0, (int) (DeviceService.deviceService.getTabSize().height * 0.05), 0, 0);
        addView(imageView, imagePar);

        LayoutParams textPar = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textPar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        textPar.addRule(RelativeLayout.CENTER_HORIZONTAL);
        addView(textView, textPar);

        // The badge is a square of tab height / 2.5, so height 100 gives 40, shifted right by 40%
        // of the height from the icon's left edge and 3 dp from the top.
        LayoutParams badgePar = new LayoutParams((int) (DeviceService.deviceService.getTabSize().height / 2.5), (int) (DeviceService.deviceService.getTabSize()
                .height / 2.5));
        badgePar.setMargins((int) (DeviceService.deviceService.getTabSize().height * 0.4f), OSUtils.dip2pix(3), 0, 0);
        badgePar.addRule(RelativeLayout.ALIGN_LEFT, 1001);
        addView(badge, badgePar);
        badge.setVisibility(GONE);
    }

    public void setImage(String path) {
        // The path is kept so hight and normal can reload the file; setImage(Bitmap) clears it,
        // and both then leave the image alone.
        imgPath = path;
        imageView.setImageBitmap(BitmapFactory.decodeFile(path));
    }

    public void setImage(Bitmap img) {
        imgPath = null;
        imageView.setImageBitmap(img);
    }

    public void hight() {
        // The resource is looked up relative to this class's package, and the stream is closed
        // even if building the drawable throws.
        InputStream in = getClass().getResourceAsStream("tabbar_highlight.png");
        try {
            setBackgroundDrawable(new BitmapDrawable(in));
        } finally {
            IOUtils.closeQuietly(in);
        }
        if (imageView != null) {
            if (imgPath != null) {
                // Example: "icons/home.png" becomes "icons/home_hl.png"; replace changes every
                // ".png" in the path, not only the suffix.
                imageView.setImageBitmap(BitmapFactory.decodeFile(imgPath.replace(".png", "_hl.png")));
            }
        }
    }

    public void normal() {
        setBackgroundDrawable(null);
        if (imageView != null && imgPath != null) {
            imageView.setImageBitmap(BitmapFactory.decodeFile(imgPath));
        }
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setBadge(String text) {
        // Null or "-1" hides the badge; any other text, including "0", shows it.
        if (text != null && !text.equals("-1")) {
            this.badge.setText(text);

            this.badge.setVisibility(VISIBLE);
        } else {
            this.badge.setVisibility(GONE);
        }
    }

    public TextView getTextView() {
        return textView;
    }

    public float resetTextSize(float suggestSize) {
        return TextViewUtils.wrapText(textView, suggestSize);
    }

    public static final float[] BT_SELECTED = new float[] { 2, 0, 0, 0, 2, 0, 2, 0, 0, 2, 0, 0, 2, 0, 2, 0, 0, 0, 1, 0 };

    public static final float[] BT_NOT_SELECTED = new float[] { 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0 };

    private class TabPageBadge extends RelativeLayout {
        private View imageView;
        private TextView textView;

        public TabPageBadge(Context context) {
            super(context);
            imageView = new ImageView(context);
            InputStream in = getClass().getResourceAsStream("tabbar_badge.png");
            try {
                imageView.setBackgroundDrawable(new BitmapDrawable(BitmapFactory.decodeStream(in)));
            } finally {
                IOUtils.closeQuietly(in);
            }

            LayoutParams par = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            addView(imageView, par);

            textView = new TextView(context);
            // Starts as "0"; the outer item keeps the badge hidden until setBadge.
            textView.setText("0");
            textView.setGravity(android.view.Gravity.CENTER);
            textView.setTextColor(Color.WHITE);
            LayoutParams textPar = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            textPar.addRule(RelativeLayout.CENTER_IN_PARENT);
            addView(textView, textPar);
        }

        public void setText(String text) {
            textView.setText(text);
            // Needs layout params, which exist once the badge is added in the outer constructor.
            // Text over 2 characters sets the width to the measured text plus one extra "2" as
            // margin, so "100" widens; "99" keeps a square badge.
            if (text.length() > 2) {
                getLayoutParams().width = (int) TextViewUtils.getTextViewLength(textView, text+"2");
            } else {
                getLayoutParams().width = getLayoutParams().height;
            }
        }
    }

}
