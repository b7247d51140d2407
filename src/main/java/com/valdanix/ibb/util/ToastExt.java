/*
 * Wraps one Toast that is reused across messages. The toast is created lazily by the first show or
 * layout setter. setMargin and setGravity first cancel a visible toast and swap in a fresh one
 * before applying settings. setView and the no-argument show expect an earlier call to have
 * created the toast.
 */
package com.valdanix.ibb.util;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

public class ToastExt {
 
    private Toast mToast;
    private Context mContext;

    public ToastExt(Context context){
        mContext = context;
    }

    /**
     * The replacement keeps the old duration but starts with empty text, and the setting call
     * applies its margin or gravity to it.
     */
    private void cancelToastIfVisible() {

        if (mToast != null) {
            View view = mToast.getView();
            if(view != null && view.getVisibility() == View.VISIBLE){
                mToast.cancel();
                mToast = Toast.makeText(mContext,"",mToast.getDuration());
            }
        }
    }

    public void setMargin(float horizontalMargin, float verticalMargin){
        cancelToastIfVisible();
        if(mToast == null)
            mToast = Toast.makeText(mContext,"",Toast.LENGTH_SHORT);

        mToast.setMargin(horizontalMargin, verticalMargin);
    }

    public void showToast(String text, int duration){
        show(text, duration);
    }

    public void showToast(int resId, int duration){
        show(mContext.getResources().getString(resId), duration);
    }

    public void setView(View view){
        mToast.setView(view);
    }

    public void show(){
        mToast.show();
    }

    /**
     * duration only matters when the toast is first created; later calls keep the first duration
     * and only change the text.
     */
    private void show(String message, int duration){
        if(mToast == null)
            mToast = Toast.makeText(mContext,"",duration);

        mToast.setText(message);
        mToast.show();
    }

    public void setGravity(int gravity, int xOffset, int yOffset) {
        cancelToastIfVisible();
        if(mToast == null)
            mToast = Toast.makeText(mContext,"",Toast.LENGTH_SHORT);
        mToast.setGravity(gravity,xOffset, yOffset);
    }
}
