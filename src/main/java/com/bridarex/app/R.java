package com.bridarex.app;

public final class R {
  private R() {}

  public static final class bool {
    private bool() {}

    public static int lightLaunchSystemBars = 2131034118;
  }

  public static final class color {
    private color() {}

    public static int colorAccent = 2131099700;
    public static int colorBackground = 2131099701;
    public static int colorLaunchBackground = 2131099702;
    public static int colorLaunchNavigationBar = 2131099703;
    public static int colorPrimary = 2131099704;
    public static int colorPrimaryDark = 2131099705;
    public static int ic_launcher_background = 2131099805;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2131230923;
    public static int ic_launcher_foreground = 2131230924;
    public static int splash = 2131231013;
    public static int splash_icon = 2131231014;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131492894;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623937;
    public static int ic_launcher_foreground = 2131623938;
    public static int ic_launcher_round = 2131623939;
  }

  public static final class plurals {
    private plurals() {}

    public static int widget_events_today = 2131689473;
    public static int widget_open_items = 2131689474;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131820574;
    public static int biometric_unlock_bridarex = 2131820576;
    public static int calendar_widget_description = 2131820582;
    public static int crash_report_clip_label = 2131820617;
    public static int crash_report_copy = 2131820618;
    public static int crash_report_instructions = 2131820619;
    public static int crash_report_missing = 2131820620;
    public static int crash_report_title = 2131820621;
    public static int custom_url_scheme = 2131820622;
    public static int default_document_title = 2131820623;
    public static int default_web_client_id = 2131820627;
    public static int document_upload_background_text = 2131820629;
    public static int document_upload_background_title = 2131820630;
    public static int gcm_defaultSenderId = 2131820649;
    public static int google_api_key = 2131820656;
    public static int google_app_id = 2131820657;
    public static int google_crash_reporting_api_key = 2131820658;
    public static int google_storage_bucket = 2131820659;
    public static int habits_widget_description = 2131820660;
    public static int notification_channel_document_upload = 2131820779;
    public static int notification_channel_document_upload_description = 2131820780;
    public static int notification_channel_messages = 2131820781;
    public static int notification_channel_messages_description = 2131820782;
    public static int notification_reply = 2131820783;
    public static int notification_reply_failed = 2131820784;
    public static int notification_reply_preview = 2131820785;
    public static int notification_reply_sending = 2131820786;
    public static int notification_tap_to_open = 2131820787;
    public static int offline_documents_unlock_subtitle = 2131820789;
    public static int offline_documents_unlock_title = 2131820790;
    public static int package_name = 2131820792;
    public static int project_id = 2131820798;
    public static int quick_start_widget_description = 2131820799;
    public static int responsibilities_widget_description = 2131820802;
    public static int scanner_widget_description = 2131820803;
    public static int share_import_ack_error = 2131820809;
    public static int shopping_widget_description = 2131820810;
    public static int tasks_widget_description = 2131820815;
    public static int title_activity_main = 2131820817;
    public static int today_widget_description = 2131820818;
    public static int widget_agenda_day_after_tomorrow = 2131820820;
    public static int widget_agenda_day_format = 2131820821;
    public static int widget_agenda_tomorrow = 2131820822;
    public static int widget_agenda_week_format = 2131820823;
    public static int widget_agenda_yesterday = 2131820824;
    public static int widget_all_day = 2131820825;
    public static int widget_all_done = 2131820826;
    public static int widget_calendar_title = 2131820827;
    public static int widget_default_event = 2131820828;
    public static int widget_default_item = 2131820829;
    public static int widget_default_task = 2131820830;
    public static int widget_done_count = 2131820831;
    public static int widget_events_today_heading = 2131820832;
    public static int widget_fair_day = 2131820833;
    public static int widget_habits_all_done = 2131820834;
    public static int widget_habits_none_today = 2131820835;
    public static int widget_habits_title = 2131820836;
    public static int widget_next_event = 2131820837;
    public static int widget_next_task = 2131820838;
    public static int widget_no_data = 2131820839;
    public static int widget_no_events_today = 2131820840;
    public static int widget_no_open_items = 2131820841;
    public static int widget_no_upcoming_events = 2131820842;
    public static int widget_not_current = 2131820843;
    public static int widget_not_synchronized = 2131820844;
    public static int widget_open_count = 2131820845;
    public static int widget_open_bridarex_briefly = 2131820846;
    public static int widget_open_in_bridarex = 2131820847;
    public static int widget_overdue = 2131820848;
    public static int widget_overdue_count = 2131820849;
    public static int widget_overdue_open_count = 2131820850;
    public static int widget_quickstart_assistant = 2131820851;
    public static int widget_quickstart_event = 2131820852;
    public static int widget_quickstart_scan = 2131820853;
    public static int widget_quickstart_shopping = 2131820854;
    public static int widget_quickstart_task = 2131820855;
    public static int widget_responsibilities_empty = 2131820856;
    public static int widget_responsibilities_title = 2131820857;
    public static int widget_scanner_subtitle = 2131820858;
    public static int widget_scanner_title = 2131820859;
    public static int widget_shopping_title = 2131820860;
    public static int widget_snapshot_outdated = 2131820861;
    public static int widget_tasks_title = 2131820862;
    public static int widget_tasks_today_heading = 2131820863;
    public static int widget_today = 2131820864;
    public static int widget_tomorrow_preview_heading = 2131820865;
    public static int widget_no_tasks = 2131820866;
    public static int widget_section_events = 2131820867;
    public static int widget_section_tasks = 2131820868;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131886091;
    public static int AppTheme_NoActionBar = 2131886092;
    public static int AppTheme_NoActionBarLaunch = 2131886093;
  }

  public static final class xml {
    private xml() {}

    public static int calendar_widget_info = 2132017152;
    public static int config = 2132017154;
    public static int file_paths = 2132017155;
    public static int habits_widget_info = 2132017156;
    public static int locales_config = 2132017159;
    public static int quick_start_widget_info = 2132017164;
    public static int responsibilities_widget_info = 2132017165;
    public static int scanner_widget_info = 2132017166;
    public static int shopping_widget_info = 2132017167;
    public static int tasks_widget_info = 2132017168;
    public static int today_widget_info = 2132017169;
  }
}
