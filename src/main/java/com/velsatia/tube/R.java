package com.velsatia.tube;

/**
 * Android 리소스 이름을 Java 코드에서 사용하는 상수이다.
 *
 * 리소스 id 층이다. 실제 값은 빌드 때 만들어지며 코드는 R.xml.*처럼 접근한다.
 */
public final class R {
  private R() {}

  /** drawable resource identifiers. */
  public static final class drawable {
    public static int ic_cast = 0x7f0800fd;
    public static int ic_download = 0x7f080101;
    public static int ic_search = 0x7f080102;
    public static int ic_seek_back = 0x7f080103;
    public static int ic_seek_fwd = 0x7f080104;
    public static int ic_share = 0x7f0801ab;
    private drawable() {}
  }

  /** mipmap resource identifiers. */
  public static final class mipmap {
    /** ic_launcher: 런처 아이콘. */
    public static int ic_launcher = 0x7f0e0000;
    public static int ic_mirror = 0x7f0e0001;
    public static int ic_music = 0x7f0e0002;
    private mipmap() {}
  }

  /** id resource identifiers. */
  public static final class id {
    public static int pip_vis = 0x7f0a011f;
    public static int yt_circle = 0x7f0a017c;
    private id() {}
  }

  /** string resource identifiers. */
  public static final class string {
    public static int mirror_touch_desc = 0x7f1100b1;
    private string() {}
  }

  /** style resource identifiers. */
  public static final class style {
    public static int Tube = 0x7f120151;
    private style() {}
  }

  /** xml resource identifiers. */
  public static final class xml {
    public static int automotive_app_desc = 0x7f140000;
    public static int files = 0x7f140001;
    public static int mirror_touch = 0x7f140002;
    private xml() {}
  }
}
