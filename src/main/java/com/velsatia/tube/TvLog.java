/*
 * Keeps a bounded in-memory buffer of timestamped log lines for later dump, while also sending
 * each raw line to logcat. The synchronized methods guard both the shared deque and the
 * SimpleDateFormat, which is not thread-safe on its own.
 */
package com.velsatia.tube;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/** TV 재생 관련 로그를 최근 300줄까지 메모리에 모아 두는 기록기 */
final class TvLog {
    private static final ArrayDeque<String> lines = new ArrayDeque<>();
    private static final SimpleDateFormat timeFmt = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);

    private TvLog(){}

    static synchronized void add(String line){
        String stamped = timeFmt.format(new Date()) + " " + line;
        if(stamped.length()>600) stamped = stamped.substring(0,600) + "…";   // 한 줄이 너무 길면 잘라서 보관
        // After each add, the oldest lines are dropped until at most 300 remain.
        lines.addLast(stamped);
        while(lines.size()>300) lines.removeFirst();
        Log.i("TubeTv", line);
    }

    /** 긴 문자열을 로그용으로 줄임 */
    static String shorten(String s){
        if(s==null) return "null";
        // A 200-character string becomes its first 90 characters followed by "…(200자)".
        return s.length()>120 ? s.substring(0,90) + "…(" + s.length() + "자)" : s;
    }

    static synchronized String dump(){
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for(String l : lines){ if(!first) sb.append('\n'); sb.append(l); first = false; }
        return sb.toString();
    }

    static synchronized void clear(){ lines.clear(); }
}
