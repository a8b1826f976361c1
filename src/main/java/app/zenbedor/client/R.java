package app.zenbedor.client;

/** Static resource identifiers. */
public final class R {
    private R() {}

    public static final class color {
        public static int splash_navigation_surface = 0x7f0503a8, splash_surface = 0x7f0503a9;
        private color() {}
    }

    public static final class drawable {
        public static int ic_hamburger = 0x7f070091, ic_music = 0x7f07009b;
        public static int ic_nav_home = 0x7f07009c, ic_nav_modules = 0x7f07009d;
        public static int ic_nav_profile = 0x7f07009e, ic_nav_releases = 0x7f07009f;
        public static int ic_splash_music = 0x7f0700a1, splash_background = 0x7f0700eb;
        private drawable() {}
    }

    public static final class id {
        public static int action_account_menu = 0x7f080033;
        public static int navigation_home = 0x7f08013a, navigation_modules = 0x7f08013c;
        public static int navigation_profile = 0x7f08013d, navigation_releases = 0x7f08013e;
        private id() {}
    }

    public static final class string {
        public static int amount_and_fields_required = 0x7f0e001b, app_name = 0x7f0e001d;
        public static int artist_channel_authority_confirmation = 0x7f0e001f;
        public static int artist_channel_details_required = 0x7f0e0020, audio_playback_failed = 0x7f0e0021;
        public static int claim_partner_reference_required = 0x7f0e0031;
        public static int audio_selected = 0x7f0e0022, claim_release_details_required = 0x7f0e0032;
        public static int claim_release_verification_confirmation = 0x7f0e0033;
        public static int claim_removal_authority_confirmation = 0x7f0e0034;
        public static int claim_review_evidence_required = 0x7f0e0035;
        public static int claim_video_details_required = 0x7f0e0036;
        public static int confirm_account_deletion_request = 0x7f0e0038, date_format_required = 0x7f0e0039;
        public static int delete_account_title = 0x7f0e003a, deletion_request_received = 0x7f0e003b;
        public static int distribution_rights_confirmation = 0x7f0e003c;
        public static int distribution_terms_required = 0x7f0e003d, invitation_accepted_sign_in = 0x7f0e0045;
        public static int legal_back = 0x7f0e0047, legal_browser_unavailable = 0x7f0e0048;
        public static int legal_center_intro = 0x7f0e0049, legal_center_title = 0x7f0e004a;
        public static int legal_open_web_privacy = 0x7f0e004b, legal_open_web_request = 0x7f0e004c;
        public static int legal_send_request = 0x7f0e004d, legal_server_address_required = 0x7f0e004e;
        public static int mastering_audio_required = 0x7f0e0060, mastering_instructions_required = 0x7f0e0061;
        public static int no_active_workspace = 0x7f0e00bc, open_account_menu = 0x7f0e00bd;
        public static int open_navigation_menu = 0x7f0e00be, operation_working = 0x7f0e00bf;
        public static int original_file_share_confirmation = 0x7f0e00c0;
        public static int original_file_share_details_required = 0x7f0e00c1;
        public static int partner_evidence_confirmation = 0x7f0e00c2;
        public static int partner_review_evidence_required = 0x7f0e00c3;
        public static int promo_video_duration_range = 0x7f0e00c9;
        public static int promo_video_rights_and_duration_required = 0x7f0e00ca;
        public static int promo_video_rights_confirmation = 0x7f0e00cb;
        public static int recovery_estimate = 0x7f0e00cc, release_artwork_needed = 0x7f0e00cd;
        public static int release_artwork_selected = 0x7f0e00ce, release_audio_needed = 0x7f0e00cf;
        public static int release_file_status = 0x7f0e00d0;
        public static int release_files_and_rights_required = 0x7f0e00d1;
        public static int request_account_deletion = 0x7f0e00d2;
        public static int review_reason_required = 0x7f0e00d3;
        public static int royalty_split_points_range = 0x7f0e00d4;
        public static int royalty_split_total_required = 0x7f0e00d5;
        public static int statement_csv_required = 0x7f0e00dc, statement_csv_selected = 0x7f0e00dd;
        public static int store_removal_authority_confirmation = 0x7f0e00df;
        public static int store_removal_details_required = 0x7f0e00e0;
        public static int store_removal_evidence_required = 0x7f0e00e1;
        public static int ugc_whole_count_required = 0x7f0e00e2;
        public static int valid_withdrawal_amount_required = 0x7f0e00e3;
        public static int verified_file_saved = 0x7f0e00e4, video_master_required = 0x7f0e00e5;
        public static int video_master_selected = 0x7f0e00e6, withdrawal_below_minimum = 0x7f0e00e7;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0f000b, Base_AppTheme = 0x7f0f0011, LaunchTheme = 0x7f0f0127;
        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f110000;
        private xml() {}
    }
}
