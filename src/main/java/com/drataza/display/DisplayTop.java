/*
 * Presentation that fills a secondary display's window with a coloured layout holding one
 * ImgRandomView, and passes image requests and clears on to that view. show() must have run
 * onCreate before sendMsgImg or cleanImg is called, because onCreate is where the view is made.
 * The window is set to take neither focus nor touch.
 */
package com.drataza.display;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.widget.LinearLayout;

import org.json.JSONObject;

public class DisplayTop extends Presentation {
    private ImgRandomView imgRandomView;
    public DisplayTop(Context outerContext, Display display,String background) {
        super(outerContext, display);
        // colorBg's initializer runs before this body even though it is declared below, so a null
        // background keeps the default colour and any other string replaces it.
        if(background == null) return;
        this.colorBg = background;
    }

    private String colorBg = "#337ab7"; //默认颜色
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout view = new LinearLayout(getContext());
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // parseColor throws IllegalArgumentException for a string it cannot parse, and that
        // happens here, when the presentation is shown, not in the constructor.
        view.setBackgroundColor(Color.parseColor(colorBg));
        setContentView(view);

        view.addView(imgRandomView = new ImgRandomView(view.getContext()));
        //窗口不获取焦点、不接收触摸，并允许超出屏幕边界布局
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    public boolean sendMsgImg(JSONObject object){
        return imgRandomView.putImg(object);
    }

    public boolean cleanImg(){
        // Reset empties every image, then invalidate redraws the now-empty view.
        imgRandomView.resetImg();
        imgRandomView.refreshImg();
        return true;
    }
    @Override
    public void dismiss() {
        // Resetting first stops the image workers and recycles their bitmaps before the window
        // goes away.
        imgRandomView.resetImg();
        super.dismiss();
    }
}
