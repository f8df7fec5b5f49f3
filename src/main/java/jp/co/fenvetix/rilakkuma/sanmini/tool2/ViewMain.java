/*
 * Hosts the app's screen and the services it needs. onCreate loads preferences and string
 * resources, sets up the GCM library, parses a launching file of the app's own MIME type, and then
 * lays a full-screen MainDisp over the layout. The other public methods offer dialogs, a progress
 * spinner, HTTP fetches, browser and installer launches, and GCM on/off. Dialog button presses
 * come back through DialogRet, which writes flags into MainDisp according to the dialog id. Pref
 * is static, so the SD path accessors work only after some onCreate has run.
 */
package jp.co.fenvetix.rilakkuma.sanmini.tool2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup.LayoutParams;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import jp.co.fenvetix.gcm.GCM;
import jp.co.fenvetix.gcm.GCMRegister;
import jp.co.fenvetix.gcm.GCMRegisterListener;

public class ViewMain extends Activity {

	public static final int DRAW_W = 640;
	public static final int DRAW_H = 1136;
	public final int DLOGIconNo = R.drawable.icon;

	public static int Disp_w, Disp_h;
	public static float aspect_W, aspect_H;
	public static int aspect_X, aspect_Y;

	static SharedPreferences Pref;

	/**
	 * Stays 0 unless ReadIntent parses a launch file; ReadIntent sets it from that file's first
	 * line.
	 */
	public int AppType = 0;
	/**
	 * Holds the trimmed non-blank lines after the first line of the launch file, and stays empty
	 * when no such file was read.
	 */
	public String[] MimePara = new String[0];
	/**
	 * Set just before another app is started from here and cleared in onResume, so it is true only
	 * between such a launch and this activity resuming.
	 */
	public boolean IsAppCall = false;
	public boolean InitNowF = false;
	/**
	 * True only when the installed build has the debuggable flag.
	 */
	public boolean GCM_DEB = false;
	public String AccTopUrl;
	public String ContentsName;
	public String PackageNameStr;
	public ProgressDialog m_progDialog = null;

	MainDisp MD;

	/**
	 * Both outcomes set the same two MainDisp flags, so code waiting on them learns only that
	 * registration ended, not whether it succeeded.
	 */
	GCMRegisterListener GcmListener = new GCMRegisterListener(){
		public void onGCMRegisterFinish(int requestRegister){
			MD.RegisterEnd = true;
			MD.InitGcmEndF = true;
		}
		public void onGCMRegisterError(int requestRegister, int registerState){
			MD.RegisterEnd = true;
			MD.InitGcmEndF = true;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// Must precede any call to SetSDDefPath or GetSDDefPath, which use this static field.
		Pref = getSharedPreferences("setting", Context.MODE_PRIVATE);
		InitNowF = true;
		PackageNameStr = getPackageName();
		AccTopUrl = getString(R.string.TOP_URL);
		ContentsName = getString(R.string.contents_name);
		GCM_DEB = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

		GCMRegister.create(this, false, R.drawable.icon, getString(R.string.app_name), ViewMain.class.getName(), true, true);

		// Parsed before MainDisp is constructed, so AppType and MimePara already hold their final
		// values when that constructor runs.
		ReadIntent(getIntent());

		setContentView(R.layout.main);
		MD = new MainDisp(this, this, this);
		addContentView(MD, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}

	// MimeTypeのファイル　1行目がAppType、2行目からダウンロードURL
	void ReadIntent(Intent it){
		// Only intents that carry data and whose type equals the MimeType string resource are
		// read; otherwise AppType and MimePara keep their defaults.
		if(it == null || it.getData() == null || !getString(R.string.MimeType).equals(it.getType()))
			return;
		try{
			BufferedReader BR = new BufferedReader(new InputStreamReader(getContentResolver().openInputStream(it.getData())));
			// An empty file makes readLine return null so trim throws, and a non-number throws
			// NumberFormatException; both land in the catch below.
			AppType = Integer.parseInt(BR.readLine().trim());
			ArrayList<String> L = new ArrayList<String>();
			String S;
			while((S = BR.readLine()) != null){
				// Blank lines are skipped, so the lines "3", "", " u " give AppType 3 and MimePara
				// {"u"}.
				if(S.trim().length() > 0)
					L.add(S.trim());
			}
			BR.close();
			MimePara = L.toArray(new String[L.size()]);
		}catch(Exception e){
			AppType = 0;
		}
	}

	@Override
	protected void onResume(){
		super.onResume();
		IsAppCall = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Back is always consumed here; MainDisp.BackKeyPro decides what it does, and the
			// default back handling never runs.
			MD.BackKeyPro();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		MD.finish();
	}

	/**
	 * Saved under the key SDDefPath; GetSDDefPath returns "" when nothing has been saved.
	 */
	public static void SetSDDefPath(String S){
		Pref.edit().putString("SDDefPath", S).commit();
	}

	public static String GetSDDefPath(){
		return Pref.getString("SDDefPath", "");
	}

	/**
	 * The dialog cannot be cancelled, so the user must pick a button. Both buttons report to
	 * DialogRet with the same id. An empty neg leaves out the negative button, and a negative icon
	 * means no icon is set.
	 */
	public void Dialog(Activity act, String title, String msg, String pos, String neg, final int id, int icon){
		AlertDialog.Builder B = new AlertDialog.Builder(act);
		B.setTitle(title);
		B.setMessage(msg);
		B.setCancelable(false);
		if(icon >= 0)
			B.setIcon(icon);
		B.setPositiveButton(pos, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				DialogRet(id, true);
			}
		});
		if(!"".equals(neg)){
			B.setNegativeButton(neg, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					DialogRet(id, false);
				}
			});
		}
		B.show();
	}

	/**
	 * Id 0 in Mode_Init answers the GCM notice: yes registers with isGUI true, and no only ends
	 * the GCM wait. Id 0 in any other mode sets SubMode to 1 or 2. Id 1 sets DelFilesM to 1 or 2.
	 * Ids 2 and 3 set SubMode to 20 or 0 whichever button was pressed. Id 4 opens AccTopUrl and
	 * finishes. Id 99 finishes only on yes. Other ids do nothing.
	 */
	void DialogRet(int id, boolean Yes){
		switch(id){
		case 0:
			if(MD.Mode == MD.Mode_Init){
				//お知らせ
				if(Yes)	GCMOn(true);
				else	MD.InitGcmEndF = true;
			}else{
				//メッセージ通知設定
				MD.SubMode = Yes ? 1 : 2;
			}
			break;
		case 1:
			MD.DelFilesM = Yes ? 1 : 2;
			break;
		case 2:
			MD.SubMode = 20;
			break;
		case 3:
			MD.SubMode = 0;
			break;
		case 4:
			WevView(AccTopUrl, "", true);
			break;
		case 99:
			if(Yes)
				finish();
			break;
		}
	}

	/**
	 * Returns true when there is nothing to ask, because the device lacks GCM support or is
	 * already registered locally. Otherwise it queues H_DIALOG_Attention through MainDisp's thand
	 * with argument 0 and returns false.
	 */
	public boolean GCM1StCheck(){
		if(!GCM.supportDevice(this) || IsGCMOn())
			return true;
		MD.thand.set(MD.H_DIALOG_Attention, 0);
		return false;
	}

	public boolean IsGCMOn(){
		return GCMRegister.getLocalRegistrationState(this) == GCMRegister.State.REGIST;
	}

	/**
	 * Returns a GCMRegister.State: UNKNOWN on unsupported devices, otherwise REGIST or UNREGIST
	 * according to the local registration state.
	 */
	public int GetGCMStr(){
		if(!GCM.supportDevice(this))
			return GCMRegister.State.UNKNOWN;
		return IsGCMOn() ? GCMRegister.State.REGIST : GCMRegister.State.UNREGIST;
	}

	public void GCMOn(boolean isGUI){
		GCM.regist(this, isGUI, GcmListener);
	}

	public void GCMOff(){
		GCM.unregist(this, false, GcmListener);
	}

	/**
	 * para is appended to url as raw text before parsing. With endF true the activity finishes
	 * right after the launch, which is how DialogRet's id 4 leaves the app.
	 */
	public void WevView(String url, String para, boolean endF){
		IsAppCall = true;
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url + para)));
		if(endF)
			finish();
	}

	public void ProgressDialog(String title, String msg){
		m_progDialog = new ProgressDialog(this);
		m_progDialog.setTitle(title);
		m_progDialog.setMessage(msg);
		m_progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		m_progDialog.setCancelable(false);
		m_progDialog.show();
	}

	/**
	 * This overload dismisses the spinner and clears the field. Like ProgressDialogChangeMess, it
	 * does nothing when no spinner is showing.
	 */
	public void ProgressDialog(){
		if(m_progDialog != null){
			m_progDialog.dismiss();
			m_progDialog = null;
		}
	}

	public void ProgressDialogChangeMess(String title, String msg){
		if(m_progDialog != null){
			m_progDialog.setTitle(title);
			m_progDialog.setMessage(msg);
		}
	}

	/**
	 * Returns the whole body of a 200 response. It gives null when the connection fails, the
	 * status is not 200, or reading the body fails.
	 */
	public ByteArrayOutputStream HttpProc(String url){
		BufferedInputStream BI = HttpProc2(url);
		if(BI == null)
			return null;
		try{
			ByteArrayOutputStream BO = new ByteArrayOutputStream();
			BO.write(SpData.ReadAll(BI));
			return BO;
		}catch(IOException e){
			return null;
		}
	}

	public BufferedInputStream HttpProc2(String url){
		try{
			// Any status other than HTTP_OK, and any IOException, falls through to the null
			// return.
			HttpURLConnection HC = (HttpURLConnection)new URL(url).openConnection();
			if(HC.getResponseCode() == HttpURLConnection.HTTP_OK)
				return new BufferedInputStream(HC.getInputStream());
		}catch(IOException e){
		}
		return null;
	}

	public void InstallAPK(Activity act, String path){
		Intent I = new Intent(Intent.ACTION_VIEW);
		I.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		// Marks the launch as going out to another app, as WevView does, before starting the
		// installer.
		IsAppCall = true;
		act.startActivity(I);
	}

	/**
	 * Runs MakeThumbFile in order for the first num pairs of names and spNos on a single new
	 * thread. Both arrays need at least num entries, and nothing reports when the thread ends.
	 */
	public void MakeThumbTaskStart(final String[] names, final int[] spNos, final int num){
		new Thread(new Runnable(){
			public void run(){
				for(int i = 0;i < num;i++){
					MD.MakeThumbFile(names[i], spNos[i]);
				}
			}
		}).start();
	}

	public String GetWallPath(){
		return MD.getPathWall();
	}
}
