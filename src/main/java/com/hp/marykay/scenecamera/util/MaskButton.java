/*
 * Builds one selectable thumbnail button from the scenecamera_maskbtn layout, sizing it with a
 * scale factor applied to base dimensions. A click posts a Message whose obj is this MaskButton to
 * the supplied handler, and the handler can use getType, getFlag and getName to tell buttons
 * apart. on and off switch the selected look by changing the overlay button's alpha and the root
 * view's background colour. The constructor calls init, so every new button starts unselected.
 */
package com.hp.marykay.scenecamera.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hp.marykay.R;
import com.hp.marykay.scenecamera.handler.MaskButtonHandler;

public class MaskButton {

    public enum Type {
        EFFECT, MASK
    }

    private Type type;
    private Object flag;
    private Context context;
    private Boolean isChoosed;
    private View view;
    private ViewGroup parent;
    private MaskButtonHandler handler;
    private double scale;
    private String name;
    private Drawable pic;
    private static final Integer templateId = R.layout.scenecamera_maskbtn;

    /**
     * The caller must add getView() to parent itself, because init inflates with attachToRoot
     * false.
     */
    public MaskButton(Type type, Object flag, Context context, ViewGroup parent, MaskButtonHandler handler,
                      double scale, String name, Drawable pic) {
        this.type = type;
        this.flag = flag;
        this.context = context;
        this.parent = parent;// 放按钮的容器，父容器，因直接生成在某个容器里
        this.handler = handler;
        this.scale = scale;
        this.name = name;
        this.pic = pic;
        init();
    }

    public Type getType() {
        return type;
    }

    public Object getFlag() {
        return flag;
    }

    public View getView() {
        return view;
    }

    public void on() {
        switchStatus(true);
    }

    public void off() {
        switchStatus(false);
    }

    /**
     * Calling init again inflates a fresh view and replaces the one returned by getView; any copy
     * already added to a layout stays where it is.
     */
    public void init() {
        LayoutInflater factory = LayoutInflater.from(this.context);
        view = factory.inflate(this.templateId, this.parent, false);// 不能直接设在parent上
        // The cast requires parent to be a LinearLayout. Inflating against parent gives the view
        // layout params of the parent's type; any other container type would make this cast throw.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.width = getScaledSize(62);
        params.height = getScaledSize(62);
        params.setMargins(getScaledSize(6), getScaledSize(6), 0, getScaledSize(6));

        ImageView bgView = (ImageView) view.findViewById(R.id.bg);
        bgView.setImageDrawable(pic);
        ImageButton btn = (ImageButton) view.findViewById(R.id.btn);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The message carries only this button in obj, so the handler must read the type
                // and flag from it.
                Message msg = new Message();
                msg.obj = MaskButton.this;
                MaskButton.this.handler.sendMessage(msg);
            }
        });
        TextView text = (TextView)view.findViewById(R.id.text);
        text.setText(this.name);
        text.getLayoutParams().height = getScaledSize(18);
        View backbar = view.findViewById(R.id.backbar);
        backbar.getLayoutParams().height = getScaledSize(18);
        this.off();
    }

    private void switchStatus(boolean isChoosed) {
        this.isChoosed = isChoosed;
        // 改变白色框，透明度
        ImageButton btn = (ImageButton) view.findViewById(R.id.btn);
        // When selected, the overlay becomes fully transparent; when not selected, it sits at 0.2
        // alpha over the picture.
        btn.setAlpha(isChoosed ? 0.0f : 0.2f);

        if (isChoosed) {
            view.setBackgroundColor(Color.WHITE);
        } else {
            view.setBackgroundColor(context.getResources().getColor(R.color.scenecamera_grey));
        }

    }

    public String getName() {
        return name;
    }

    /**
     * Truncates the scaled value; with scale 1.5, the base 62 becomes 93 pixels.
     */
    private int getScaledSize(int size) {
        return (int) (this.scale * size);
    }

}
