package com.velsatia.tube;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Surface;

/** 폰 화면을 MediaProjection으로 받아 VirtualDisplay를 거쳐 차 화면의 surface에 그린다. */
public class MirrorService extends Service {
    static final String CH="mirror";
    static volatile MirrorService I;
    static volatile Runnable listener;
    static volatile String lastNote="";

    /**
     * Ready means a projection exists, not that a display is attached.
     */
    static boolean ready(){ return I!=null && I.proj!=null; }
    /** 상태 문구를 남기고 listener에게 알린다. */
    static void note(String s){ lastNote=s; Runnable l=listener; if(l!=null) new Handler(Looper.getMainLooper()).post(l); }

    MediaProjection proj;
    VirtualDisplay vd;
    PowerManager.WakeLock wake;
    final Handler ui = new Handler(Looper.getMainLooper());

    public int onStartCommand(Intent i, int f, int s){
        I=this;
        if(i!=null && "stop".equals(i.getAction())){ stopAll(); return START_NOT_STICKY; }

        NotificationManager nm = getSystemService(NotificationManager.class);
        if(nm.getNotificationChannel(CH)==null)
            nm.createNotificationChannel(new NotificationChannel(CH,"폰 화면 → 차", NotificationManager.IMPORTANCE_LOW));
        PendingIntent stopPi = PendingIntent.getService(this,7,
            new Intent(this,MirrorService.class).setAction("stop"),
            PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        Notification n=new Notification.Builder(this,CH).setSmallIcon(android.R.drawable.ic_menu_slideshow)
                .setContentTitle("폰 화면을 차에 보내는 중").setContentText("끄려면 「멈추기」")
                .addAction(new Notification.Action.Builder(null,"멈추기",stopPi).build())
                .setOngoing(true).build();
        try{
            // The service must be foreground with the media-projection type before
            // getMediaProjection below. If that fails, the service stops.
            startForeground(41, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        }catch(Throwable t){ note("화면 공유를 시작하지 못했어요: "+t.getMessage()); stopSelf(); return START_NOT_STICKY; }

        Intent data = i==null? null : i.getParcelableExtra("data",Intent.class);
        int code = i==null? 0 : i.getIntExtra("code",0);
        // A repeated start keeps the existing projection and ignores the new token.
        if(data!=null && proj==null){
            try{
                proj = getSystemService(MediaProjectionManager.class).getMediaProjection(code,data);
                proj.registerCallback(new MediaProjection.Callback(){
                    // proj is cleared first so that stopAll does not call stop on an already
                    // stopped projection.
                    public void onStop(){ ui.post(()->{ proj=null; releaseVd(); MirrorService.note("화면 공유가 끝났어요"); stopAll(); }); }
                },ui);
                // This clears an earlier error so the panel shows the plain prompt.
                lastNote=""; holdScreen(true);
            }catch(Throwable t){ proj=null; note("화면 공유 실패: "+t.getMessage()); }
        }
        if(listener!=null) ui.post(listener);
        return START_NOT_STICKY;
    }

    /** Surface가 바뀔 때마다 부른다. 처음엔 VirtualDisplay를 만들고, 그다음엔 크기와 surface만 바꾼다. */
    void attach(Surface s, int w, int h, int density){
        if(proj==null || s==null || !s.isValid()) return;
        if(w<=0||h<=0) return;
        try{
            // The display is created once per projection. Later surfaces only resize it and swap
            // the surface.
            if(vd==null) vd = proj.createVirtualDisplay("tube-mirror", w,h, density,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                s, null, ui);
            else { vd.resize(w,h,density); vd.setSurface(s); }
        }catch(Throwable t){ note("차 화면에 못 그렸어요: "+t.getMessage()); }
    }
    void detach(){ if(vd!=null){ try{ vd.setSurface(null);}catch(Throwable ignored){} } }

    void releaseVd(){
        if(vd!=null){ try{ vd.release(); }catch(Throwable ignored){} vd=null; }
    }
    /** 공유하는 동안 폰 화면이 꺼지지 않게 최대 4시간 붙잡는다. */
    void holdScreen(boolean on){
        try{
            if(on && wake==null){
                wake = getSystemService(PowerManager.class)
                    .newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,"tube:mirror");
                // 4*60*60*1000 = 14,400,000 ms. The lock ends by itself after 4 hours even if
                // stopAll never runs.
                wake.acquire(4*60*60*1000L);
            } else if(!on && wake!=null){
                // The timeout may already have released the lock.
                if(wake.isHeld()) wake.release(); wake=null;
            }
        }catch(Throwable ignored){}
    }

    void stopAll(){
        releaseVd();
        // The display is released before the projection is stopped.
        if(proj!=null){ try{ proj.stop(); }catch(Throwable ignored){} proj=null; }
        holdScreen(false);
        try{ stopForeground(STOP_FOREGROUND_REMOVE); }catch(Throwable ignored){}
        stopSelf();
        if(listener!=null) ui.post(listener);
    }
    static void stop(Context c){ if(I!=null) I.stopAll(); }

    /**
     * Comparing with this keeps a newer instance from being cleared.
     */
    public void onDestroy(){ releaseVd(); holdScreen(false); if(I==this) I=null; super.onDestroy(); }
    public IBinder onBind(Intent i){ return null; }
}
