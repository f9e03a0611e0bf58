package com.alterex.sailinfo;

/**
 * Master id list for linking raw data to controls in the ui. Stops the ui and logic trying to find
 * controls via text constants.
 */
public final class R {
  private R() {}

  public static final class color {
    public static int black = 0x7f050021;
    public static int white = 0x7f050313;

    private color() {}
  }

  public static final class drawable {
    public static int ic_about_24 = 0x7f07009b;
    public static int ic_add_24 = 0x7f07009c;
    public static int ic_delete_24 = 0x7f0700a6;
    public static int ic_edit_24 = 0x7f0700a7;
    public static int ic_home_24 = 0x7f0700a8;
    public static int ic_launcher_background = 0x7f0700aa;
    public static int ic_launcher_foreground = 0x7f0700ab;
    public static int ic_refresh_24 = 0x7f0700b3;
    public static int ic_routes_24 = 0x7f0700b4;
    public static int ic_sailchoice_24 = 0x7f0700b5;
    public static int ic_save_24 = 0x7f0700b6;
    public static int ic_startline_24 = 0x7f0700b8;
    public static int ic_waves_24 = 0x7f0700b9;
    public static int ic_waving_hand_24 = 0x7f0700ba;
    public static int ic_waypoints_24 = 0x7f0700bb;
    public static int ic_weather_24 = 0x7f0700bc;
    public static int irishmap = 0x7f0700be;

    private drawable() {}
  }

  public static final class id {
    public static int ItemWaypoint_list = 0x7f080005;
    public static int action_settings = 0x7f080045;
    public static int btnCalculateHeading = 0x7f08006a;
    public static int btnClearCache = 0x7f08006b;
    public static int btnClearLog = 0x7f08006c;
    public static int btnDeleteApiKey = 0x7f08006d;
    public static int btnDownload = 0x7f08006e;
    public static int btnDownloadUKMOData = 0x7f08006f;
    public static int btnEntityWaypointDelete = 0x7f080070;
    public static int btnEntityWaypointSave = 0x7f080071;
    public static int btnImportCsv = 0x7f080072;
    public static int btnLoadMetOfficeOrders = 0x7f080073;
    public static int btnSaveNewApiKey = 0x7f080074;
    public static int btnShowApiKey = 0x7f080075;
    public static int btnToggleAll = 0x7f080076;
    public static int cbCelticSea = 0x7f08007c;
    public static int cbIrishSea = 0x7f08007d;
    public static int cbNorthShelf = 0x7f08007e;
    public static int cbWestShelf = 0x7f08007f;
    public static int compose_view = 0x7f080092;
    public static int downloadProgressBar = 0x7f0800ba;
    public static int drawer_layout = 0x7f0800c3;
    public static int etApiKey = 0x7f0800d3;
    public static int etCelticSea = 0x7f0800d4;
    public static int etIrishSea = 0x7f0800d5;
    public static int etNorthShelf = 0x7f0800d6;
    public static int etUsername = 0x7f0800d7;
    public static int etWestShelf = 0x7f0800d8;
    public static int fragment_container = 0x7f0800ea;
    public static int imgbtnAddWaypoint = 0x7f080107;
    public static int imgbtnEntityWaypointSave = 0x7f080108;
    public static int imgbtnItemWaypointDelete = 0x7f080109;
    public static int imgbtnItemWaypointEdit = 0x7f08010a;
    public static int imgbtnListWaypointRefresh = 0x7f08010b;
    public static int ivMap = 0x7f080116;
    public static int layout = 0x7f08011a;
    public static int lblCurrentApiKey = 0x7f08011b;
    public static int lblEntityWaypointLatDDM = 0x7f08011c;
    public static int lblEntityWaypointLongDDM = 0x7f08011d;
    public static int lblEntityWaypointName = 0x7f08011e;
    public static int lblEntityWaypointScreenTitle = 0x7f08011f;
    public static int lblListWaypointLatDDM = 0x7f080120;
    public static int lblListWaypointLongDDM = 0x7f080121;
    public static int lblListWaypointName = 0x7f080122;
    public static int lblSailChoiceFromWaypoint = 0x7f080123;
    public static int lblSailChoiceFromWaypointLatLabel = 0x7f080124;
    public static int lblSailChoiceFromWaypointLong = 0x7f080125;
    public static int lblSailChoiceToWaypointLabel = 0x7f080126;
    public static int lblSailChoiceToWaypointLat = 0x7f080127;
    public static int lblSailChoiceToWaypointLong = 0x7f080128;
    public static int lblSailChoiceTrueWindDirection = 0x7f080129;
    public static int lblSelectApiKey = 0x7f08012a;
    public static int lblSelectOrder = 0x7f08012b;
    public static int lblUsername = 0x7f08012c;
    public static int lblWaypointListTitle = 0x7f08012d;
    public static int main = 0x7f080138;
    public static int nav_about = 0x7f080174;
    public static int nav_home = 0x7f080176;
    public static int nav_irish_tidal_data = 0x7f080177;
    public static int nav_routes = 0x7f080178;
    public static int nav_sailchoice = 0x7f080179;
    public static int nav_startline = 0x7f08017a;
    public static int nav_view = 0x7f08017b;
    public static int nav_waypoints = 0x7f08017c;
    public static int nav_weatherdata = 0x7f08017d;
    public static int progressBar = 0x7f0801b4;
    public static int progressTextView = 0x7f0801b5;
    public static int spnrApiKeys = 0x7f0801ed;
    public static int spnrMetOfficeOrders = 0x7f0801ee;
    public static int spnrSailChoiceFromWaypoint = 0x7f0801ef;
    public static int spnrSailChoiceToWaypoint = 0x7f0801f0;
    public static int svLog = 0x7f080204;
    public static int svLogOutput = 0x7f080205;
    public static int textViewAppVersion = 0x7f08021d;
    public static int textViewRoutes = 0x7f08021e;
    public static int toolbar = 0x7f08022d;
    public static int tvEntityWaypointLatDDM = 0x7f08023c;
    public static int tvEntityWaypointLongDDM = 0x7f08023d;
    public static int tvEntityWaypointName = 0x7f08023e;
    public static int tvItemWaypointLatDDM = 0x7f08023f;
    public static int tvItemWaypointLongDDM = 0x7f080240;
    public static int tvItemWaypointName = 0x7f080241;
    public static int tvLog = 0x7f080242;
    public static int tvLogOutput = 0x7f080243;
    public static int tvLogOutputTitle = 0x7f080244;
    public static int tvSailChoiceFromWaypointLatDDM = 0x7f080245;
    public static int tvSailChoiceFromWaypointLongDDM = 0x7f080246;
    public static int tvSailChoiceHeading = 0x7f080247;
    public static int tvSailChoiceToWaypointLatDDM = 0x7f080248;
    public static int tvSailChoiceToWaypointLongDDM = 0x7f080249;
    public static int tvSailChoiceTrueWindAngle = 0x7f08024a;
    public static int tvSailChoiceTrueWindDirection = 0x7f08024b;
    public static int tvStatus = 0x7f08024c;

    private id() {}
  }

  public static final class layout {
    public static int activity_about = 0x7f0b001c;
    public static int activity_irish_tidal_data = 0x7f0b001d;
    public static int activity_main = 0x7f0b001e;
    public static int activity_routes = 0x7f0b001f;
    public static int activity_sailchoice = 0x7f0b0020;
    public static int activity_startline = 0x7f0b0021;
    public static int activity_waypoint = 0x7f0b0022;
    public static int activity_waypoints = 0x7f0b0023;
    public static int activity_weatherdata = 0x7f0b0024;
    public static int item_waypoints = 0x7f0b0037;
    public static int nav_header = 0x7f0b006b;

    private layout() {}
  }

  public static final class menu {
    public static int drawer_menu = 0x7f0d0000;
    public static int main_menu = 0x7f0d0001;

    private menu() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_round = 0x7f0e0001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f10001c;
    public static int navigation_drawer_close = 0x7f1000ed;
    public static int navigation_drawer_open = 0x7f1000ee;

    private string() {}
  }

  public static final class style {
    public static int Base_Theme_SailInfo = 0x7f110078;
    public static int Theme_SailInfo = 0x7f11027a;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f130000;
    public static int data_extraction_rules = 0x7f130001;
    public static int file_paths = 0x7f130002;

    private xml() {}
  }
}
