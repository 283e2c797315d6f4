/*
 * Streams an HTTP resource for media3 as a series of Range requests, each covering at most CHUNK
 * bytes, and opens the next request when the current one is used up. open() records the start and
 * optional end offset. read() advances pos and chunkLeft across chunk boundaries. total, the full
 * size, is learned from Content-Range or from a 200 body length, and it bounds later requests.
 * Calls go open, read, close; Factory builds a fresh instance for each use.
 */
package com.velsatia.tube;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

/**
 * Range 요청을 CHUNK(4MB) 이하로 잘라 받는 HTTP DataSource.
 * - 206 응답: 요청한 위치부터 받은 Range 본문을 그대로 읽음
 * - 200 폴백: 서버가 Range를 무시하면 입력 스트림을 요청 위치까지 건너뜀 (오프셋이 틀어지지 않음)
 */
final class ChunkedDataSource extends BaseDataSource {
    /**
     * 4 MiB, or 4194304 bytes: from position 0 the first request asks for bytes=0-4194303.
     */
    static final long CHUNK = 4L * 1024 * 1024;

    private DataSpec spec;
    private Uri uri;
    private HttpURLConnection conn;
    private InputStream in;
    private long chunkLeft;
    /**
     * end is exclusive, with -1 meaning no bound. total stays -1 until a response reveals it.
     */
    private long pos, end, total = -1;
    private boolean opened;

    /**
     * true marks this source as network-backed for transfer listeners.
     */
    ChunkedDataSource() { super(true); }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        spec = dataSpec;
        uri = dataSpec.uri;
        pos = dataSpec.position;
        // Example: position 100 with length 50 gives end 150, so the last byte requested is 149.
        end = dataSpec.length == C.LENGTH_UNSET ? -1 : dataSpec.position + dataSpec.length;
        transferInitializing(dataSpec);
        openChunk();
        opened = true;
        transferStarted(dataSpec);
        if (dataSpec.length != C.LENGTH_UNSET) return dataSpec.length;
        // With no requested length, this reports the bytes remaining when total is known, else
        // unknown length.
        return total > 0 ? total - pos : C.LENGTH_UNSET;
    }

    private void openChunk() throws IOException {
        closeConn();
        long lastByte = pos + CHUNK - 1;
        // Both clamps keep the Range inside the requested span and the file. Example: pos 0 with
        // end 1000 asks for bytes=0-999.
        if (end > 0) lastByte = Math.min(lastByte, end - 1);
        if (total > 0) lastByte = Math.min(lastByte, total - 1);

        HttpURLConnection c = (HttpURLConnection) new URL(uri.toString()).openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(20000);
        c.setRequestProperty("User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:140.0) Gecko/20100101 Firefox/140.0");
        c.setRequestProperty("Range", "bytes=" + pos + "-" + lastByte);
        c.setRequestProperty("Accept-Encoding", "identity");

        int code = c.getResponseCode();
        if (code != 206 && code != 200) {
            c.disconnect();
            throw new HttpDataSource.InvalidResponseCodeException(code, null, null,
                    Collections.emptyMap(), spec, new byte[0]);
        }
        String cr = c.getHeaderField("Content-Range"); // "bytes 0-4194303/12345678"
        if (cr != null && cr.contains("/")) {
            try {
                // Reads the size after the slash. A non-numeric value such as "*" fails to parse
                // and leaves total unchanged.
                total = Long.parseLong(cr.substring(cr.lastIndexOf('/') + 1).trim());
            } catch (Exception ignore) {}
        }
        long clen = c.getContentLengthLong();
        if (code == 200) {
            total = clen; // 200 응답의 본문 길이 → 전체 크기
            // Range 헤더가 무시된 케이스: 스트림을 여기서 건너뛰어 pos가 틀어지지 않게 함
            chunkLeft = clen > 0 ? clen - pos : Long.MAX_VALUE; // 스트림이 곧 데이터의 끝
            in = c.getInputStream();
            long rem = pos;
            while (rem > 0) {
                long skipped = in.skip(rem);
                if (skipped <= 0) throw new IOException("건너뛰기 실패");
                rem -= skipped;
            }
        } else {
            // 206 응답: pos부터 시작하는 Range 응답.
            chunkLeft = clen > 0 ? clen : (lastByte - pos + 1);
            in = c.getInputStream();
        }
        conn = c;
    }

    @Override
    public int read(byte[] buf, int offset, int length) throws IOException {
        if (length == 0) return 0;
        if (end > 0 && pos >= end) return C.RESULT_END_OF_INPUT;
        if (total > 0 && pos >= total) return C.RESULT_END_OF_INPUT;
        // When the previous chunk is used up, a new Range request starts at the current pos.
        if (chunkLeft <= 0) openChunk();

        // The int cast is safe because the minimum never exceeds length, which is already an int.
        int toRead = (int) Math.min(length, chunkLeft);
        int read = in.read(buf, offset, toRead);
        if (read < 0) {
            // 예상보다 빨리 끝난 경우: total이 아직 남아 있으면 다음 Range로 재시작
            if (total > 0 && pos < total) {
                openChunk();
                read = in.read(buf, offset, (int) Math.min(length, chunkLeft));
            }
            if (read < 0) return C.RESULT_END_OF_INPUT;
        }
        // pos and chunkLeft advance together, so the next Range starts exactly after the last byte
        // delivered.
        pos += read;
        chunkLeft -= read;
        bytesTransferred(read);
        return read;
    }

    @Override
    public Uri getUri() { return uri; }

    private void closeConn() {
        try { if (in != null) in.close(); } catch (IOException ignore) {}
        if (conn != null) conn.disconnect();
        in = null; conn = null;
    }

    @Override
    public void close() {
        closeConn();
        // The opened flag makes transferEnded fire once per open, even if close is called again.
        if (opened) {
            opened = false;
            transferEnded();
        }
    }

    static final class Factory implements DataSource.Factory {
        @Override
        public DataSource createDataSource() {
            return new ChunkedDataSource();
        }
    }
}
