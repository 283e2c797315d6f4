package com.velsatia.tube;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

// 폰 화면을 차 화면의 SurfaceView에 비추고, 그 위의 터치를 폰으로 되돌려 보낸다.
final class MirrorPanel extends FrameLayout {

    static final int BAR = 96;
    final Context app;
    final SurfaceView sv;
    final TextView msg;
    final TextView hint;
    final LinearLayout side;
    final android.os.Handler ui = new android.os.Handler(android.os.Looper.getMainLooper());
    SurfaceHolder holder;
    int svW, svH;
    boolean shown, asked;

    MirrorPanel(Context c, Runnable closeApp) {
        super(c);
        app = c.getApplicationContext()!=null?c.getApplicationContext():c;
        setBackgroundColor(0xFF000000);
        sv = new SurfaceView(c);
        // The surface still sits behind the window, so msg, hint and side are drawn over it.
        sv.setZOrderMediaOverlay(true);
        sv.getHolder().addCallback(new SurfaceHolder.Callback(){
            public void surfaceCreated(SurfaceHolder h){ holder = h; }
            // The size is stored before attach because attach and map do nothing while svW is 0.
            public void surfaceChanged(SurfaceHolder h,int f,int w,int ht){ holder = h; svW = w; svH = ht; attach(); }
            // The VirtualDisplay is kept without a surface. The next surfaceChanged reattaches it.
            public void surfaceDestroyed(SurfaceHolder h){ holder = null; if(MirrorService.I!=null) MirrorService.I.detach(); }
        });
        sv.setOnTouchListener((v,e)->{ touch(e); return true; });
        addView(sv, new LayoutParams(MATCH_PARENT,MATCH_PARENT));

        msg = new TextView(c); msg.setTextColor(0xFFFFFFFF); msg.setTextSize(22); msg.setGravity(Gravity.CENTER);
        msg.setPadding(40,20,40,20);
        msg.setOnClickListener(v->askPermission());
        addView(msg, new LayoutParams(MATCH_PARENT,MATCH_PARENT, Gravity.CENTER));

        hint = new TextView(c); hint.setTextColor(0xFFFFFFFF); hint.setTextSize(15); hint.setPadding(20,10,20,10);
        hint.setBackground(round(0xCC333333));
        hint.setText("차에서 누르려면: 여기를 누른 뒤 폰 접근성 › 설치된 앱 › 튜브 켜기");
        hint.setOnClickListener(v->openPhone(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS)));
        LayoutParams hp = new LayoutParams(WRAP_CONTENT,WRAP_CONTENT, Gravity.BOTTOM|Gravity.CENTER);
        hp.bottomMargin = 12; addView(hint, hp);

        side = new LinearLayout(c); side.setOrientation(LinearLayout.VERTICAL);
        if(closeApp!=null) side.addView(btn(c,"✕",closeApp));
        side.addView(btn(c,"◀",()->MirrorTouch.global(AccessibilityService.GLOBAL_ACTION_BACK)));
        side.addView(btn(c,"⌂",()->MirrorTouch.global(AccessibilityService.GLOBAL_ACTION_HOME)));
        side.addView(btn(c,"▢",()->MirrorTouch.global(AccessibilityService.GLOBAL_ACTION_RECENTS)));
        // Setting asked stops onShow from asking for permission again right after the user stopped
        // sharing.
        side.addView(btn(c,"■",()->{ MirrorService.stop(app); asked=true; refresh(); }));
        addView(side, new LayoutParams(WRAP_CONTENT,WRAP_CONTENT));
        layoutFor(phoneLandscape());
    }

    /** 폰의 실제 화면이 가로인지. 알 수 없으면 세로로 본다. */
    boolean phoneLandscape(){
        try{
            Point p=new Point(); app.getSystemService(DisplayManager.class).getDisplay(android.view.Display.DEFAULT_DISPLAY).getRealSize(p);
            return p.x>p.y;
        }catch(Throwable e){ return false; }
    }

    /** 방향별 배치. 가로=아래 가로줄, 세로=왼쪽 세로 막대. */
    Boolean landNow;
    void layoutFor(boolean land){
        // The first call always lays out because landNow is null. After that, an unchanged
        // orientation returns early, so the 700 ms tick does not rebuild layout params.
        if(landNow!=null && landNow==land) return;
        landNow = land;
        side.setOrientation(land? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        for(int i=0;i<side.getChildCount();i++){
            LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)side.getChildAt(i).getLayoutParams();
            lp.bottomMargin=land?0:6; lp.topMargin=land?0:6; lp.rightMargin=land?10:0; lp.leftMargin=land?10:0;
            side.getChildAt(i).setLayoutParams(lp);
        }
        LayoutParams sp = new LayoutParams(WRAP_CONTENT,WRAP_CONTENT, land? (Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL) : (Gravity.START|Gravity.CENTER_VERTICAL));
        if(land) sp.bottomMargin=6; else sp.leftMargin=8;
        side.setLayoutParams(sp);
        LayoutParams cp = new LayoutParams(MATCH_PARENT,MATCH_PARENT);
        // BAR keeps the surface clear of the button row (bottom) or column (left, plus its 8 px
        // margin).
        if(land) cp.bottomMargin=BAR; else cp.leftMargin=BAR+8;
        sv.setLayoutParams(cp);
        // 안내: 가로면 위 가운데, 세로면 아래 가운데.
        LayoutParams hp=(LayoutParams)hint.getLayoutParams();
        hp.gravity=(land? (Gravity.TOP|Gravity.CENTER_HORIZONTAL):(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL));
        hp.topMargin=land?12:0; hp.bottomMargin=land?0:12;
        hint.setLayoutParams(hp);
    }
    static android.graphics.drawable.GradientDrawable round(int color){
        android.graphics.drawable.GradientDrawable d=new android.graphics.drawable.GradientDrawable();
        d.setColor(color); d.setCornerRadius(18); return d;
    }

    View btn(Context c, String s, Runnable r){
        TextView t=new TextView(c); t.setText(s); t.setTextColor(0xFFFFFFFF); t.setTextSize(26);
        t.setGravity(Gravity.CENTER); t.setBackground(round(0x99333333));
        t.setOnClickListener(v->r.run());
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(84,84);
        lp.bottomMargin=6; lp.topMargin=6; t.setLayoutParams(lp); return t;
    }

    void onShow(){
        shown=true; CarLink.watch(app);
        MirrorService.listener = ()->{ refresh(); attach(); };
        // The automatic request happens once. After that the user taps msg or the notification.
        if(!MirrorService.ready() && !asked) askPermission();
        refresh(); attach();
        // Removing before posting keeps repeated onShow calls from running two ticks.
        ui.removeCallbacks(tick); ui.post(tick);
    }
    void onHide(){ shown=false; ui.removeCallbacks(tick); MirrorService.listener=null; if(MirrorService.I!=null) MirrorService.I.detach(); }

    /** 보이는 동안 상태와 폰 방향을 주기적으로 다시 확인한다. */
    final Runnable tick = new Runnable(){ public void run(){
        // It reschedules only while shown. onHide also removes any pending tick.
        refresh(); layoutFor(phoneLandscape()); if(shown) ui.postDelayed(this, landPoll());
    }};
    /** 방향 확인 주기(ms). */
    long landPoll(){ return 700; }

    void refresh(){
        boolean on = MirrorService.ready();
        String note = MirrorService.lastNote;
        msg.setVisibility(on?GONE:VISIBLE);
        if(!on){
            msg.setText((note!=null&&!note.isEmpty()? note+"\n\n" : "")
                +"폰에 뜬 「화면 공유」 창에서 「전체 화면」 → 「시작」을 눌러 주세요\n\n"
                +"(창이 안 보이면 폰 알림의 「폰 화면 → 차」 또는 여기를 눌러 다시 묻기)");
        }
        hint.setVisibility(on && !MirrorTouch.on()?VISIBLE:GONE);
        side.setVisibility(on?VISIBLE:GONE);
    }

    void attach(){
        // Both surfaceChanged and the service listener call this, so whichever arrives last
        // connects the display.
        if(MirrorService.I!=null && holder!=null && svW>0)
            MirrorService.I.attach(holder.getSurface(), svW, svH, 160);
    }

    void askPermission(){
        asked = true;
        // NEW_TASK is needed to start from the application context. NO_HISTORY keeps the
        // permission screen out of the back stack.
        Intent i = new Intent(app, MirrorPermActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_NO_HISTORY);
        // A failed start is ignored, because the notification below opens the same screen.
        try{ app.startActivity(i); }catch(Throwable ignored){}
        try{ // 알림으로도 허락 화면을 열 수 있게 한다
            android.app.NotificationManager nm = app.getSystemService(android.app.NotificationManager.class);
            if(nm.getNotificationChannel("mirror_ask")==null)
                nm.createNotificationChannel(new android.app.NotificationChannel("mirror_ask","폰 화면 → 차 허락", android.app.NotificationManager.IMPORTANCE_HIGH));
            // Request code 8 with UPDATE_CURRENT reuses one pending intent across repeated asks.
            android.app.PendingIntent pi = android.app.PendingIntent.getActivity(app,8,i,
                android.app.PendingIntent.FLAG_UPDATE_CURRENT|android.app.PendingIntent.FLAG_IMMUTABLE);
            nm.notify(42, new android.app.Notification.Builder(app,"mirror_ask")
                .setSmallIcon(android.R.drawable.ic_menu_slideshow).setContentTitle("폰 화면 → 차")
                .setContentText("눌러서 화면 공유 허락").setContentIntent(pi).setAutoCancel(true).setTimeoutAfter(120000).build());
        }catch(Throwable ignored){}
        refresh();
    }

    void openPhone(Intent i){ try{ app.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }catch(Throwable ignored){} }

    // ---- 터치 역전송 ----
    final List<float[]> pts = new ArrayList<>();
    long downAt;
    boolean outside; // the stroke began outside the phone image: none of it is sent

    /** surface 좌표 → 폰 실제 픽셀. 레터박싱을 풀고, 세 번째 값은 폰 화면 밖이면 1. 알 수 없으면 null. */
    float[] map(float x, float y){
        // Real size of the default (phone) display. Any failure or a zero size returns null and
        // the point is dropped.
        Point real = new Point();
        try{ app.getSystemService(DisplayManager.class).getDisplay(android.view.Display.DEFAULT_DISPLAY).getRealSize(real); }
        catch(Throwable t){ return null; }
        if(real.x<=0||real.y<=0||svW<=0||svH<=0) return null;
        // The scale fits the whole phone image inside the surface and keeps its aspect ratio. For
        // a 1080x2400 phone on a 1920x720 surface, s = min(1.778, 0.3) = 0.3, so the image is
        // 324x720 with ox = 798 and oy = 0.
        float s = Math.min(svW/(float)real.x, svH/(float)real.y);
        float ox = (svW - real.x*s)/2f, oy = (svH - real.y*s)/2f;
        // This undoes the offset and the scale. In that example, x = 960 maps to (960-798)/0.3 =
        // 540, the phone's centre column.
        float fx = (x-ox)/s, fy = (y-oy)/s;
        // Points are clamped to 0..size-1. The flag is set only for points more than 20 px beyond
        // the phone edge, so touches just past the image still count.
        return new float[]{ Math.max(0,Math.min(real.x-1,fx)), Math.max(0,Math.min(real.y-1,fy)),
                            (fx<-20||fy<-20||fx>real.x+20||fy>real.y+20)?1f:0f };
    }

    void touch(MotionEvent e){
        // Touches are ignored until projection runs, because the mapping assumes a live image.
        if(!MirrorService.ready()) return;
        switch(e.getActionMasked()){
            case MotionEvent.ACTION_DOWN:
                pts.clear(); outside=false; downAt=SystemClock.uptimeMillis(); add(e.getX(),e.getY()); outside=pts.isEmpty(); break;
            case MotionEvent.ACTION_MOVE:
                add(e.getX(),e.getY()); break;
            case MotionEvent.ACTION_CANCEL: pts.clear(); break;
            case MotionEvent.ACTION_UP:{
                add(e.getX(),e.getY());
                // The list is empty when add dropped every point, e.g. when the stroke began
                // outside the phone image.
                if(pts.isEmpty()) break;
                long dur = SystemClock.uptimeMillis()-downAt;
                float[] a = pts.get(0), b = pts.get(pts.size()-1);
                // A stroke counts as a tap when its start and end are under 24 phone pixels apart,
                // even if the finger wandered in between.
                boolean tap = Math.hypot(b[0]-a[0], b[1]-a[1]) < 24;
                List<float[]> g = new ArrayList<>();
                // A press of 500 ms or more is replayed for at least 600 ms so the phone sees a
                // long press. Shorter taps are sent as 60 ms.
                if(tap){ g.add(a); MirrorTouch.gesture(g, dur>=500? Math.max(dur,600):60); }
                else{
                    // This keeps about 12 samples. 50 points give step 4 and 13 samples, and fewer
                    // than 24 points are all kept.
                    int step = Math.max(1, pts.size()/12);
                    for(int i=0;i<pts.size();i+=step) g.add(pts.get(i));
                    // The lifted position is appended so the swipe ends where the finger left.
                    if(g.get(g.size()-1)!=b) g.add(b);
                    MirrorTouch.gesture(g, Math.max(80, Math.min(dur,1500)));
                }
                // Without the accessibility service the gesture does nothing, so refresh shows the
                // hint.
                if(!MirrorTouch.on()) refresh();
            } break;
        }
    }
    void add(float x, float y){
        float[] p = map(x,y); if(p==null) return;
        // Only the first point is checked, and a stroke whose first point was dropped keeps none.
        // After that, points outside the image are kept in clamped form, so a swipe can run off
        // the edge.
        if(outside || (pts.isEmpty() && p[2]>0)) return; // 폰 화면 밖에서 시작한 획은 보내지 않는다
        pts.add(new float[]{p[0],p[1]});
    }
}
