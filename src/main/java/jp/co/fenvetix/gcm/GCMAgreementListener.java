/*
 * Callback for the user declining the agreement dialog.
 */
package jp.co.fenvetix.gcm;

public interface GCMAgreementListener {
	void onGCMAgreementDisapprove();
}
