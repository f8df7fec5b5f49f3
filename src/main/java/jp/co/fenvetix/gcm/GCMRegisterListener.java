package jp.co.fenvetix.gcm;

/**
 * GCMの登録を処理するリスナーインターフェースです。<br>
 *
 */
public interface GCMRegisterListener {
	
	/**
	 * 登録もしくは解除が正常に終了した際に呼び出されます。
	 * @param requestRegister {@link GCMRegister.State#REGIST}　{@link GCMRegister.State#UNREGIST}
	 */
	void onGCMRegisterFinish(int requestRegister);
	
	/**
	 * 登録もしくは解除のいずれかでエラーが発生した際に呼び出されます。
	 * @param requestRegister {@link GCMRegister.State#REGIST}　{@link GCMRegister.State#UNREGIST}
	 * @param registerState {@link GCMRequest.Response}
	 */
	void onGCMRegisterError(int requestRegister, int registerState);
	
}
