package jp.co.fenvetix.gcm;

/**
 * 文字列定数を管理します。<br>
 *
 */
public final class R {
	
	public static final class string {
		
		public static final int gcm_register_url = 0x7f040000;
		
		public static final int gcm_register_url_debug = 0x7f040001;
		
		public static final int gcm_unregister_url = 0x7f040002;
		
		public static final int gcm_unregister_url_debug = 0x7f040003;
		
		public static final int gcm_register_sender_id = 0x7f040004;
		
		public static final int gcm_register_sender_id_debug = 0x7f040005;
		
		public static final int application_boot_title = 0x7f040008;
		
		public static final int application_boot_message = 0x7f040009;
		
		public static final int application_boot_positive_button_name = 0x7f04000a;
		
		public static final int application_boot_negative_button_name = 0x7f04000b;
		
		public static final int negative_button_name = 0x7f040007;
		
		public static final int positive_button_name = 0x7f040006;
		
		public static final int observer_register_title = 0x7f04000c;
		
		public static final int observer_register_message = 0x7f04000d;
		
		public static final int observer_unregister_title = 0x7f04000e;
		
		public static final int observer_unregister_message = 0x7f04000f;
		
		public static final int observer_registered_title = 0x7f040010;
		
		public static final int observer_registered_message = 0x7f040011;
		
		public static final int observer_unregistered_title = 0x7f040012;
		
		public static final int observer_unregistered_message = 0x7f040013;
		
		public static final int observer_registered_error_title = 0x7f040015;
		
		public static final int observer_registered_error_message = 0x7f040016;
		
		public static final int observer_unregistered_error_title = 0x7f040017;
		
		public static final int observer_unregistered_error_message = 0x7f040018;
		
		public static final int observer_registerd_button_name = 0x7f040014;
		
		public static final int agreement_title = 0x7f040019;
		
		public static final int agreement_message = 0x7f04001a;
		
		public static final int agreement_positive_button_name = 0x7f04001b;
		
		public static final int agreement_negative_button_name = 0x7f04001c;
		
	}
	
}
