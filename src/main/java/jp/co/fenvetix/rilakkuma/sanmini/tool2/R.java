package jp.co.fenvetix.rilakkuma.sanmini.tool2;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class layout {
        public static final int license=0x7f030000;
        public static final int main=0x7f030001;
    }
    public static final class raw {
        public static final int apli=0x7f040000;
        public static final int button_01=0x7f040001;
        public static final int button_02=0x7f040002;
        public static final int button_03=0x7f040003;
        public static final int button_04=0x7f040004;
        public static final int button_05=0x7f040005;
        public static final int button_06=0x7f040006;
        public static final int button_07=0x7f040007;
        public static final int button_08=0x7f040008;
        public static final int button_09=0x7f040009;
        public static final int button_10=0x7f04000a;
        public static final int button_11=0x7f04000b;
        public static final int button_12=0x7f04000c;
        public static final int button_13=0x7f04000d;
        public static final int button_14=0x7f04000e;
        public static final int button_15=0x7f04000f;
        public static final int button_16=0x7f040010;
        public static final int delete_mark_no=0x7f040011;
        public static final int delete_mark_yes=0x7f040012;
        public static final int direct=0x7f040013;
        public static final int emoj=0x7f040014;
        public static final int folder=0x7f040015;
        public static final int folder2=0x7f040016;
        public static final int gallery_thumb=0x7f040017;
        public static final int kabe=0x7f040018;
        public static final int logo=0x7f040019;
        public static final int setting=0x7f04001a;
        public static final int temp=0x7f04001b;
    }
    public static final class string {
        public static final int GCMOfficial=0x7f050026;
        public static final int MimeType=0x7f050024;
        public static final int TOP_URL=0x7f05001e;
        public static final int TitleType=0x7f050025;
        public static final int URL_1=0x7f05001f;
        public static final int URL_2=0x7f050020;
        public static final int WALL_Path=0x7f050022;
        public static final int WALL_Path2=0x7f050023;
        public static final int agreement_message=0x7f05001a;
        public static final int agreement_negative_button_name=0x7f05001c;
        public static final int agreement_positive_button_name=0x7f05001b;
        public static final int agreement_title=0x7f050019;
        public static final int app_name=0x7f05001d;
        public static final int application_boot_message=0x7f050009;
        public static final int application_boot_negative_button_name=0x7f05000b;
        public static final int application_boot_positive_button_name=0x7f05000a;
        public static final int application_boot_title=0x7f050008;
        public static final int contents_name=0x7f050021;
        public static final int gcm_register_sender_id=0x7f050004;
        public static final int gcm_register_sender_id_debug=0x7f050005;
        public static final int gcm_register_url=0x7f050000;
        public static final int gcm_register_url_debug=0x7f050001;
        public static final int gcm_unregister_url=0x7f050002;
        public static final int gcm_unregister_url_debug=0x7f050003;
        public static final int negative_button_name=0x7f050007;
        public static final int observer_register_message=0x7f05000d;
        public static final int observer_register_title=0x7f05000c;
        public static final int observer_registerd_button_name=0x7f050014;
        public static final int observer_registered_error_message=0x7f050016;
        public static final int observer_registered_error_title=0x7f050015;
        public static final int observer_registered_message=0x7f050011;
        public static final int observer_registered_title=0x7f050010;
        public static final int observer_unregister_message=0x7f05000f;
        public static final int observer_unregister_title=0x7f05000e;
        public static final int observer_unregistered_error_message=0x7f050018;
        public static final int observer_unregistered_error_title=0x7f050017;
        public static final int observer_unregistered_message=0x7f050013;
        public static final int observer_unregistered_title=0x7f050012;
        public static final int positive_button_name=0x7f050006;
    }
}
