package com.velsatia.tube;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

/** 화면 공유 허락을 받아 MirrorService를 시작한다. */
public class MirrorPermActivity extends Activity {
    protected void onCreate(Bundle b){
        super.onCreate(b);
        MediaProjectionManager m = getSystemService(MediaProjectionManager.class);
        // From API 34 the request names the default display. Older versions use the plain intent.
        Intent i = Build.VERSION.SDK_INT>=34 ? m.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
                                             : m.createScreenCaptureIntent();
        try{ startActivityForResult(i, 1); }
        catch(Throwable e){ Toast.makeText(this,"화면 공유 창을 못 열었어요",Toast.LENGTH_SHORT).show(); finish(); }
    }
    protected void onActivityResult(int req, int code, Intent data){
        // The token goes to the service, which becomes foreground with the media-projection type
        // before it uses the token.
        if(code==RESULT_OK && data!=null){
            startForegroundService(new Intent(this, MirrorService.class)
                .putExtra("code", code).putExtra("data", data));
        } else MirrorService.note("폰에서 「화면 공유」를 허락하지 않았어요");
        finish();
    }
}
