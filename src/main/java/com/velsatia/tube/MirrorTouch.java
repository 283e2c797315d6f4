package com.velsatia.tube;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Intent;
import android.graphics.Path;
import android.view.accessibility.AccessibilityEvent;

import java.util.List;

/** 차 화면에서 받은 터치를 접근성 제스처로 폰에 재생한다. */
public class MirrorTouch extends AccessibilityService {
    /**
     * Set when the user enables the service, and cleared on unbind or destroy only if it is still
     * this instance.
     */
    static volatile MirrorTouch I;
    public void onAccessibilityEvent(AccessibilityEvent e){}
    public void onInterrupt(){}
    protected void onServiceConnected(){ I=this; }
    public void onDestroy(){ if(I==this) I=null; super.onDestroy(); }
    public boolean onUnbind(Intent i){ if(I==this) I=null; return super.onUnbind(i); }

    static boolean on(){ return I!=null; }

    /** 폰 실제 픽셀 좌표의 점들을 한 획으로 보낸다. */
    static boolean gesture(List<float[]> pts, long dur){
        MirrorTouch s=I;
        // Returns false when the service is not connected, there are no points, or dispatch
        // throws.
        if(s==null || pts.isEmpty()) return false;
        Path p=new Path();
        float[] a=pts.get(0);
        // Coordinates are clamped to 0 because the gesture builder rejects negative coordinates.
        p.moveTo(Math.max(0,a[0]), Math.max(0,a[1]));
        for(int i=1;i<pts.size();i++){
            float[] c=pts.get(i);
            p.lineTo(Math.max(0,c[0]), Math.max(0,c[1]));
        }
        if(pts.size()==1) p.lineTo(Math.max(0,a[0])+1, Math.max(0,a[1])); // 점 하나면 길이 0인 획이 되지 않게 1px 늘린다
        try{
            return s.dispatchGesture(new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(p, 0, Math.max(1, Math.min(dur, 5000))))
                .build(), null, null);
        }catch(Throwable t){ return false; }
    }

    static boolean global(int action){
        MirrorTouch s=I;
        return s!=null && s.performGlobalAction(action);
    }
}
