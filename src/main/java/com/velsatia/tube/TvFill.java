/*
 * Shows video on a presentation (TV) display by moving a single Player into a controller-less
 * PlayerView inside an Android Presentation, and can hand that Player back to a local PlayerView.
 * The static pres and tv fields are shared state: show() clears any other display with hide()
 * before creating a new Presentation, and tv only exists once that Presentation's onCreate has run
 * during pres.show().
 */
package com.velsatia.tube;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.view.Display;

import androidx.media3.common.Player;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

/** 영상을 원격 디스플레이(TV)로 보내는 Presentation */
final class TvFill {
    /**
     * pres and tv are set together and cleared together, so tv is null whenever no Presentation is
     * up.
     */
    static Presentation pres; static PlayerView tv;

    /** 연결된 원격 디스플레이(TV) 하나 찾기 */
    static Display find(Context c){
        DisplayManager dm = (DisplayManager) c.getSystemService(Context.DISPLAY_SERVICE); if(dm==null) return null;
        Display[] ds = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        // Takes the first presentation-category display, or null when none is connected.
        return ds.length>0 ? ds[0] : null;
    }
    static boolean showing(){ return pres!=null && pres.isShowing(); }

    /** TV에 같은 Player 인스턴스를 붙여 표시. 이미 같은 TV면 플레이어만 다시 붙임 */
    static boolean show(Activity host, Display d, Player player){
        if(d==null || player==null) return false;
        // Same display already showing: keep the window and only rebind when the Player differs,
        // detaching first so the view drops its old surface.
        if(showing() && pres.getDisplay().getDisplayId()==d.getDisplayId()){
            if(tv.getPlayer()!=player){ tv.setPlayer(null); tv.setPlayer(player); }
            return true;
        }
        // Passing null dismisses the current Presentation without giving the Player back to any
        // local view.
        hide(null);
        try{
            pres = new Presentation(host, d){
                @Override protected void onCreate(Bundle b){
                    super.onCreate(b);
                    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    tv = new PlayerView(getContext());
                    tv.setUseController(false);   // 컨트롤러는 본체 PlayerView에서
                    tv.setShutterBackgroundColor(0xFF000000); tv.setBackgroundColor(0xFF000000);
                    tv.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                    setContentView(tv);
                    tv.setPlayer(player);
                }
            };
            // show() runs onCreate, which creates tv and attaches the Player; if the display is
            // gone and it throws, both fields are reset and false is returned.
            pres.show();
            return true;
        }catch(Exception e){ pres=null; tv=null; return false; }
    }

    /** TV 띄우기 중단. 플레이어는 본체 PlayerView로 되돌림 */
    static void hide(PlayerView localPv){
        // Read the Player before detaching it, so it can be handed back to localPv afterwards.
        Player p = tv!=null ? tv.getPlayer() : null;
        if(tv!=null) tv.setPlayer(null);
        try{ if(pres!=null) pres.dismiss(); }catch(Exception ignored){}
        pres=null; tv=null;
        if(localPv!=null && p!=null){ localPv.setPlayer(null); localPv.setPlayer(p); }
    }
}
