package com.norletia.pro;

public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int com_google_android_gms_fonts_certs=0x7f030003;

    public static int com_google_android_gms_fonts_certs_dev=0x7f030004;

    public static int com_google_android_gms_fonts_certs_prod=0x7f030005;
  }
  public static final class color {
    private color() {}

    public static int norletia_blue=0x7f06001d;

    public static int norletia_navy=0x7f06001e;

    public static int ic_launcher_background=0x7f06008d;
  }
  public static final class drawable {
    private drawable() {}

    public static int norletia_logo=0x7f080082;

    public static int norletia_logo_core=0x7f080083;

    public static int norletia_logo_mark=0x7f080084;

    public static int norletia_logo_ring=0x7f080085;

    public static int norletia_logo_ring1=0x7f080086;

    public static int norletia_logo_ring2=0x7f080087;

    public static int norletia_logo_ring3=0x7f080088;

    public static int home_bg_birds=0x7f080136;

    public static int home_bg_cricket=0x7f080137;

    public static int home_bg_deer=0x7f080138;

    public static int home_bg_kingfisher=0x7f080139;

    public static int home_bg_lotus=0x7f08013a;

    public static int home_bg_mountain=0x7f08013b;

    public static int home_bg_ocean=0x7f08013c;

    public static int home_bg_stadium=0x7f08013d;

    public static int home_bg_tiger=0x7f08013e;

    public static int ic_launcher_background_art=0x7f08016e;

    public static int ic_launcher_bg360=0x7f08016f;

    public static int ic_launcher_bg3988=0x7f080170;

    public static int ic_launcher_bg648=0x7f080171;

    public static int ic_launcher_fg360=0x7f080172;

    public static int ic_launcher_fg3988=0x7f080173;

    public static int ic_launcher_foreground=0x7f080174;

    public static int ic_launcher_mono360=0x7f080175;

    public static int ic_launcher_mono3988=0x7f080176;

    public static int ic_launcher_monochrome=0x7f080177;

    public static int ic_stat_norletia=0x7f08020c;

    public static int ic_stat_media=0x7f08020d;

    public static int intro_p0=0x7f080218;

    public static int intro_p1=0x7f080219;

    public static int intro_p2=0x7f08021a;

    public static int intro_p3=0x7f08021b;

    public static int intro_p4=0x7f08021c;

    public static int intro_p5=0x7f08021d;

    public static int intro_p6=0x7f08021e;

    public static int intro_p7=0x7f08021f;

    public static int nxtpro_wordmark=0x7f080286;

    public static int ri_advanced=0x7f0802b0;

    public static int ri_archive=0x7f0802b1;

    public static int ri_audio=0x7f0802b2;

    public static int ri_back=0x7f0802b3;

    public static int ri_bell=0x7f0802b4;

    public static int ri_bell_alt=0x7f0802b5;

    public static int ri_bookmark_folder=0x7f0802b6;

    public static int ri_bookmarks=0x7f0802b7;

    public static int ri_bug=0x7f0802b8;

    public static int ri_calendar=0x7f0802b9;

    public static int ri_camera=0x7f0802ba;

    public static int ri_cast=0x7f0802bb;

    public static int ri_cast_alt=0x7f0802bc;

    public static int ri_chat=0x7f0802bd;

    public static int ri_check=0x7f0802be;

    public static int ri_clock=0x7f0802bf;

    public static int ri_close=0x7f0802c0;

    public static int ri_cloud=0x7f0802c1;

    public static int ri_cloud_sync=0x7f0802c2;

    public static int ri_code=0x7f0802c3;

    public static int ri_code_alt=0x7f0802c4;

    public static int ri_compass=0x7f0802c5;

    public static int ri_crop=0x7f0802c6;

    public static int ri_doc=0x7f0802c7;

    public static int ri_download=0x7f0802c8;

    public static int ri_download_alt=0x7f0802c9;

    public static int ri_download_tray=0x7f0802ca;

    public static int ri_downloads=0x7f0802cb;

    public static int ri_export=0x7f0802cc;

    public static int ri_export_folder=0x7f0802cd;

    public static int ri_extensions=0x7f0802ce;

    public static int ri_external_link=0x7f0802cf;

    public static int ri_favorites=0x7f0802d0;

    public static int ri_favorites_alt=0x7f0802d1;

    public static int ri_files=0x7f0802d2;

    public static int ri_fingerprint=0x7f0802d3;

    public static int ri_flag=0x7f0802d4;

    public static int ri_folder=0x7f0802d5;

    public static int ri_folder_alt=0x7f0802d6;

    public static int ri_forward=0x7f0802d7;

    public static int ri_gear=0x7f0802d8;

    public static int ri_grid=0x7f0802d9;

    public static int ri_group=0x7f0802da;

    public static int ri_heart=0x7f0802db;

    public static int ri_help=0x7f0802dc;

    public static int ri_help_faq=0x7f0802dd;

    public static int ri_history=0x7f0802de;

    public static int ri_history_clear=0x7f0802df;

    public static int ri_home=0x7f0802e0;

    public static int ri_image=0x7f0802e1;

    public static int ri_import=0x7f0802e2;

    public static int ri_import_alt=0x7f0802e3;

    public static int ri_incognito=0x7f0802e4;

    public static int ri_key=0x7f0802e5;

    public static int ri_link=0x7f0802e6;

    public static int ri_list=0x7f0802e7;

    public static int ri_location=0x7f0802e8;

    public static int ri_lock=0x7f0802e9;

    public static int ri_mag=0x7f0802ea;

    public static int ri_mail=0x7f0802eb;

    public static int ri_maximize=0x7f0802ec;

    public static int ri_microphone=0x7f0802ed;

    public static int ri_minimize=0x7f0802ee;

    public static int ri_mute=0x7f0802ef;

    public static int ri_network=0x7f0802f0;

    public static int ri_new_window=0x7f0802f1;

    public static int ri_paintbrush=0x7f0802f2;

    public static int ri_pause=0x7f0802f3;

    public static int ri_pdf=0x7f0802f4;

    public static int ri_phone=0x7f0802f5;

    public static int ri_pie_chart=0x7f0802f6;

    public static int ri_pin=0x7f0802f7;

    public static int ri_play=0x7f0802f8;

    public static int ri_plus=0x7f0802f9;

    public static int ri_print=0x7f0802fa;

    public static int ri_privacy=0x7f0802fb;

    public static int ri_private=0x7f0802fc;

    public static int ri_profile=0x7f0802fd;

    public static int ri_question=0x7f0802fe;

    public static int ri_refresh=0x7f0802ff;

    public static int ri_refresh_alt=0x7f080300;

    public static int ri_report=0x7f080301;

    public static int ri_save_as=0x7f080302;

    public static int ri_save_as_alt=0x7f080303;

    public static int ri_screen_share=0x7f080304;

    public static int ri_screenshot=0x7f080305;

    public static int ri_search=0x7f080306;

    public static int ri_security=0x7f080307;

    public static int ri_settings=0x7f080308;

    public static int ri_share=0x7f080309;

    public static int ri_share_alt=0x7f08030a;

    public static int ri_shield=0x7f08030b;

    public static int ri_shield_alt=0x7f08030c;

    public static int ri_speaker=0x7f08030d;

    public static int ri_star=0x7f08030e;

    public static int ri_stop=0x7f08030f;

    public static int ri_tabs=0x7f080310;

    public static int ri_tag=0x7f080311;

    public static int ri_terminal=0x7f080312;

    public static int ri_tools=0x7f080313;

    public static int ri_translate=0x7f080314;

    public static int ri_trash=0x7f080315;

    public static int ri_trash_alt=0x7f080316;

    public static int ri_unpin=0x7f080317;

    public static int ri_upload=0x7f080318;

    public static int ri_upload_folder=0x7f080319;

    public static int ri_user_add=0x7f08031a;

    public static int ri_video=0x7f08031b;

    public static int ri_visibility=0x7f08031c;

    public static int ri_volume_up=0x7f08031d;

    public static int ri_vpn=0x7f08031e;

    public static int ri_wand=0x7f08031f;

    public static int ri_warning=0x7f080320;

    public static int ri_web=0x7f080321;

    public static int ri_wifi=0x7f080322;

    public static int ri_zoom_in=0x7f080323;

    public static int ri_zoom_out=0x7f080324;

    public static int splash_branding=0x7f080325;

    public static int splash_wheel_00=0x7f080326;

    public static int splash_wheel_01=0x7f080327;

    public static int splash_wheel_02=0x7f080328;

    public static int splash_wheel_03=0x7f080329;

    public static int splash_wheel_04=0x7f08032a;

    public static int splash_wheel_05=0x7f08032b;

    public static int splash_wheel_06=0x7f08032c;

    public static int splash_wheel_07=0x7f08032d;

    public static int splash_wheel_08=0x7f08032e;

    public static int splash_wheel_09=0x7f08032f;

    public static int splash_wheel_10=0x7f080330;

    public static int splash_wheel_11=0x7f080331;

    public static int splash_wheel_12=0x7f080332;

    public static int splash_wheel_13=0x7f080333;

    public static int splash_wheel_14=0x7f080334;

    public static int splash_wheel_15=0x7f080335;

    public static int splash_wheel_16=0x7f080336;

    public static int splash_wheel_17=0x7f080337;

    public static int splash_wheel_18=0x7f080338;

    public static int splash_wheel_19=0x7f080339;

    public static int splash_wheel_anim=0x7f08033a;

    public static int widget_music_bg=0x7f08033e;

    public static int widget_wheel_core=0x7f08033f;

    public static int widget_wheel_ring1=0x7f080340;

    public static int widget_wheel_ring2=0x7f080341;

    public static int widget_wheel_ring3=0x7f080342;

    public static int widget_wheel_rotate1=0x7f080343;

    public static int widget_wheel_rotate2=0x7f080344;

    public static int widget_wheel_rotate3=0x7f080345;

    public static int ic_star_filled=0x7f080346;
  }
  public static final class id {
    private id() {}

    public static int atv_row_key=0x7f0a0058;

    public static int wheel_widget_root=0x7f0a028e;

    public static int widget_art=0x7f0a0291;

    public static int widget_artist=0x7f0a0292;

    public static int widget_next=0x7f0a0293;

    public static int widget_play=0x7f0a0294;

    public static int widget_prev=0x7f0a0295;

    public static int widget_root=0x7f0a0296;

    public static int widget_title=0x7f0a0297;

    public static int tag_backdrop_probe=0x7f0a0298;

    public static int wm_area=0x7f0a0299;
  }
  public static final class layout {
    private layout() {}

    public static int atv_player_view=0x7f0d001c;

    public static int player_texture=0x7f0d0093;

    public static int widget_music=0x7f0d0098;

    public static int widget_wheel=0x7f0d0099;
  }
  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0f0000;

    public static int ic_launcher_round=0x7f0f0001;
  }
  public static final class raw {
    private raw() {}

    public static int extra_roots=0x7f110002;

    public static int intro_sting=0x7f110004;

    public static int intro_video=0x7f110005;
  }
  public static final class string {
    private string() {}

    public static int app_name=0x7f12001e;

    public static int music_widget_desc=0x7f120184;

    public static int nxt_admin_fb_key=0x7f120187;

    public static int wheel_widget_desc=0x7f12019e;

    public static int cd_bookmark=0x7f1201a0;

    public static int download_saves_to=0x7f1201a1;
  }
  public static final class style {
    private style() {}

    public static int Theme_NorletiaPro=0x7f13025c;

    public static int Theme_NxtLiveTv=0x7f1302b5;

    public static int Theme_NxtLiveTv_Player=0x7f1302b6;
  }
  public static final class xml {
    private xml() {}

    public static int file_paths=0x7f150001;

    public static int music_widget_info=0x7f150003;

    public static int network_security_config=0x7f150004;

    public static int wheel_widget_info=0x7f150006;
  }
}
