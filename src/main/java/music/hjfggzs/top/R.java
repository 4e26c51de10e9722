package music.hjfggzs.top;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_favorite = 2131034198;

    public static int ic_favorite_border = 2131034199;

    public static int ic_launcher_background = 2131034200;

    public static int ic_launcher_foreground = 2131034201;

    public static int ic_lyrics = 2131034202;

    public static int ic_music_note = 2131034203;

    public static int ic_next = 2131034204;

    public static int ic_pause = 2131034205;

    public static int ic_play = 2131034206;

    public static int ic_prev = 2131034207;

    public static int logo_transparent = 2131034208;

    public static int splash_bg = 2131034231;

    public static int splash_logo = 2131034232;
  }

  public static final class id {
    private id() {}

    public static int notify_artist = 2131165312;

    public static int notify_compact_artist = 2131165313;

    public static int notify_compact_cover = 2131165314;

    public static int notify_compact_favorite = 2131165315;

    public static int notify_compact_lyrics = 2131165316;

    public static int notify_compact_next = 2131165317;

    public static int notify_compact_play_pause = 2131165318;

    public static int notify_compact_prev = 2131165319;

    public static int notify_compact_title = 2131165320;

    public static int notify_cover = 2131165321;

    public static int notify_current_time = 2131165322;

    public static int notify_favorite = 2131165323;

    public static int notify_lyrics = 2131165324;

    public static int notify_next = 2131165325;

    public static int notify_play_pause = 2131165326;

    public static int notify_prev = 2131165327;

    public static int notify_progress = 2131165328;

    public static int notify_title = 2131165329;

    public static int notify_total_time = 2131165330;
  }

  public static final class layout {
    private layout() {}

    public static int notification_player = 2131296273;

    public static int notification_player_compact = 2131296274;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131361792;
  }

  public static final class string {
    private string() {}

    public static int add_to_playlist = 2131492864;

    public static int add_to_queue = 2131492865;

    public static int app_name = 2131492867;

    public static int channel_playback = 2131492876;

    public static int favorite = 2131492937;

    public static int history = 2131492938;

    public static int login = 2131492941;

    public static int logout = 2131492942;

    public static int mv = 2131493005;

    public static int notification_next = 2131493008;

    public static int notification_pause = 2131493009;

    public static int notification_play = 2131493010;

    public static int notification_prev = 2131493011;

    public static int play_all = 2131493014;

    public static int register = 2131493017;

    public static int search_hint = 2131493018;

    public static int settings = 2131493020;

    public static int tab_home = 2131493024;

    public static int tab_library = 2131493025;

    public static int tab_profile = 2131493026;

    public static int tab_search = 2131493027;

    public static int unfavorite = 2131493031;
  }

  public static final class style {
    private style() {}

    public static int Theme_FeiniaoMusic = 2131558445;

    public static int Theme_FeiniaoMusic_Splash = 2131558446;
  }
}
