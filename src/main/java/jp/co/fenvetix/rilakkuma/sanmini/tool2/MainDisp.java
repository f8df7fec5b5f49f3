/*
 * Runs a full-screen SurfaceView whose render thread draws one of five screens (loading, title,
 * download progress, folder picker, wallpaper list) at about 36 frames per second through a
 * SpriteSP engine driven by int tables. Each screen is a Draw* method steered by the shared
 * Mode/SubMode pair, and SetMode resets SubMode and the touch tables on every switch. A
 * TickHandler on the constructing thread turns integer codes from the render thread into dialogs,
 * GCM on/off calls, APK installs and thumbnail jobs. Downloaded files and wallpapers are written
 * under external storage, wallpapers optionally encrypted, and wallpaper thumbnails live in
 * numbered sprite slots that are freed and reloaded as they scroll. Touches are rescaled from view
 * pixels into the logical DRAW_W×DRAW_H space before reaching the sprite engine.
 */
package jp.co.fenvetix.rilakkuma.sanmini.tool2;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

import jp.co.fenvetix.gcm.GCMRegister;

/**
 * Runnable supplies the render loop started in the constructor; the SurfaceHolder callback only
 * measures the surface and fixes its buffer size, since drawing happens entirely in run().
 */
public class MainDisp extends SurfaceView implements Runnable, SurfaceHolder.Callback{

	/**
	 * Number of touch tables in SpriteSP; every one is reset whenever the mode or a
	 * wallpaper-screen SubMode changes.
	 */
	static final int TouchLookNum = 3;

	/**
	 * Current screen, one of the Mode_* constants; -1 keeps the loading screen and its unpaced
	 * frame loop.
	 */
	int Mode = -1;
	int OldMode = -1;
	public int SelectIcon = 0;
	public String SelectName = "";
	public int SaveTitleF = -1;

	/**
	 * Target frame rate; 1000 / 36 gives a 27 ms frame budget in run(), and FPS_NUM frames also
	 * serve as a one-second delay in DrawLoading.
	 */
	public final int FPS_NUM = 36;
	public final int TIMER_ITEM_MAX = 10;
	public int TimerSetNum = 0;

	static final int Anc_R = 0;
	static final int Anc_C = 1;
	static final int Anc_L = 2;


	/**
	 * Created lazily on the render thread in run(), so it is null until the first frame;
	 * onTouchEvent and finish check for that.
	 */
	SpriteSP Spr = null;
	/**
	 * Cleared by finish(); the render loop tests it once per frame and then ends run().
	 */
	boolean LoopFlag = true;
	/**
	 * While true, run2 skips unlockCanvasAndPost for a locked canvas.
	 */
	boolean WebOn = false;
	int FrameCount = 0;

	final int Mode_Init = -1;
	final int Mode_ShortCut = 0;
	final int Mode_DownLoad = 1;
	final int Mode_FileList = 2;
	final int Mode_WallList = 3;

	private int WALLPAPER_SAMPLE_AREA = 440;

	/**
	 * Raw resources handed to the SpriteSP constructor as its image set.
	 */
	static int[] F_Name={
			 R.raw.apli				//0
			,R.raw.button_01		//1
			,R.raw.button_02		//2
			,R.raw.button_03		//3
			,R.raw.button_04		//4

			,R.raw.button_05		//5
			,R.raw.button_06		//6
			,R.raw.button_07		//7
			,R.raw.button_08		//8
			,R.raw.button_09		//9

			,R.raw.button_10		//10
			,R.raw.button_11		//11
			,R.raw.button_12		//12
			,R.raw.button_13		//13
			,R.raw.button_14		//14

			,R.raw.button_15		//15
			,R.raw.button_16		//16
			,R.raw.delete_mark_no	//17
			,R.raw.delete_mark_yes	//18
			,R.raw.direct			//19

			,R.raw.emoj				//20
			,R.raw.folder			//21
			,R.raw.folder2			//22
			,R.raw.gallery_thumb	//23
			,R.raw.kabe				//24

			,R.raw.logo				//25
			,R.raw.setting			//26
			,R.raw.temp				//27

	};
		/**
		 * Rows follow SpriteSP's PARA_MAX-column layout; as this class fills them, column 0 is a
		 * raw resource id, a sprite slot number or -1 for a plain box, columns 1-4 are position
		 * and size, column 5 is the code reported when the row is touched (0xffffffff in rows that
		 * report nothing), column 7 holds flag bits and column 8 a box colour. Chosen from the
		 * _old or _new variant by InitTitleTble.
		 */
		int[][] TitleLoadingTbl;
		int[][] TitleLoadingTbl_old = new int[][]{
			{R.raw.logo,			0,		0,		0,    0,				0xffffffff, 0, 0, 0,	0,},
			{R.raw.setting,			380,	700,	1250, 1250,				0xffffffff, 0, 0x00002000, 	0, 0,},

		};

		int[][] TitleLoadingTbl_new = new int[][]{
				{R.raw.logo,			0,		0,		0,   0,					0xffffffff, 0, 0, 0,	0,},
				{R.raw.button_02,		-120,	260,	0,   0,					0xffffffff, 0, 0x00004000, 	0, 0,},
				{R.raw.button_04,		120,	260,	0,   0,					0xffffffff, 0, 0x00004000, 	0, 0,},
				{R.raw.button_16,		0,		120,	0,   0,					0xffffffff, 0, 0x00004000, 	0, 0,},
			};

		/**
		 * Indexed by GV.AppType, so app types 0 to 6 each pick a background image for the download
		 * screen and the wallpaper list.
		 */
		int[]    BGTbl = new int[]{R.raw.logo, R.raw.emoj, R.raw.temp, R.raw.apli, R.raw.logo ,R.raw.kabe ,R.raw.kabe};

		/**
		 * Set by the handler once GV.GCM1StCheck succeeds; DrawLoading waits in SubMode 2 until it
		 * is true.
		 */
		boolean InitGcmEndF = false;
		/**
		 * Cleared before every GCM on/off request; DrawTitle's SubMode 99 only leaves the
		 * greyed-out state once it is true again and the GCM state has changed.
		 */
		boolean RegisterEnd = false;

		int[][] TitleTbl;
		/**
		 * Title buttons come in pairs at the same position: the first row of a pair reports 1, 2
		 * or 3 to DrawTitle and the second reports nothing.
		 */
		int[][] TitleTbl_new = new int[][]{
				{R.raw.logo,			0,		0,		0,   0,					0xffffffff, 0, 0, 0,	0,},
				{R.raw.button_01,		-120,	260,	0,   0,					1, 0, 0x80004400, 	0, 0,},
				{R.raw.button_02,		-120,	260,	0,   0,					0xffffffff, 0, 0x00004800, 	0, 0,},
				{R.raw.button_03,		120,	260,	0,   0,					2, 0, 0x80004400, 	0, 0,},
				{R.raw.button_04,		120,	260,	0,   0,					0xffffffff, 0, 0x00004800, 	0, 0,},
				{R.raw.button_15,		0,		120,	0,   0,					3, 0, 0x80004400, 	0, 0,},
				{R.raw.button_16,		0,		120,	0,   0,					0xffffffff, 0, 0x00004800, 	0, 0,},
			};
		int[][] TitleTbl_old = new int[][]{
			{R.raw.logo,				0,		0,		0,    0,				0xffffffff, 0, 0, 0,	0,},
			{R.raw.setting,				380,	700,	1250, 1250,				1, 0, 0x00002000, 	0, 0,},
		};
		String NowPath = "";

		/**
		 * Static and shared by all instances; the constructor overwrites its image with the
		 * background for the current app type.
		 */
		static int[][] DownLoadSTbl = new int[][]{
			{R.raw.logo,			0,		0,		0, 0,					0xffffffff, 0, 0, 0, 0,},
		};

		private int disp_ex_w, disp_ex_h;
		public static final int FontColor = Color.rgb(0x32,0x27,0x85);
		public static final int FontColorB = Color.rgb(0x00,0x00,0x00);

		/**
		 * Translucent overlay drawn over the title in the folder picker; InitFileList stretches it
		 * to DRAW_W×DRAW_H.
		 */
		int[][] MaskDispTbl2 = new int[][]{
				{-1,		0,0,	320, 480,		1, 0, 0x00000200, 	Color.argb(127, 0,0,0), 0, },
		};
		/**
		 * Outcome of the delete confirmation, read at the start of DrawWallPaperSel: 1 deletes the
		 * marked files, 2 leaves delete mode, 0 means nothing pending.
		 */
		int DelFilesM = 0;
		/**
		 * Rows 0-2 of every WallPaperSelTbl are these same arrays, not copies: background, the
		 * large sample in sprite slot 0, and the bottom strip that acts as the horizontal scroll
		 * area.
		 */
		int[][] WallPaperSelTblTmp = new int[][]{
				{-1,				0,			0,		320,  480,				0, 0, 0, 0,	0,},
				{0,					0,			0,		1,   1,					0xffffffff, 0, 0, 	0, 0,},
				{-1,				0,			520,	320,  480,				0, 0, 0x00000200, Color.argb(255, 0x2f,0x2f,0x2f),	0,},
		};
		/**
		 * Row templates for one wallpaper entry: index 0 is the grey frame behind a thumbnail,
		 * index 1 the thumbnail itself.
		 */
		int[][] WallPaperSelTblTmp2 = new int[][]{

				{-1,				0,			522,	500,   500,						0xffffffff, 0, 0x00000200, 	Color.argb(255, 0x7f,0x7f,0x7f), 0,},
				{-1,				0,			530,	500,   500,						0xffffffff, 0, 0x00002000, 	0, 0,},
		};
		/**
		 * Buttons shown under the wallpaper list outside delete mode; the rows reporting 10, 11
		 * and 12 are set wallpaper, enter delete mode and exit.
		 */
		int[][] WallPaperSelTbl2 = new int[][]{
					{R.raw.button_05,		0,			70,		0,   0,				10, 0, 0x00004000, 	0, 0,},
					{R.raw.button_06,		0,			70,		0,   0,                 0xffffffff, 0, 0x00004800, 	0, 0,},
					{R.raw.button_07,		-120,		320,	0,   0,				11, 0, 0x00004000, 	0, 0,},
					{R.raw.button_08,		-120,		320,	0,   0,                 0xffffffff, 0, 0x00004800, 	0, 0,},
					{R.raw.button_09,		120,		320,	0,   0,				12, 0, 0x00004000, 	0, 0,},
					{R.raw.button_10,		120,		320,	0,   0,                 0xffffffff, 0, 0x00004800, 	0, 0,},

				};

		/**
		 * Delete-mode buttons; 1000000 leaves delete mode and 1000001 asks to delete the marked
		 * wallpapers.
		 */
		int[][] WallPaperSelTblTmp3a = new int[][]{
			{R.raw.button_11,		-120,		320,	0,   0,		1000000, 0, 0x00004000, 	0, 0,},
			{R.raw.button_12,		-120,		320,	0,   0,                    0xffffffff, 0, 0x00004800, 	0, 0,},
			{R.raw.button_13,		120,		320,	0,   0,		1000001, 0, 0x00004000, 	0, 0,},
			{R.raw.button_14,		120,		320,	0,   0,                    0xffffffff, 0, 0x00004800, 	0, 0,},
		};
		/**
		 * Single flat row copied into every delete mark of WallPaperSelTbl3; column 0 toggles
		 * between delete_mark_no and delete_mark_yes.
		 */
		int[] WallPaperSelTblTmp3b = new int[]{
			 							R.raw.delete_mark_no,		0,		488,	1,  1,    0xffffffff, 0, 0, 	0, 0,

		};

		/**
		 * Non-null only while the wallpaper list is in delete mode; several methods use that as
		 * the mode test.
		 */
		int[][] WallPaperSelTbl3 = null;

		/**
		 * Four opaque black bars placed by InitMaskTbl around the logical drawing area and drawn
		 * last each frame, so sprites that stray outside it are hidden in the letterbox margins.
		 */
		int[][] MaskDispTbl = new int[][]{
				{-1,		0,0,	320, 400,		1, 0, 0x00000200, 	Color.argb(255, 0,0,0), 0, },
				{-1,		0,0,	320, 400,		1, 0, 0x00000200, 	Color.argb(255, 0,0,0), 0, },
				{-1,		0,0,	320, 400,		1, 0, 0x00000200, 	Color.argb(255, 0,0,0), 0, },
				{-1,		0,0,	320, 400,		1, 0, 0x00000200, 	Color.argb(255, 0,0,0), 0, },
		};


		int KeyCheck = -1;

		static boolean SelectDirNameF = false;

		/**
		 * Static, so the latest constructed instance's context and resources serve every instance.
		 */
		static Context con;
		public static Resources res;
		/**
		 * str_items holds the raw names behind each folder-picker row and str_itemsDisp the
		 * wrapped text actually shown; FolderAttr gives each row's action code.
		 */
		String[] str_items, str_itemsDisp;
		int[] FolderAttr;
		int[][] FileDialogTbl;

		static String[] BoxStr;
		static int[][] BoxPos;
		static String[] EditBoxStr;
		static int[][] EditBoxPos;
		static String[] TextBoxStr;
		static int[][] TextBoxPos;

		int H_EditBoxSetPos;
		String H_EditBoxSetStr;

		String InstallFileName;
		int DownDispNum, DownDispNumAll;

		boolean Tmp2F = false;

		/**
		 * Index into WallList of the wallpaper shown in the large sample; createWallPaperSample
		 * reads it, so it must be set before LoadWall is called.
		 */
		int NowSelectWall;
		String[] WallList;
		int[][] WallPaperSelTbl;
		/**
		 * Count of queued entries in MakeThumbFileName/MakeThumbFileSpNo, wallpapers without a
		 * cached thumbnail; both arrays are sized for every wallpaper.
		 */
		int MakeThumbFileNum;
		String[] MakeThumbFileName;
		int[] MakeThumbFileSpNo;
		/**
		 * Whether the selected wallpaper decoded; the set-wallpaper button shows an error dialog
		 * instead when it is false.
		 */
		boolean LoadWallOK;
		/**
		 * Scale from logical drawing units to view pixels, the smaller of the two axis ratios so
		 * the whole logical area fits.
		 */
		float aspect;

		/**
		 * Background colour read from the last wallpaper-library file that parsed far enough;
		 * createWallpaper and createWallPaperSample fill with it for that format.
		 */
		int colorCodeWallpaperLibrary;
		private int thumb_w, thumb_h;

		/**
		 * Message codes for TickHandler; the render thread posts them through thand.set because
		 * dialogs and web views have to be created on the handler's thread.
		 */
		public final int H_WEV_VIEW = 0;
		public final int H_DIALOG_Attention = 1;
		public final int H_DIALOG_SettingON = 2;
		public final int H_DIALOG_END = 3;
		public final int H_GCM_CALL = 4;
		public final int H_GCM_ON = 5;
		public final int H_GCM_OFF = 6;
		public final int H_DIALOG_DOWNLOAD = 7;
		public final int H_DIALOG_DOWNLOAD_END = 8;
		public final int H_DIALOG_DOWNLOAD_ERR = 9;
		public final int H_INSTALL_APK = 10;
		public final int H_DIALOG_DOWNLOAD2 = 11;
		public final int H_MAKE_THUMB = 12;
		public final int H_DIALOG_DELFILE = 13;
		public final int H_DIALOG_DOWNLOAD_END2 = 14;
		public final int H_DIALOG_NOFILE= 15;
		public final int H_DIALOG_WallSetting = 16;
		public final int H_DIALOG_Download_ED = 17;
		public final int H_DIALOG_WallSetting_End = 18;
		public final int H_DIALOG_WallDataErr = 19;
		public final int H_DIALOG_DOWNLOAD_ERR2 = 20;
		public final int H_END = 99;

		/**
		 * 1 with the old title layout, 0 otherwise; DrawTitle adds it to FrameCount each frame, so
		 * only the old layout times out into the web view.
		 */
		int FrameCountAdd = 0;
		/**
		 * Per-screen step counter; each Draw* method gives its values its own meaning, and SetMode
		 * resets it.
		 */
		int SubMode = 0;
		int Disp_w = 0, Disp_h = 0;
		Paint paint;
		Canvas Canv;
		Thread thread;

		private SurfaceHolder holder;
		TickHandler thand;

		String PackageNameStr;
		Activity Myact;
		ViewMain GV;
		int GvmOldStat;

	@Override
	protected void onDraw(Canvas m_canvas) {
	}

	/**
	 * Handler created in the constructor, so it runs on the thread that built the view; each case
	 * turns one message code into a call on ViewMain.
	 */
	public class TickHandler extends Handler {
		@Override
		public void handleMessage(Message m) {
			switch(m.what){
			case H_WEV_VIEW:
				GV.WevView(GV.AccTopUrl, "", true);
				break;
			case H_DIALOG_Attention:
				GV.Dialog(Myact, "お知らせ"
						, "このアプリでは、プレゼントのお知らせや、更新案内等、お役立ち情報をメッセージ通知サービスを利用して配信します。\n配信を受け取りますか？"
						, "はい", "あとで", 0, GV.DLOGIconNo);
				break;
			case H_DIALOG_SettingON:
				{
					String NowS = "現在の設定は";
					if(GV.IsGCMOn())	NowS += "ＯＮです";
					else				NowS += "ＯＦＦです";
				GV.Dialog(Myact, "メッセージ通知設定"
						, "このアプリでは、プレゼントのお知らせや、更新案内等、お役立ち情報をメッセージ通知サービスを利用して配信します。\n" + NowS
						, "ＯＮ", "ＯＦＦ", 0, GV.DLOGIconNo);
				}
				break;
			case H_DIALOG_END:
				GV.Dialog(Myact, ""
						, "アプリケーションを終了しますか？"
						, "はい", "いいえ", 99, -1);
				break;
			// InitGcmEndF stays false when the first-run check fails, which keeps DrawLoading
			// waiting.
			case H_GCM_CALL:
				if(GV.GCM1StCheck())
					InitGcmEndF = true;
				break;
			case H_GCM_ON:
				{
					RegisterEnd = false;
					GV.GCMOn(false);
				}
				break;
			case H_GCM_OFF:
				{
					RegisterEnd = false;
					GV.GCMOff();
				}
				break;
			case H_DIALOG_DOWNLOAD:
				GV.ProgressDialog("ダウンロード"
						, "ダウンロード中です。" + DownDispNum + "/" + DownDispNumAll);
				break;
			case H_DIALOG_DOWNLOAD_END:
				GV.ProgressDialog();
				GV.Dialog(Myact, ""
						, "ダウンロードが終わりました。"
						, "ＯＫ", "", 99, -1);
				break;
			case H_DIALOG_DOWNLOAD_ERR:
				GV.ProgressDialog();
				GV.Dialog(Myact, ""
						, "ダウンロードが失敗しました。"
						, "ＯＫ", "", 99, -1);
				break;
			case H_INSTALL_APK:
				GV.InstallAPK(Myact, InstallFileName);
				break;
			case H_DIALOG_DOWNLOAD2:
				GV.ProgressDialogChangeMess("ダウンロード"
						, "ダウンロード中です。" + DownDispNum + "/" + DownDispNumAll);
				break;
			case H_MAKE_THUMB:
				GV.MakeThumbTaskStart(MakeThumbFileName, MakeThumbFileSpNo, MakeThumbFileNum);
				break;
			case H_DIALOG_DELFILE:
				GV.Dialog(Myact, ""
						, "選択したファイルを削除しますか？"
						, "はい", "いいえ", 1, 1);
				break;
			case H_DIALOG_DOWNLOAD_END2:
				GV.ProgressDialog();
				GV.Dialog(Myact, ""
						, "ダウンロードが終わりました。"
						, "ＯＫ", "", 2, -1);
				break;
			case H_DIALOG_NOFILE:
				GV.Dialog(Myact, ""
						, "壁紙がありません。サイトよりダウンロードしてください。"
						, "はい", "", 4, -1);
				break;
			case H_DIALOG_WallSetting:
				GV.ProgressDialog("", "壁紙を設定中です。");
				break;
			case H_DIALOG_Download_ED:
				GV.Dialog(Myact, ""
						, "壁紙を設定しました。"
						, "戻る", "", 3, -1);
				break;
			case H_DIALOG_WallSetting_End:
				GV.ProgressDialog();
				break;
			case H_DIALOG_WallDataErr:
				GV.Dialog(Myact, ""
						, "この壁紙は設定できません。"
						, "戻る", "", 5, -1);
				break;
			case H_DIALOG_DOWNLOAD_ERR2:
				GV.ProgressDialog();
				GV.Dialog(Myact, ""
						, "ファイルの保存に失敗しました。ＳＤカードの容量を確認し再度ダウンロードしてください。"
						, "ＯＫ", "", 99, -1);
				break;
			}
		}
		/**
		 * Removing pending messages with the same code first means a state that re-posts every
		 * frame still yields a single queued message.
		 */
		public void set(int W, long delayMills) {
			switch(W){
			default:
				removeMessages(W);
				sendMessageDelayed(obtainMessage(W), delayMills);
				break;
			}
		}

	}
	/**
	 * Builds the view, locks the activity to its current orientation and starts the render thread
	 * right away; drawing waits until surfaceCreated sets Disp_w.
	 */
	public MainDisp(Context context, Activity act, ViewMain gv) {
		super(context);

		con = context;
		res = con.getResources();

		FrameCount = 0;
		FrameCountAdd = 0;
		SubMode = 0;
		Disp_w = 0;
		Disp_h = 0;

		holder = getHolder();
		// Registered before the thread starts, so the surface callbacks can set the display
		// metrics the render loop depends on.
		holder.addCallback(this);

		thand = new TickHandler();
		GV = gv;
		Myact = act;

		setFocusableInTouchMode(true);


	    Configuration CO = getResources().getConfiguration();
	    if (CO.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	        Myact.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    } else if (CO.orientation == Configuration.ORIENTATION_PORTRAIT) {
	        Myact.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }

		// Package name of the runtime class.
		PackageNameStr = MainDisp.this.getClass().getPackage().getName();

		m_Resume = false;
		thread = new Thread(this);

		WebOn = false;
		SubMode = 0;

		GvmOldStat = 0;

		// GV.AppType must be valid here, because it indexes BGTbl.
		DownLoadSTbl[0][0] = BGTbl[GV.AppType];
		thread.start();

	}
	public static boolean m_Dialog = false;

	public static String[] input_data = new String[7];

	public static boolean m_Resume = false;

	@Override
	public void	surfaceCreated(SurfaceHolder holder){
		float as_w, as_h;
		int fs_w, fs_h;

		Disp_w = getWidth();
		Disp_h = getHeight();
		as_w = (float)Disp_w/GV.DRAW_W;
		as_h = (float)Disp_h/GV.DRAW_H;

		aspect = ((as_h > as_w) ? as_w : as_h);

		fs_w = (int)(Disp_w / aspect);
		fs_h = (int)(Disp_h / aspect);

		holder.setFixedSize(fs_w, fs_h);

		// Pixel size the logical area takes on screen; its difference from the view size, halved,
		// is the margin used by Draw and onTouchEvent.
		disp_ex_w = Disp_w * GV.DRAW_W / fs_w;
		disp_ex_h = Disp_h * GV.DRAW_H / fs_h;

		ViewMain.Disp_w = Disp_w;
		ViewMain.Disp_h = Disp_h;
		ViewMain.aspect_W = as_w;
		ViewMain.aspect_H = as_h;
		ViewMain.aspect_X = (Disp_w - disp_ex_w)>>1;
		ViewMain.aspect_Y = (Disp_h - disp_ex_h)>>1;

	}
	@Override
	public void	surfaceDestroyed(SurfaceHolder holder){
	}
	@Override
	public void	surfaceChanged(SurfaceHolder holder, int format, int width,
			int height){
	}

	/**
	 * Draws one frame if a canvas can be locked; lockCanvas returns null while no surface exists,
	 * and false then tells run() not to reset its frame timer.
	 */
	public boolean run2(){
		boolean Ret = false;
		try{
			Ret = false;
		   Canv = holder.lockCanvas();
		   synchronized(holder){
			   if(Canv != null){
				  Draw();
				  Ret = true;
			   }
		   }
		}finally{
		   if(Canv != null){
			   if(!WebOn)	holder.unlockCanvasAndPost(Canv);	//これ呼ばないとandroidのちらつき消せない
		   }
		}
		return Ret;
	}

	@Override
	public void run(){
		long TimeOld = 0;

		try{
        try{
    	   Thread.sleep(500);
       }catch(InterruptedException e){
       }

		if(Spr == null){
			// Runs only once, since Spr stays non-null afterwards.
			gra.Init();

			Spr = new SpriteSP(res, FPS_NUM, F_Name, GV.DRAW_W, GV.DRAW_H, 0, TouchLookNum);
			Spr.SetColiUper(new int[]{0xffffffff, 0xffffffff, 0xffffffff});
			Spr.MakeTouchScroll(1);
			InitTitleTble();
			Mode = Mode_Init;
		}
		TimeOld = 0;
		GV.InitNowF = false;
		while(LoopFlag){
			   Canv = null;
			   // While GV.IsAppCall is set, no frames are drawn and the loop polls every 100 ms.
			   if(!GV.IsAppCall){
				if(run2()){
					if(Mode >= 0){
					   // Sleeps for what is left of the 27 ms frame; if drawing took 10 ms the
					   // thread sleeps 17 ms. TimeOld starts at 0, so the first frame's value is
					   // hugely negative and nothing sleeps, and values outside 1 to 27 ms are
					   // skipped.
					   int sleepTime = 1000 / FPS_NUM - (int)(System.currentTimeMillis() - TimeOld);
					   if(sleepTime > 0 && sleepTime <= 1000 / FPS_NUM){
						      try{
							     Thread.sleep(sleepTime);
							  }catch(InterruptedException e){
							   	e.printStackTrace();
							     }
						  }
					}
				    TimeOld = System.currentTimeMillis();
				}
			   }else{
					try{
						 Thread.sleep(100);
					}catch(InterruptedException e){
					}
				}
	       }
        }catch(Exception e){
        }
   }

 	/**
 	 * Loading screen: draws the background, builds the mask bars, waits FPS_NUM frames, for app
 	 * types 0 and 4 runs the GCM first-run check through the handler, then picks the first real
 	 * mode from the app type.
 	 */
 	public void DrawLoading(){

		// Disp_w stays 0 until surfaceCreated, and InitMaskTbl needs the view size.
		if(Disp_w == 0)
			return;
		switch(GV.AppType){
		case 1:
		case 2:
		case 3:
		case 5:
		case 6:
			Spr.DispTbl(DownLoadSTbl, -1);
			break;
		default:
			Spr.DispTbl(TitleLoadingTbl, -1);
			break;
		}
			switch(SubMode){
			case 0:
				InitMaskTbl();
				SubMode = 1;
				return;
			case 1:
				FrameCount++;
				// FrameCount counts 36 frames here, about one second at the target rate.
				if(FrameCount == FPS_NUM){
					FrameCount = 0;
					switch(GV.AppType){
					case 0:
					case 4:
						InitGcmEndF = false;
						thand.set(H_GCM_CALL, 0);
						SubMode++;	//一瞬表示し、GCM登録処理を通るようにする
						break;
					default:
						// Other app types skip the check, so the mode switch below happens in this
						// same frame.
						InitGcmEndF = true;
						SubMode++;
						break;
					}
				}
				break;
			case 2:
				break;
			default:
				// SubMode values above 2 draw only the background and stop.
				return;
			}
			// App types 1, 2, 3 and 5 go straight to downloading, 6 to the wallpaper list, all
			// others to the title.
			if(InitGcmEndF){
				switch(GV.AppType){
				case 1:
				case 2:
				case 3:
				case 5:
					SetMode(Mode_DownLoad);
					break;
				case 6:
					SetMode(Mode_WallList);
					break;
				default:
					SetMode(Mode_ShortCut);
					break;
				}
			}
	}


	 /**
	  * Copies a template table row by row so later edits to the result leave the template
	  * untouched; each template row needs at least PARA_MAX columns.
	  */
	 public int[][] MakeDispTbl(int[][] STbl){
		 int[][] Ret = new int[STbl.length][Spr.PARA_MAX];
		 for(int ii = 0;ii < STbl.length;ii++){
			 for(int jj = 0;jj < Spr.PARA_MAX;jj++){
				 Ret[ii][jj] = STbl[ii][jj];
			 }
		 }
		 return Ret;
	 }
		/**
		 * The resource string TitleType selects the layout: "old" picks the _old tables and
		 * enables the title time-out, any other value picks _new.
		 */
		public void InitTitleTble(){
			FrameCountAdd = 0;
			if(res.getString(R.string.TitleType).equals("old") != false){
				TitleLoadingTbl = MakeDispTbl(TitleLoadingTbl_old);
				TitleTbl = MakeDispTbl(TitleTbl_old);
				FrameCountAdd = 1;
			}else{
				TitleLoadingTbl = MakeDispTbl(TitleLoadingTbl_new);
				TitleTbl = MakeDispTbl(TitleTbl_new);
			}
			FrameCount = 0;
		}

		/**
		 * Title screen: draws the buttons and debug labels, then handles the touched button code
		 * and the GCM on/off states in SubMode.
		 */
		public void DrawTitle(){


			int Ret;

			// Ret is the column-5 code of the touched row, or a negative value when nothing was
			// hit.
			Ret = Spr.DispTbl(TitleTbl, 0);

			//ここにデバッグ表示
			if(GV.GCM_DEB){
				paint.setTextSize(32.0f);
				paint.setColor(Color.rgb(0, 255, 127));

				drawText("GCMでばっく鯖", 100, 250);
			}
			if(GV.AccTopUrl.startsWith("http://testsite0.example")){
				paint.setTextSize(32.0f);
				paint.setColor(Color.rgb(255, 127, 0));

				drawText("テスさいと", 100, 200);
			}

			// SubMode 1 requests notifications on and 2 off, each sent only when the state
			// differs; 98 greys the screen while GCMRegister works.
			switch(SubMode){
			case 1:
				if(!GV.IsGCMOn()){
					thand.set(H_GCM_ON, 0);
					SubMode = 98;	//グレーアウト用
				}else{
					SubMode = 0;
				}
				break;
			case 2:
				if(GV.IsGCMOn()){
					thand.set(H_GCM_OFF, 0);
					SubMode = 98;	//グレーアウト用
				}else{
					SubMode = 0;
				}
				break;
			case 3:
				thand.set(H_WEV_VIEW, 0);
				break;
			// Takes a snapshot of the GCM state, then falls through so 99 makes its first check in
			// the same frame.
			case 98:
				GvmOldStat = GV.GetGCMStr();
				SubMode = 99;
			case 99:
				// An UNKNOWN snapshot leaves nothing to wait for; otherwise the screen waits until
				// the state differs from the snapshot and RegisterEnd is set.
				if(GvmOldStat == GCMRegister.State.UNKNOWN){
					FrameCount = 0;
					SubMode = 0;
				}else{
					if(GvmOldStat != GV.GetGCMStr()){
						if(RegisterEnd){
							if(FrameCountAdd == 1)
								SubMode = 3;
							else
								SubMode = 0;
						}
					}
				}
				break;
			case 0:
				FrameCount += FrameCountAdd;
				switch(Ret){
				case 1:
					FrameCount = 0;
					thand.set(H_DIALOG_SettingON, 0);
					SubMode = 10;
					break;
				case 2:
					FrameCount = 0;
					SetMode(Mode_FileList);
					break;
				case 3:
					SubMode = 3;
					break;
				default:
					// With FrameCountAdd 1 this fires after 108 frames, about three seconds; with
					// 0 FrameCount never grows and the title waits for a tap.
					if(FrameCount >= (FPS_NUM*3)){
						FrameCount = 0;
						SubMode = 3;
					}
					break;
				}
				break;
			}
		}

		 /**
		  * Selection sort of a two-column key table: ascending by column 1, carrying column 0 (the
		  * original slot) along.
		  */
		 public static void SortTbl(int[][] Table){
			SortTbl(0, Table.length, Table.length, Table);
		}

		 /**
		  * Sorts rows Low to Check_len-1, looking for the minimum among rows up to Max_len-1; only
		  * columns 0 and 1 are swapped, and ties keep the earlier row because only strictly
		  * smaller keys replace the candidate.
		  */
		 public static void SortTbl(int Low, int Check_len, int Max_len, int[][] Table){
			int Key_wk;
			int Key_wk2;
			int kk;

			for(int ii = Low;ii < Check_len;ii++){
				Key_wk = Table[ii][1];
				Key_wk2 = Table[ii][0];
				kk = ii;
				for(int jj = ii+1;jj < Max_len;jj++){
					if(Table[jj][1] < Key_wk){
						Key_wk = Table[jj][1];
						Key_wk2 = Table[jj][0];
						kk = jj;
					}
				}
				Table[kk][0] = Table[ii][0];
				Table[kk][1] = Table[ii][1];
				Table[ii][1] = Key_wk;
				Table[ii][0] = Key_wk2;
			}
		}

		/**
		 * Returns the name if it passes the filter for Type, otherwise null: 1 keeps audio and
		 * video extensions, 2 keeps .gif, 3 keeps any name, and any other type, including 0,
		 * rejects every file.
		 */
		public static String CheckFileAttr(String S, int Type){
			String Ret = null;

			Ret = S;
			switch(Type){
			case 1:
				if( Ret.endsWith(".3gp") == false &&
					Ret.endsWith(".mp4") == false &&
					Ret.endsWith(".m4a") == false &&
					Ret.endsWith(".mp3") == false &&
					Ret.endsWith(".ogg") == false &&
					Ret.endsWith(".wav") == false &&
					Ret.endsWith(".mid") == false
					){
					Ret = null;
				}
				break;
			case 2:
				if( Ret.endsWith(".gif") == false
					){
					Ret = null;
				}
				break;
			case 3:
				break;

			default:
				Ret = null;
			}
			return Ret;
		}

		/**
		 * Filters F with the same Type rules and either counts the kept entries (S null) or writes
		 * them sorted into S from index Off; returns Off plus the count, or -1 when F is null.
		 */
		public static int GetDispFilenameList(File[] F, String[] S, int[] St, int Off, int Type, int SortType){
			int Ret=0;
			String SW;
			String[] SS = null;
			int[][] KeyStr = null;
			int IsAtt;
			int OffOrg;
			int[] SSt = null;

			if(F == null)
				return -1;

			OffOrg = Off;
			if(S != null){
				SS = new String[S.length];
				KeyStr = new int[S.length][2];
			}
			if(St != null)
				SSt = new int[St.length];

			for(int ii = 0;ii < F.length;ii++){
				IsAtt = 0;
				SW = F[ii].getName();

				// With Type 0 a directory is always kept and its attribute is 1 if it can be
				// listed and 0 if not; Type 3 drops directories, so with CheckFileAttr Type 0
				// lists only folders and Type 3 only files.
				if(F[ii].isDirectory() != false){
					if(Type == 0){
						//Type0の場合
						if(F[ii].listFiles() == null)
							IsAtt = 0;
						else
							IsAtt = 1;
					}else if(Type == 3){
						SW = null;
					}
				}else if(F[ii].isFile() != false){
					SW = CheckFileAttr(SW, Type);
				}
				if(SW != null){
					if(S != null){
						if(St != null)
							SSt[Off] = IsAtt;
						SS[Off] = SW;
						KeyStr[Off][0] = Off;
						// Sort keys: type 1 uses the first two characters, so "ab" gives
						// 'a'*256+'b' = 25186; type 2 uses the negated modification time cast to
						// int; type 0 leaves every key 0 and the listing order unchanged.
						switch(SortType){
						case 1:
							if(SS[Off].length() == 1){
								KeyStr[Off][1] = (SS[Off].charAt(0) * 256);
							}else{
								KeyStr[Off][1] = ((SS[Off].charAt(0) * 256) + SS[Off].charAt(1));
							}
							break;
						case 2:
							KeyStr[Off][1] = -1 * (int)F[ii].lastModified();
							break;
						}
					}
					Off++;
				}
			}
			if(S != null){
				// Keys run from OffOrg to the end of S, so callers size S to Off plus the counted
				// entries, as FileDialogInit does, leaving no empty slot in the sorted range.
				SortTbl(OffOrg, KeyStr.length, KeyStr.length, KeyStr);
				
				for(int ii = OffOrg;ii < S.length;ii++){
					if(SS[KeyStr[ii][0]] == null)
					{
						S[ii] = null;
					}else{
						S[ii] = SS[KeyStr[ii][0]];
						if(St != null)
							St[ii] = SSt[KeyStr[ii][0]];
					}
				}
				Ret = Off;
			}else
				Ret = Off;
			return Ret;
		}

		/**
		 * Returns the part of S before the last C, or "" when C is missing or at index 0;
		 * "/mnt/sdcard" gives "/mnt" and "/mnt" gives "", which DrawFileList turns back into "/".
		 */
		public static String StrBotomSeek(String S, String C){
			String Ret;

			//最終ストリングの位置を探す
			int SP = S.lastIndexOf(C);
			if(SP-1 < 0){
				Ret = "";
			}else{
				Ret = S.substring(0, SP);
			}
			return Ret;
		}
		public boolean RootCheck(String path){
			return path.equals("/");
		}

		/**
		 * Places a scroll bar row: its y is the scroll fraction times the free track height plus
		 * YY; scroll -100 of range -200 with track 400 and bar 40 gives 0.5 × 360 = 180, plus YY.
		 */
		public void SetBarPosY(int TouchUse, int[] T, float HH, int YY){
			// A zero bar height, which FileDialogInit sets when the list cannot scroll, skips the
			// division.
			if(T[4] <= 0)
				return;

			T[2] = (int)(((float)Spr.TouchScrollAddGetY(TouchUse) / Spr.TouchScrollPosLow[TouchUse + 1]) * (HH - T[4]));
			T[2] += YY;
		}

		public void InitFileList(){
			MaskDispTbl2[0][3] = GV.DRAW_W;
			MaskDispTbl2[0][4] = GV.DRAW_H;
		}

		/**
		 * Folder picker: scrolls the list vertically, and once scrolling has settled acts on the
		 * touched row according to its FolderAttr code.
		 */
		public void DrawFileList(){
			
			int ii, Ret = -1;
			int HH;

			Spr.DispTbl(TitleTbl, -1);
			Spr.DispTbl(MaskDispTbl2, -1);

			// Frames since the last scroll step; taps in the first 10 frames after scrolling, or
			// while TouchScrollPosS[1] is non-zero, are discarded so a drag is not read as a
			// selection.
			WaitScroll++;
				
			if(Spr.TouchScrollProcY(0, FileDialogTbl[0]) == true)
			{

				HH = Spr.ImageGetHeight(Spr.GetBitmap(R.raw.folder));
				// Repositions rows 1 to length-5, the entries before the four trailing rows
				// (header image, two text rows, scroll bar).
				for(ii = 1;ii < FileDialogTbl.length - 4;ii++){
					FileDialogTbl[ii][2] = 60 + Spr.TouchScrollAddGetY(0) + ((ii - 1) * HH);
				}
				SetBarPosY(0, FileDialogTbl[FileDialogTbl.length - 1],
								GV.DRAW_H-80, Spr.ImageGetHeight(Spr.GetBitmap(R.raw.direct)));
				Spr.DispTbl(FileDialogTbl, -1);
				WaitScroll = 0;
			}else{
				Ret = Spr.DispTbl(FileDialogTbl, 1);
				if(Spr.TouchScrollPosS[1] !=0 || WaitScroll < 10)
					Ret = -1;
			}
			switch(Ret){
			case -1:
			case -2:
				break;
			default:
				// Codes: 1 enters a listable folder, 10 saves the current path, 20 cancels, 30
				// resets to the default path, 40 goes up one level, 0 (unlistable folder) is
				// ignored, and any other code, including the -1 of the two header rows, returns to
				// the title.
				switch(FolderAttr[Ret]){
				case 1:
					if(RootCheck(NowPath) != false){
						NowPath += str_items[Ret];
					}else{
						NowPath += "/" + str_items[Ret];
					}
					//ディレクトリ設定
					FileDialogInit(NowPath);
					break;
				case 10:
					//ここに設定
					ViewMain.SetSDDefPath(NowPath);
					SetMode(Mode_ShortCut);
					break;
				case 20:
					//キャンセル
					SetMode(Mode_ShortCut);
					break;
				case 30:
					//初期設定に戻す
					ViewMain.SetSDDefPath("");
					NowPath = getPathSD();
					FileDialogInit(NowPath);
					break;
				case 40:
					//一つ上に
					NowPath = StrBotomSeek(NowPath, "/");
					
					if(NowPath.equals("")){
						NowPath = "/";
					}
					FileDialogInit(NowPath);
					break;
				case 0:
					break;
				default:
					SetMode(Mode_ShortCut);
				}
			
				break;	
			}
		}
		
		/**
		 * Rebuilds the picker for path: lists its subfolders, puts the header text and action rows
		 * ahead of them, and lays out the draw table, scroll range and strings for SpriteSP.
		 */
		public void FileDialogInit(String path){
			int Len;
			int X2, Y2;
			int HH;
			int ii;

			str_itemsDisp = null;
			str_items 	= null;
			FolderAttr = null;
			FileDialogTbl = null;
			SelectDirNameF = false;

			File FF = new File(path);
			File[]F = FF.listFiles();
			boolean TopF = RootCheck(path);
			// Entries before the folders: two header rows and three actions, plus "up one level"
			// except at the root.
			int Add = 6;

			if(TopF != false)
				Add = 5;
			// A path that cannot be listed makes the count -1, so Len falls below Add and all the
			// picker arrays stay null.
			Len = GetDispFilenameList(F, null, null, 0, 0, 1) + Add;
			
			if(Len >= Add){

				str_items 	=  new String[Len];
				FolderAttr =  new int[Len];

				str_items[0] = "";	FolderAttr[0] = -1;
				str_items[1] = "";	FolderAttr[1] = -1;
				if(TopF != false){
					str_items[2] = "ここに設定";	FolderAttr[2] = 10;
					str_items[3] = "キャンセル";		FolderAttr[3] = 20;
					str_items[4] = "初期設定に戻す";	FolderAttr[4] = 30;
				}else{
					str_items[2] = "ここに設定";	FolderAttr[2] = 10;
					str_items[3] = "キャンセル";		FolderAttr[3] = 20;
					str_items[4] = "初期設定に戻す";	FolderAttr[4] = 30;
					str_items[5] = "一つ上に";	FolderAttr[5] = 40;
				}
				
				GetDispFilenameList(F, str_items, FolderAttr, Add, 0, 1);
				HH = Spr.ImageGetHeight(Spr.GetBitmap(R.raw.folder));

				X2 = (GV.DRAW_W - 200) / 2;
				Y2 = Spr.ImageGetHeight(Spr.GetBitmap(R.raw.direct));

				// Len item rows plus four extra: the header image, two text rows and the scroll
				// bar.
				FileDialogTbl = new int[Len+3+1][Spr.PARA_MAX];

				// Row 0 is the white panel; its height is the folders times HH plus 28 per fixed
				// entry, so 10 folders with HH 40 and Add 6 give 400 + 168 = 568.
				FileDialogTbl[0][0] = -1;			    FileDialogTbl[0][1] = X2;				FileDialogTbl[0][2] = Y2;			FileDialogTbl[0][3] = 200;				FileDialogTbl[0][4] = ((Len-Add)*HH)+(Add*14*2);
				FileDialogTbl[0][5] = -1;			    FileDialogTbl[0][6] = 0;			    FileDialogTbl[0][7] = 0x00000200; 		FileDialogTbl[0][8] = Color.argb(232, 255,255,255);			FileDialogTbl[0][9] = 0;
				
				for(ii = 1;ii < Len;ii++){
					FileDialogTbl[ii][1] = X2;				FileDialogTbl[ii][2] = Y2+(HH*(ii-2));		FileDialogTbl[ii][3] = 0; FileDialogTbl[ii][4] = 0;
					// Column 5 = ii is the code a touched row reports, and DrawFileList uses it
					// directly as an index into FolderAttr.
					FileDialogTbl[ii][5] = ii;			    FileDialogTbl[ii][6] = 0;			    FileDialogTbl[ii][7] = 0x00080200; 		FileDialogTbl[ii][9] = 160000+ii;
					
					switch(FolderAttr[ii]){
					case 0:
						FileDialogTbl[ii][0] = R.raw.folder2; 	FileDialogTbl[ii][8] = Color.argb(255, 127,127,127);
						break;
					case 1:
						FileDialogTbl[ii][0] = R.raw.folder; 	FileDialogTbl[ii][8] = Color.argb(255, 0,0,0);
						break;
					case 10:
					case 20:
					case 30:
					case 40:
						// Action rows become plain boxes a full 200 wide and HH high instead of
						// folder icons.
						FileDialogTbl[ii][0] = -1;					FileDialogTbl[ii][1] = X2;			FileDialogTbl[ii][3] = 200;   FileDialogTbl[ii][4] = HH;		FileDialogTbl[ii][8] = Color.argb(255, 0,0,0);
						FileDialogTbl[ii][7] |= 0x10;
						break;
					}
				}
				//ダイアログ
				FileDialogTbl[ii][0] = R.raw.direct; 	FileDialogTbl[ii][1] = X2;				FileDialogTbl[ii][2] = 0; FileDialogTbl[ii][3] = 0; FileDialogTbl[ii][4] = 0;
				FileDialogTbl[ii][5] = -1; FileDialogTbl[ii][6] = 0;			FileDialogTbl[ii][7] = 0; FileDialogTbl[ii][9] = 0;
				ii++;
				FileDialogTbl[ii][0] = -1;					FileDialogTbl[ii][1] = X2-33;			FileDialogTbl[ii][2] = 12; FileDialogTbl[ii][3] = 0; FileDialogTbl[ii][4] = 0;
				FileDialogTbl[ii][5] = -1; FileDialogTbl[ii][6] = 0;			FileDialogTbl[ii][7] = 0x00080200; FileDialogTbl[ii][8] = Color.argb(255, 255,255,255);FileDialogTbl[ii][9] = 160000;
				ii++;
				FileDialogTbl[ii][0] = -1;					FileDialogTbl[ii][1] = X2-33;			FileDialogTbl[ii][2] = 12+HH; FileDialogTbl[ii][3] = 0; FileDialogTbl[ii][4] = 0;
				FileDialogTbl[ii][5] = -1; FileDialogTbl[ii][6] = 0;			FileDialogTbl[ii][7] = 0x00080200; FileDialogTbl[ii][8] = Color.argb(255, 255,255,255);FileDialogTbl[ii][9] = 140001;

				//スクロールバー
				Spr.SetTouchScrollPosRangeY(0, -(FileDialogTbl[0][4] - (GV.DRAW_H - 80)), 0, 2);
				ii++;
				FileDialogTbl[ii][0] = -1;			        FileDialogTbl[ii][1] = X2+FileDialogTbl[0][3]-10;	FileDialogTbl[ii][2] = Y2;		    
				// Equal low and max values mean nothing to scroll, so the bar gets zero size and
				// SetBarPosY leaves it alone.
				if(Spr.TouchScrollPosLow[1] == Spr.TouchScrollPosMax[1]){
					FileDialogTbl[ii][3] = 0;	    FileDialogTbl[ii][4] = 0;
				}else{
					FileDialogTbl[ii][3] = 10;	    FileDialogTbl[ii][4] = FileDialogTbl[0][4] / HH;
				}
				FileDialogTbl[ii][6] = 0;			
				FileDialogTbl[ii][5] = -1;			 
				FileDialogTbl[ii][7] = 0x00002200; 
				FileDialogTbl[ii][8] = Color.argb(127, 127,127,127);			
				FileDialogTbl[ii][9] = 0;
				
				str_itemsDisp = new String[str_items.length];
				for(ii = 2;ii < str_items.length;ii++){
					str_itemsDisp[ii] = StringLenCheck(str_items[ii],16,16*2);
				}
				str_itemsDisp[0]         = StringLenCheck(path, 22, 46);
				str_itemsDisp[1]         = "に\"" + GV.ContentsName  + "\"を\n作成します。";
				
				Spr.SetSPStringTbl(str_itemsDisp, 40, 8);

			}
		}

		/**
		 * Wraps S_Str after SplitLen characters and trims to MaxLen; each later line holds
		 * everything from its offset to the end, so "abcdefghij" with SplitLen 4 and MaxLen 12
		 * builds "abcd\nefghij\nij\n" (15 chars) and returns "abcd\nefgh...". Strings up to
		 * SplitLen long are returned unchanged.
		 */
		public String StringLenCheck(String S_Str, int SplitLen, int MaxLen){
			String Ret = S_Str;
			String S;
			
			if(Ret.length() > SplitLen){
				S = S_Str.substring(0, SplitLen);
				Ret = S + "\n";
				for(int SP = SplitLen;SP < S_Str.length();SP += SplitLen){
					S = S_Str.substring(SP);
					Ret += S + "\n";
				}
				
				if(Ret.length() > MaxLen){
					S = Ret.substring(0, MaxLen-3);
					Ret = S + "...";
				}
				return Ret;
			}
			return Ret;
		}
		int WaitScroll;

		/*
		 * ダウンロード処理
		 */

		public int DownLoadOpe(){
			BufferedInputStream GV_BI;
			int Ret = 99;
			String[] Paras, FileName = null;
			ByteArrayOutputStream GV_BO;
			int FileNameP = 0;
			InstallFileName = null;
			for(int i = 0;i < GV.MimePara.length;i++){
				DownDispNum = i+1;
				FileName = null;
				thand.set(H_DIALOG_DOWNLOAD2, 0);
				Paras = GV.MimePara[i].replace('?', '&').split("&");

				for(int ii = 0;ii < Paras.length;ii++){
					if(Paras[ii].indexOf("filename=") == 0){
						FileName = Paras[ii].split("=");
						FileNameP = 1;
					}
				}
				if(FileName == null){
					FileName = Paras[0].split("/");
					FileNameP = FileName.length-1;
				}
				// App type 3 streams the response straight to the APK folder in 2 KB chunks
				// instead of buffering it in memory; Ret is set to 98 first so a null stream or an
				// IOException leaves the failure code.
				if(GV.AppType == 3){
					Ret = 98;
					GV_BI = GV.HttpProc2(GV.MimePara[i]);
					if(GV_BI != null){
					      try{
					    	  MakeFilePath(getPathAPK());
					    	  File file = new File(getPathAPK() + FileName[FileNameP]);
					    	  file.getParentFile().mkdirs();

					    	  FileOutputStream fos = new FileOutputStream(file, false);


					          byte[] buffer = new byte[2048];
					          int LL;
					          while(true){
						          LL = GV_BI.read(buffer);
						          if(LL == -1)
						        	  break;
						          fos.write(buffer, 0, LL);
					          }
					          GV_BI.close();
					          new mediaScanner(Myact, file);
					          fos.flush();
					          fos.close();

					          InstallFileName = getPathAPK() + FileName[FileNameP];
					    	  Ret = 2;

							} catch (IOException e) {
							      Log.d("KIT", "IOException : " + e.getMessage());
							}

					}
				}else{
					GV_BO = GV.HttpProc(GV.MimePara[i]);
					if(GV_BO != null){
						byte[] BB = GV_BO.toByteArray();

						// 1 saves into the download folder, 2 saves to it and to the plain
						// download directory, 3 saves an APK and records its path for
						// H_INSTALL_APK, 5 saves an encrypted wallpaper; other app types leave Ret
						// as it was.
						switch(GV.AppType){
						case 1:
							if(SaveSD(BB, getPathDeco(), FileName[FileNameP], 0)){
								Ret = 2;
							}else{
								Ret = 98;
							}
							break;
						case 2:
							Ret = 98;
							if(SaveSD(BB, getPathDeco(), FileName[FileNameP], 0)){
								if(SaveSD(BB, getPathTemp(), FileName[FileNameP], 0)){
									Ret = 2;
								}
							}
							break;
						case 3:
							if(SaveSD(BB, getPathAPK(), FileName[FileNameP], 0)){
								InstallFileName = getPathAPK() + FileName[FileNameP];
								Ret = 2;
							}else{
								Ret = 98;
							}
							break;
						case 5:
							if(SaveSD(BB, getPathWall() + "/", FileName[FileNameP], 1)){
								Ret = 2;
							}else{
								Ret = 98;
							}
							break;
						}
					}
				}
			}
			return Ret;
		}

		/**
		 * Download screen: 0 shows the progress dialog, 1 waits until the handler has created it
		 * and then runs every download inside this one frame, 2 reports success per app type, 98
		 * and 99 report failure, 10 idles under the dialog and 20 opens the wallpaper list.
		 */
		public void DrawDownLoadS(){

			Spr.DispTbl(DownLoadSTbl, 0);
			// Reset every frame; the count shown by the handler comes from DownLoadOpe, which
			// updates DownDispNum as it goes.
			DownDispNumAll = GV.MimePara.length;
			DownDispNum = 0;

			switch(SubMode){
			case 0:
				thand.set(H_DIALOG_DOWNLOAD, 0);
				SubMode = 1;
				break;
			case 1:
				if(GV.m_progDialog != null){
					SubMode = DownLoadOpe();
				}
				break;
			case 2:
				switch(GV.AppType){
				case 1:
				case 2:
					thand.set(H_DIALOG_DOWNLOAD_END, 0);
					SubMode = 10;
					break;
				case 3:
			    	 thand.set(H_INSTALL_APK, 0);
			    	 SubMode = 10;
					break;
				case 5:
			    	 thand.set(H_DIALOG_DOWNLOAD_END2, 0);
			    	 SubMode = 10;
					break;
				}
				break;
			case 20:
				SetMode(Mode_WallList);
				break;
			case 98:
		    	 //DL失敗
		    	 thand.set(H_DIALOG_DOWNLOAD_ERR2, 0);
		    	 SubMode = 10;
				break;
			case 99:
		    	 //DL失敗
		    	 thand.set(H_DIALOG_DOWNLOAD_ERR, 0);
		    	 SubMode = 10;
				break;
			}
		}

		/**
		 * Collects wallpaper files from both wallpaper folders, newest first, into WallList, sets
		 * up the large sample and thumbnail slots and queues missing thumbnails; returns the
		 * wallpaper count, or 0 when there are none.
		 */
		public int SetWallFileInfo(){
			int Ret = 0;

			int Len1 = 0, Len2 = 0;
			String[] WallList1 = null;
			String[] WallList2 = null;
			
			File FF = new File(getPathWall());
			File[]F = FF.listFiles();
			Len1 =  Len2 = GetDispFilenameList(F, null, null, 0, 3, 0);

			if(Len1 > 0){
				WallList1 = new String[Len1];
				GetDispFilenameList(F, WallList1, null, 0, 3, 2);
				Ret += Len1;
			}

			FF = new File(getPathWall2());
			F = FF.listFiles();
			Len2 = GetDispFilenameList(F, null, null, 0, 3, 0);
			if(Len2 > 0){
				if(Len1 > 0){
					int kk = 0;
					String[] tmpWallList = new String[Len2];
					GetDispFilenameList(F, tmpWallList, null, 0, 3, 2);
					for(int i=0; i<Len2; i++) {
						// A file in the second folder is dropped when its name up to the first '.'
						// matches one in the first folder, so "a.jpg" in both keeps only the first
						// folder's copy.
						String wallListSearch = tmpWallList[i].substring(0, tmpWallList[i].indexOf("."));
						boolean hitFlg=WallListCheck(WallList1,wallListSearch);
						if (hitFlg) {
							tmpWallList[i] = null;
							kk++;
						}
					}
					Len2 -= kk;
					if(Len2 > 0){
						WallList2 = new String[Len2];
						kk = 0;	
						for(int ii = 0;ii < tmpWallList.length;ii++){
							if(tmpWallList[ii] != null){
								WallList2[kk] = tmpWallList[ii];
								kk++;
							}
						}
					}
				}else{
					WallList2 = new String[Len2];
					GetDispFilenameList(F, WallList2, null, 0, 3, 2);
				}
				Ret += Len2;
			}

			if(Ret == 0 || Ret == -1)
				return 0;
			WallList = null;
			WallList = new String[Ret];

			int kk = 0;	
			if(Len1 > 0){
				for(int i=0; i<Len1 ; i++) {
					WallList[kk] = WallList1[i];
					kk++;
				}
			}
			if(Len2 > 0){
				for(int i=0; i<Len2 ; i++) {
					WallList[kk] = WallList2[i];
					kk++;
				}
			}

			MakeThumbFileName = null;
			MakeThumbFileSpNo = null;

			MakeThumbFileName = new String[Ret];	//ここで必要数最大分作っとく
			MakeThumbFileSpNo = new int[Ret];
			MakeThumbFileNum = 0;

			// Must be set before createFitThumb runs, since it sizes its output bitmap from these
			// fields before reading them again.
			thumb_w = Spr.ImageGetWidth(R.raw.gallery_thumb);
			thumb_h = Spr.ImageGetHeight(R.raw.gallery_thumb);

			//サムネイル作成
			Spr.MakeAddBitMap(WallList.length+1+1);
			// Set before LoadWall, because the sample's background colour depends on
			// WallList[NowSelectWall].
			NowSelectWall = 0;
			LoadWallOK = LoadWall(WallList[0],0);
			String FN;

			for(int ii = 0;ii < WallList.length;ii++){
				FN = getPathThumb() + "/" + WallList[ii];
				// A cached thumbnail is looked up under the first folder's .thumb directory, then
				// the second's.
				if(SpData.OpenFile(FN) == false){
					FN = getPathThumb2() + "/" + WallList[ii];
				}
				if(SpData.OpenFile(FN)){
					// Only the first five cached thumbnails are decoded now; later slots are freed
					// and loaded as they scroll into view.
					if(ii < 5){
						//最初の５つはサムネイル表示
					    Bitmap T_file = createFitThumb(SpData.ReadFile(FN));
						Spr.MakeAddBitMapSet(T_file, ii+1);
					}else{
						Spr.FreeImageAdd(ii+1);
					}
				}else{
					//壁紙ファイルからサムネイルファイル作成
					MakeThumbFileSpNo[MakeThumbFileNum] = ii+1;
					MakeThumbFileName[MakeThumbFileNum] = new String(WallList[ii]);
					MakeThumbFileNum++;
				}
			}

			return Ret;
		}

		private boolean WallListCheck(String[] wallList1, String target) {
			String checkItem;
			boolean hitFlg=false;
			for(int i=0; i<wallList1.length; i++) {
				checkItem=wallList1[i].substring(0, wallList1[i].indexOf("."));
				if (target.equals(checkItem)) {
					hitFlg = true;
					break;
				}
			}
			return hitFlg;
		}

		/**
		 * Two-pass decode: reads only the bounds, picks inSampleSize = longest side / 1024 + 1
		 * when that side exceeds 1024 (3000×2000 gives 3 and about 1000×667), then scales the
		 * result to fit the gallery_thumb size, centred on a transparent bitmap.
		 */
		private Bitmap createFitThumb(byte[] data) {
			final BitmapFactory.Options option = new BitmapFactory.Options();
			option.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, option);

			final int w = option.outWidth;
			final int h = option.outHeight;
			final int WidthMax = 1024;

			int Max = w;
			if (h > Max) {
				Max = h;
			}

			if (WidthMax < Max) {
				final int scale = Max / WidthMax + 1;
				option.inSampleSize = scale;
			}
			option.inJustDecodeBounds = false;

			Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, option);

			Bitmap offset2 = Bitmap.createBitmap(thumb_w, thumb_h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(offset2);
			Paint paint = new Paint (Paint.ANTI_ALIAS_FLAG);

			thumb_w = Spr.ImageGetWidth(R.raw.gallery_thumb);
			thumb_h = Spr.ImageGetHeight(R.raw.gallery_thumb);

			float scaleW = (float) thumb_w / bmp.getWidth();
			float scaleH = (float) thumb_h / bmp.getHeight();
			float scale = (scaleW <= scaleH) ? scaleW : scaleH;
			float width = bmp.getWidth() * scale;
			float height = bmp.getHeight() * scale;
			RectF dstRect = new RectF();
			dstRect.left = (thumb_w - width) / 2.0f;
			dstRect.top = (thumb_h - height) / 2.0f;
			dstRect.right = dstRect.left + width;
			dstRect.bottom = dstRect.top + height;
			canvas.drawBitmap(bmp, null, dstRect, paint);
			return offset2;
		}

		/**
		 * Loads the cached thumbnail for WallList[Off] into slot Off+1, from whichever folder has
		 * it; returns whether the slot now holds a bitmap, including one loaded earlier.
		 */
		public boolean SetWallFile(int Off){
			boolean Ret = false;
			String FN ;
			FN = getPathThumb() + "/" + WallList[Off];

			if(SpData.OpenFile(FN) == false){
				FN = getPathThumb2() + "/" + WallList[Off];
			}

			byte[] T_file = SpData.ReadFile(FN);
			if(T_file != null){
		        Spr.MakeAddBitMapSet(createFitThumb(T_file), Off+1);
			}
			if(Spr.GetMakeAddBitMap(Off+1) != null)
				Ret = true;
			return Ret;
		}
		public void SetWallFiles(int Start, int End){
			for(int ii = Start;ii < WallList.length && ii < End;ii++){
				SetWallFile(ii);
			}
		}

		/**
		 * Frame rows sit at Off*2+3; the selected one turns light and the previous one, when Old
		 * is not negative, turns back to grey.
		 */
		public void ChengeWallPaperSelColor(int Off, int Old){
			WallPaperSelTbl[Off*2+3][8] = Color.argb(255, 0xef,0xef,0xef);
			if(Old >= 0)
				WallPaperSelTbl[Old*2+3][8] = Color.argb(255, 0x7f,0x7f,0x7f);
		}


		/**
		 * Builds the wallpaper list table: three shared rows, then per wallpaper a frame row at
		 * 3+2k and a thumbnail row at 4+2k, and sets the horizontal scroll range and start offset.
		 */
		public void InitWallPaperSelTbl(int Len){
			int ii, jj, kk;
			int WW = -1, HH = -1;

			if(Len == 0)
				return;

			NowSelectWall = 0;
			// Thumbnails missing from the cache are built through the handler.
			if(MakeThumbFileNum != 0)
				thand.set(H_MAKE_THUMB, 0);
			//背景全消し

			WallPaperSelTblTmp[2][3] = WallPaperSelTblTmp[1][3] = WallPaperSelTblTmp[0][3] = GV.DRAW_W;
			WallPaperSelTblTmp[0][4] = WallPaperSelTblTmp[1][4] = GV.DRAW_H;

			WallPaperSelTbl = new int[Len*2+3][Spr.PARA_MAX];
			for(ii = 0;ii < 3;ii++){
				WallPaperSelTbl[ii] = WallPaperSelTblTmp[ii];
			}
			WallPaperSelTbl[0][0] = BGTbl[GV.AppType];
			jj = 1;
			// Each pass fills the thumbnail row (ii+1) first and then the frame row (ii), then
			// moves ii on by two; jj is the 1-based wallpaper number and sprite slot.
			for(;ii < WallPaperSelTbl.length;){
				ii++;
				//中バー
				for(kk = 0;kk < WallPaperSelTbl[ii].length;kk++){
					WallPaperSelTbl[ii][kk] = WallPaperSelTblTmp2[1][kk];
				}
				// Without a loaded thumbnail, the first five slots get a copy of the placeholder
				// image while later rows point at the placeholder resource itself, so loading or
				// freeing a real thumbnail only changes column 0.
				if(Spr.GetMakeAddBitMap(jj) == null){
					if(jj < 6){
						Spr.MakeAddBitMapSet(R.raw.gallery_thumb, jj);
						WallPaperSelTbl[ii][0] = jj;
					}else{
						WallPaperSelTbl[ii][0] = R.raw.gallery_thumb;
					}
				}else{
					WallPaperSelTbl[ii][0] = jj;
				}
				WallPaperSelTbl[ii][5] = jj-1;
				//center登録
				if(WW < 0){
					// WW is the horizontal step between entries: half the placeholder width plus
					// 20, so a 160×120 placeholder gives WW 100 and HH 80, the thumbnail of entry
					// 1 at x 92 and its frame at x 84, 96×76.
					WW = Spr.ImageGetWidth(R.raw.gallery_thumb) / 2 + 20;
					HH = Spr.ImageGetHeight(R.raw.gallery_thumb) / 2 + 20;
				}
				WallPaperSelTbl[ii][1] = (WW * (jj+0)) - 8;

				ii--;

				//下バー
				for(kk = 0;kk < WallPaperSelTbl[ii].length;kk++){
					WallPaperSelTbl[ii][kk] = WallPaperSelTblTmp2[0][kk];
				}
				WallPaperSelTbl[ii][1] = (WW * (jj+0)) - 16;
				WallPaperSelTbl[ii][3] = WW - 4;
				WallPaperSelTbl[ii][4] = HH - 4;

				ii++;
				ii++;
				jj++;
			}
			// The bottom strip takes the frame height, matching the area that TouchScrollProcX
			// reads drags from.
			WallPaperSelTbl[2][4] = HH;
			// With WW 100, 10 wallpapers and DRAW_W 320, the scroll runs from -(1000-220)+24 =
			// -756 to 84 and starts at 92.
			Spr.SetTouchScrollPosRangeX(0, -((WW*Len) - (GV.DRAW_W - WW)) + 16 + 8, WW-16, 2);
			Spr.TouchScrollAddSetX(0, (WW-8));
			ChengeWallPaperSelColor(NowSelectWall, -1);
			
			//壁紙サンプルを中央に配置
			WallPaperSelTbl[1][1] = (GV.DRAW_W - Spr.ImageGetWidth(0)) / 2;
			WallPaperSelTbl[1][2] = (WALLPAPER_SAMPLE_AREA - Spr.ImageGetHeight(0)) / 2;
		}
		public boolean InitWallPaperSelTbl(){
			int Len;
			boolean Ret = false;
			Len = SetWallFileInfo();
			if(Len == 0){
				return Ret;
			}
			InitWallPaperSelTbl(Len);
			Ret = true;
			return Ret;
		}

		/**
		 * Builds the delete-mode table: the four delete-mode buttons followed by one unmarked
		 * delete mark per wallpaper, each lined up under its thumbnail at the current scroll
		 * offset and reporting its wallpaper index.
		 */
		public void MakeWallPaperSelTbl3(){

			WallPaperSelTbl3 = new int[WallList.length+4][Spr.PARA_MAX];

			//バー入れ替え
			int WW = Spr.ImageGetWidthM(WallPaperSelTbl[3]) + 4;

			for(int ii = 0;ii < 4;ii++){
				WallPaperSelTbl3[ii] = WallPaperSelTblTmp3a[ii];
			}

			for(int ii = 4;ii < WallPaperSelTbl3.length;ii++){
				for(int jj = 0;jj < WallPaperSelTbl[ii].length;jj++){
					WallPaperSelTbl3[ii][jj] = WallPaperSelTblTmp3b[jj];
					WallPaperSelTbl3[ii][5] = ii-4;
					WallPaperSelTbl3[ii][1] = ((ii-4) * WW) + 0 + Spr.TouchScrollAddGetX(0) + (WW/2+4);
				}
			}

		}

		/**
		 * Lays out and draws the wallpaper strip; returns the index of a tapped thumbnail, or -1
		 * while scrolling, right after scrolling or in delete mode.
		 */
		public int DrawWallPaperSelTbl(){

			int Ret = -1;
			int kk;
			int WW = Spr.ImageGetWidthM(WallPaperSelTbl[3]) + 4;

			WaitScroll++;
			// While the strip is being dragged, every frame and delete mark follows the scroll,
			// and thumbnails outside the x range -(WW/2+WW) to DRAW_W+WW give up their bitmap
			// (with WW 100 and DRAW_W 320 the range is -150 to 420).
			if(Spr.TouchScrollProcX(0, WallPaperSelTbl[2]) == true)
			{
				for(int ii = 3;ii < WallPaperSelTbl.length;){
					WallPaperSelTbl[ii][1] = (((ii-3)/2) * WW) + 0 + Spr.TouchScrollAddGetX(0);
					kk = (ii - 3)/2;

					if(WallPaperSelTbl3 != null){
						WallPaperSelTbl3[kk+4][1] = (kk * WW) + 0 + Spr.TouchScrollAddGetX(0) + (WW/2+4);
					}
					ii++;
					WallPaperSelTbl[ii][1] = WallPaperSelTbl[ii-1][1] + 8;
					if(WallPaperSelTbl[ii][1] < -(WW/2+WW) || 										//画面はみ出し
							WallPaperSelTbl[ii][1] > GV.DRAW_W+WW){
						if(WallPaperSelTbl[ii][0] != R.raw.gallery_thumb){
							Spr.FreeImageAdd(WallPaperSelTbl[ii][0]);
							WallPaperSelTbl[ii][0] = R.raw.gallery_thumb;
						}
					}else{
						if(WallPaperSelTbl[ii][0] == R.raw.gallery_thumb && SetWallFile(kk)){
							WallPaperSelTbl[ii][0] = kk + 1;
						}
					}

					ii++;
				}
				Spr.DispTbl(WallPaperSelTbl, -1);
				WaitScroll = 0;
				return Ret;
			}
			// When not scrolling, visible placeholders get their thumbnails loaded, and rows whose
			// slot lost its bitmap fall back to the placeholder.
			for(int ii = 4;ii < WallPaperSelTbl.length;){
				if(	WallPaperSelTbl[ii][1] >= -(WW/2+WW) &&
					WallPaperSelTbl[ii][1] <= GV.DRAW_W+WW){
					if(WallPaperSelTbl[ii][0] == R.raw.gallery_thumb){
						kk = (ii - 3)/2;
						if(SetWallFile(kk)){
							WallPaperSelTbl[ii][0] = kk+1;
						}
					}else{
						if(Spr.GetMakeAddBitMap(WallPaperSelTbl[ii][0]) == null){
							WallPaperSelTbl[ii][0] = R.raw.gallery_thumb;
						}
					}
				}
				ii++;
				ii++;
			}

			Ret = Spr.DispTbl(WallPaperSelTbl, 0);
			if(Spr.TouchScrollPosS[0] !=0 || WaitScroll < 10 || SubMode == 1)
				Ret = -1;

			return Ret;
		}
		/**
		 * Counts delete marks switched to delete_mark_yes.
		 */
		public int GetDelFilesSelectNum(){
			int Ret = 0;
			for(int ii = 4;ii < WallPaperSelTbl3.length;ii++){
				if(WallPaperSelTbl3[ii][0] == R.raw.delete_mark_yes){
					Ret++;
				}
			}
			return Ret;
		}

		/**
		 * Deletes the thumbnail and wallpaper of every marked entry; the folder pair is chosen by
		 * where the thumbnail exists, so an entry with no thumbnail in the first folder is looked
		 * up in the second.
		 */
		public void DelSelectFiles(){
			String FN, FN2;
			for(int ii = 4;ii < WallPaperSelTbl3.length;ii++){
				if(WallPaperSelTbl3[ii][0] == R.raw.delete_mark_yes){
					FN = getPathThumb() + "/" + WallList[ii-4];
					FN2 = getPathWall() + "/" + WallList[ii-4];
					if(SpData.OpenFile(FN) == false){
						FN = getPathThumb2() + "/" + WallList[ii-4];
						FN2 = getPathWall2() + "/" + WallList[ii-4];
					}
					SpData.DelFile(FN);
					SpData.DelFile(FN2);
				}
			}
		}

		/**
		 * Renders the selected wallpaper at the device's wallpaper size and installs it through
		 * WallpaperManager; an IOException from setBitmap is dropped silently.
		 */
		public void SetWallPaper(){

			WallpaperManager wallpaperManager = WallpaperManager.getInstance(con);

			try {
				Bitmap bitmap = createWallpaper();
				wallpaperManager.setBitmap(bitmap);
				bitmap.recycle();
			} catch (IOException e) {
			}
		}

		/**
		 * Decodes the selected file, trying the encrypted format first and the library format
		 * otherwise, and letterboxes it centred on a background colour at the wallpaper size; an
		 * 800×600 image on 1080×1920 scales by 1.35 to 1080×810 with top edge 555.
		 */
		private Bitmap createWallpaper() {
			int dmw = 0, dmh = 0;
			WallpaperManager wallpaperManager = WallpaperManager.getInstance(con);

			dmw = wallpaperManager.getDesiredMinimumWidth(); 
			dmh = wallpaperManager.getDesiredMinimumHeight();

			String FN;
			int colorCode=Color.WHITE;
			byte[] T_file=null;
			if (isLoadWallSDWallBenriTool(WallList[NowSelectWall])) {
				//便利ツールからの壁紙の場合
				FN = getPathWall() + "/" + WallList[NowSelectWall];
				if(SpData.OpenFile(FN) == false){
					FN = getPathWall2() + "/" + WallList[NowSelectWall];
				}
				T_file = LoadWallSD(FN);
			} else {
				//SDカード上の壁紙パックから作られている場合

				//壁紙ファイルがあるか
				FN = getPathWall() + "/" + WallList[NowSelectWall];
				if(SpData.OpenFile(FN) == false){
					FN = getPathWall2() + "/" + WallList[NowSelectWall];
				}
				T_file = LoadWallSDWallPaperLibrary(FN);
				colorCode = colorCodeWallpaperLibrary;
			}

			Bitmap bmp = BitmapFactory.decodeByteArray(T_file, 0,T_file.length);

			// WallpaperManager may report 0 for the desired size, in which case the display size
			// is used.
			if (dmw == 0 || dmh == 0) {
				Display display = ((WindowManager) con.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				dmw = display.getWidth();
				dmh = display.getHeight();
			}

			Bitmap offset2 = Bitmap.createBitmap(dmw, dmh, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(offset2);
			Paint paint = new Paint (Paint.ANTI_ALIAS_FLAG);
			paint.setFilterBitmap(true);
			canvas.drawColor(colorCode);

			float scaleW = (float) dmw / bmp.getWidth();
			float scaleH = (float) dmh / bmp.getHeight();
			float scale = (scaleW <= scaleH) ? scaleW : scaleH;
			float width = bmp.getWidth() * scale;
			float height = bmp.getHeight() * scale;
			RectF dstRect = new RectF();
			dstRect.left = (dmw - width) / 2.0f;
			dstRect.top = (dmh - height) / 2.0f;
			dstRect.right = dstRect.left + width;
			dstRect.bottom = dstRect.top + height;
			canvas.drawBitmap(bmp, null, dstRect, paint);
			bmp.recycle();
			return offset2;
		}

		/**
		 * Reports whether the file decrypts as the encrypted wallpaper format, by reading and
		 * decrypting it in full.
		 */
		private boolean isLoadWallSDWallBenriTool(String string) {
			String FN;
			FN = getPathWall() + "/" + string;
			if(SpData.OpenFile(FN) == false){
				FN = getPathWall2() + "/" + string;
			}
			byte[] T_file=LoadWallSD(FN);
			return T_file!=null;
		}

		/**
		 * Wallpaper screen: applies any pending delete result, draws the strip and the current
		 * button row, then acts on buttons (SubMode 0 normal, 1 delete mode, 2 awaiting
		 * confirmation).
		 */
		public void DrawWallPaperSel(){
			int Ret, Ret2;

			switch(DelFilesM){
			case 1:
				DelSelectFiles();
				// With everything deleted, the no-file dialog appears and the screen is left as it
				// was.
				if(InitWallPaperSelTbl() == false)
				{
					thand.set(H_DIALOG_NOFILE, 0);
				}else{
					SubMode = 0;
					WallPaperSelTbl3 = null;
				}
				DelFilesM = 0;
				break;
			case 2:
				SubMode = 0;
				WallPaperSelTbl3 = null;
				DelFilesM = 0;
				break;
			}

			int OldSubMode = SubMode;

			Ret = DrawWallPaperSelTbl();

			if(WallPaperSelTbl3 != null){
				Ret2 = Spr.DispTbl(WallPaperSelTbl3, 1);
			}else{
				Ret2 = Spr.DispTbl(WallPaperSelTbl2, 2);
			}

			switch(SubMode){
			case 0:
				switch(Ret2){
				case 10:
					// The three handler messages are queued in order, so the progress dialog
					// closes and the completion dialog opens after SetWallPaper has run on this
					// thread.
					if(LoadWallOK){
						thand.set(H_DIALOG_WallSetting, 0);
						SetWallPaper();
						thand.set(H_DIALOG_WallSetting_End, 0);
						thand.set(H_DIALOG_Download_ED, 0);
						SubMode = 3;
					}else{
						thand.set(H_DIALOG_WallDataErr, 0);
					}
					break;
				case 11:
					MakeWallPaperSelTbl3();
					SubMode = 1;
					break;
				case 12:
					thand.set(H_DIALOG_END, 0);
					break;
				default:
					if(Ret >= 0){
						// NowSelectWall is updated before LoadWall, which reads it to choose the
						// sample's background, and the sample is then centred again because its
						// size may change.
						if(NowSelectWall != Ret){
							ChengeWallPaperSelColor(Ret, NowSelectWall);
							NowSelectWall = Ret;
							LoadWallOK = LoadWall(WallList[Ret],0);
							WallPaperSelTbl[1][1] = (GV.DRAW_W - Spr.ImageGetWidth(0)) / 2;
							WallPaperSelTbl[1][2] = (WALLPAPER_SAMPLE_AREA - Spr.ImageGetHeight(0)) / 2;
						}
					}
					break;
				}
				break;
			case 1:
				switch(Ret2){
				case 1000000:
					SubMode = 0;
					WallPaperSelTbl3 = null;
					break;
				case 1000001:
					if(GetDelFilesSelectNum() != 0){
						DelFilesM = 0;
						SubMode = 2;
						thand.set(H_DIALOG_DELFILE, 0);
					}
					break;
				default:
					if(Ret2 >= 0){
						int kk = Ret2;
						// Tapping a delete mark toggles it between marked and unmarked.
						if(WallPaperSelTbl3[kk + 4][0] == R.raw.delete_mark_no){
							WallPaperSelTbl3[kk + 4][0] = R.raw.delete_mark_yes;
						}else{
							WallPaperSelTbl3[kk + 4][0] = R.raw.delete_mark_no;
						}
					}
					break;
				}
				break;

			}

			// Resetting the touch tables when the state changes keeps a press from carrying over
			// into the new button set.
			if(SubMode != OldSubMode){
				for(int kk = 0;kk < TouchLookNum;kk++)
					Spr.InitTouchTbl(kk);
			}

		}

		 /**
		  * Sizes the four mask bars from the view's pixel size, which exceeds the logical area:
		  * bars 0 and 1 sit above y 0 and below DRAW_H, bars 2 and 3 left of x 0 and right of
		  * DRAW_W.
		  */
		 public void InitMaskTbl(){

				MaskDispTbl[0][3] = MaskDispTbl[1][3] =  getWidth();
				MaskDispTbl[0][4] = MaskDispTbl[1][4] =  getHeight()-(GV.DRAW_H>>1);

				MaskDispTbl[0][1] = MaskDispTbl[1][1] = 0;
				MaskDispTbl[0][2] = -MaskDispTbl[0][4];

				MaskDispTbl[1][2] = GV.DRAW_H;

				MaskDispTbl[2][3] = MaskDispTbl[3][3] =  getWidth()-(GV.DRAW_W>>1);
				MaskDispTbl[2][4] = MaskDispTbl[3][4] =  getHeight();

				MaskDispTbl[2][1] = -MaskDispTbl[2][3];
				MaskDispTbl[3][1] = GV.DRAW_W;
				MaskDispTbl[2][2] = MaskDispTbl[3][2] =  0;

		}

		/**
		 * Draws one frame: sprite engine first, then translates the canvas by the letterbox margin
		 * in logical units, runs the current mode, and draws the mask bars last so they cover
		 * overflow.
		 */
		public void Draw(){
			if(thread == null)	return;

			paint = new Paint();
			Spr.SpriteSPDisp(Canv, paint);

			paint.setStyle(Paint.Style.FILL);
			// With the 720×1280 example, the shift is 0 horizontally and 99 / 2.25 = 44 units
			// vertically.
			Canv.translate(((Disp_w - disp_ex_w)>>1) / aspect, ((Disp_h - disp_ex_h)>>1) / aspect);
			paint.setAntiAlias(true);

			switch(Mode){
			case Mode_Init:
				DrawLoading();
				break;
			case Mode_ShortCut:
				DrawTitle();
				break;
			case Mode_DownLoad:
				DrawDownLoadS();
				break;
			case Mode_FileList:
				DrawFileList();
				break;
			case Mode_WallList:
				DrawWallPaperSel();
				break;
			}

			Spr.DispTbl(MaskDispTbl, -1);

			paint = null;
		}

		 /**
		  * Switches screens and sets up the new one, resetting SubMode and every touch table.
		  */
		 void SetMode(int NextMode){
				int kk;

			switch(NextMode){
			case Mode_FileList:
				SubMode = 0;
				//先にフォルダだけでいいので、受け取ってしまう
				NowPath = getPathSD();
				InitFileList();
				FileDialogInit(NowPath);
				//そのままタイトルの初期化へ
			case Mode_ShortCut:
				SubMode = 0;
				FrameCount = 0;

				Spr.SetLooseColiCheckF(false);
				break;
			case Mode_WallList:
				DelFilesM = 0;

				//ファイル読み込み時の壁紙一覧確認と、サムネイルサンプル作成
				if(InitWallPaperSelTbl() == false)
				{
					thand.set(H_DIALOG_NOFILE, 0);
					SubMode = 100000;
					return;
				}else{
					SubMode = 0;
				}
				break;
			default:
				SubMode = 0;
				break;
			}
			Mode = NextMode;
			for(kk = 0;kk < TouchLookNum;kk++)
				Spr.InitTouchTbl(kk);
         }

		/**
		 * Left-pads with zeros to three digits: 7 gives "007" and 42 gives "042"; 1000 and above
		 * are returned as is.
		 */
		public String Myitoa3(int N){
			return (N<10 ? "00"+N : (N < 100 ? "0"+N : ""+N));
		}
		public String Myitoa2(int N){
			return (N<10 ? "0"+N : ""+N);
		}

		/**
		 * Draws S with X as its right edge (Anc_R), centre (Anc_C) or left edge (Anc_L), measuring
		 * the width from the current paint.
		 */
		public void drawText(String S, int X, int Y, int Anc){
			float[] widths = new float[S.length()];
			float FW = 0;
			paint.getTextWidths(S, widths);
			for(int i = 0;i < widths.length;i++){
				FW += widths[i];
			}
			switch(Anc){
			case Anc_R:
				X -= (int)FW;
				break;
			case Anc_C:
				X -= (int)(FW / 2);
				break;
			case Anc_L:
				break;
			}
			drawText(S, X, Y);
		}

		/**
		 * Uses the paint created in Draw, so it may only run during a frame.
		 */
		public void drawText(String S, int X, int Y){
			if(S == null)	Canv.drawText("", X, Y, paint);
			else			Canv.drawText(S, X, Y, paint);
		}

		// /mnt/sdcard/Android/Fenvetix/
		public String getPath_Android(){
	        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/Fenvetix/";
		}
		/**
		 * Thumbnails sit in a hidden .thumb folder inside each wallpaper folder.
		 */
		public String getPathThumb(){
	        return getPathWall() + "/.thumb";
		}

		public String getPathWall(){
	        return getPath_Android() + res.getString(R.string.WALL_Path);
		}
		public String getPathThumb2(){
	        return getPathWall2() + "/.thumb";
		}
		public String getPathWall2(){
	        return getPath_Android() + res.getString(R.string.WALL_Path2);
		}

		public String getPathAPK(){
	        return getPath_Android() + GV.PackageNameStr + "/.application/.bin/";
		}

		//  /mnt/sdcard/download
		public String getPathSD_download(){
			return Environment.getExternalStorageDirectory().getAbsolutePath() + "/download";
		}

		/**
		 * A saved picker path takes priority; an empty saved value falls back to the download
		 * directory.
		 */
		public String getPathSD(){
			//設定済みのパスがなければdownloadフォルダ
			String Ret = ViewMain.GetSDDefPath();
			if("".equals(Ret)){
				Ret = getPathSD_download();
			}

			return Ret;
		}

		/**
		 * Appends ContentsName as a final folder unless the path already ends with it, so
		 * "/sdcard/download" becomes "/sdcard/download/" + ContentsName.
		 */
		public String getPath_download(){
			//最後のディレクトリがコンテンツ名でなければコンテンツ名のフォルダを付ける
			String[] SS_S = getPathSD().split("/");

			if(SS_S[SS_S.length-1].equals(GV.ContentsName))
				return getPathSD() +"/";
	        return getPathSD() +"/" + GV.ContentsName;
		}

		public String getPathTemp(){
	        return getPathSD_download() +"/";
		}

		public String getPathDeco(){
	        return getPath_download() +"/";
		}

		/**
		 * java.io.File drops a trailing slash, so for "/a/b/" this creates "/a"; the folder itself
		 * is made by the mkdirs on the file's parent in the caller.
		 */
		public void MakeFilePath(String Path){
			File file = new File(Path);
    	  	file.getParentFile().mkdirs();

		}



		public Key generateCipherKey() {
			return YPCryptoAES.generate(GV.GetWallPath(), 256);

		}

	    /**
	     * Builds a 16-byte DESede key by repeating the bytes of the device's line number; a 7-byte
	     * value fills the key as bytes 0-6, 0-6, 0-1. A null or empty number throws here, which
	     * the library loader's catch turns into a null result.
	     */
	    public Key createAlgorithmKey()  {

			TelephonyManager telephonyManager = (TelephonyManager) con.getSystemService(Context.TELEPHONY_SERVICE);
		    String keyword = telephonyManager.getLine1Number();

	        byte[] wk = keyword.getBytes();
	        byte[] byteKey = new byte[16];
	        for (int i = 0; i < byteKey.length; i++) {
	            byteKey[i] = wk[i%wk.length];
	        }
	        return new SecretKeySpec(byteKey, "DESede");
	    }


		/**
		 * Writes Data to Path + FileName, replacing any existing file; PassType 1 encrypts it and
		 * appends the cipher's IV after the ciphertext. Returns false for null data or an
		 * IOException.
		 */
		public boolean SaveSD(byte[] Data, String Path, String FileName, int PassType){
			boolean Ret = false;
		      try{
		    	  if(Data != null){
			    	  MakeFilePath(Path);
			    	  File file = new File(Path + FileName);
			    	  file.getParentFile().mkdirs();

			    	  FileOutputStream fos = new FileOutputStream(file, false);
					switch(PassType){
					case 1:
						Cipher cipher = YPCryptoAES.encodeCipher(generateCipherKey());
						byte[] iv = cipher.getIV();
						CipherOutputStream cos = new CipherOutputStream(fos, cipher);
						cos.write(Data, 0, Data.length);
						cos.flush();
						// Closing the cipher stream also closes fos, so the file is reopened in
						// append mode to add the IV after the ciphertext.
						cos.close();
						fos = new FileOutputStream(file, true);
				        fos.write(iv);
						break;
					default:
						fos.write(Data);
						break;
					}

					new mediaScanner(Myact, file);
					fos.flush();
					fos.close();
			          Ret = true;

		          }
			} catch (IOException e) {
			      Log.d("KIT", "IOException : " + e.getMessage());
			}
			return Ret;
		}
		/**
		 * Loads a wallpaper into sprite slot SetSpNo as a preview sized for the sample area,
		 * trying the encrypted format and then the library format; on failure the slot gets the
		 * placeholder and false is returned.
		 */
		public boolean LoadWall(String string, int SetSpNo){
			byte[] T_file;
			boolean Ret = false;

			String FN = getPathWall() + "/" + string;
			if(SpData.OpenFile(FN) == false){
				FN = getPathWall2() + "/" + string;
			}

			T_file = LoadWallSD(FN);
			if(T_file == null){
				//もとのファイルを読み込む
				T_file = LoadWallSDWallPaperLibrary(FN);
			}

			if(T_file == null){
				Spr.MakeAddBitMapSet(R.raw.gallery_thumb, SetSpNo);
			}else{
				Spr.MakeAddBitMapSet(createWallPaperSample(T_file), SetSpNo);
				Ret = true;
			}

			return Ret;
		}

		/**
		 * 壁紙表示用サムネイル作成をする
		 */
		private Bitmap createWallPaperSample(byte[] T_file) {
			final BitmapFactory.Options option = new BitmapFactory.Options();
			option.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(T_file, 0, T_file.length, option);

			final int w = option.outWidth;
			final int h = option.outHeight;
			final int WidthMax = 1024;

			int Max = w;
			if (h > Max) {
				Max = h;
			}

			if (WidthMax < Max) {
				final int scale = Max / WidthMax + 1;
				option.inSampleSize = scale;
			}
			option.inJustDecodeBounds = false;

			Bitmap bmp = BitmapFactory.decodeByteArray(T_file, 0, T_file.length, option);
			return createWallPaperSample(bmp);
		}

		/**
		 * 壁紙表示用サムネイル作成をする
		 */
		private Bitmap createWallPaperSample(Bitmap bmp) {
			// Builds the preview as the device wallpaper shape scaled to fit DRAW_W × 440; with a
			// 1080×1920 wallpaper and DRAW_W 320 the factors are 0.296 and 0.229, so the preview
			// is about 247×440, and the image is letterboxed inside it. The input bitmap is
			// recycled.
			int dmw = 0, dmh = 0;

			WallpaperManager wallpaperManager = WallpaperManager.getInstance(con);

			dmw = wallpaperManager.getDesiredMinimumWidth(); 
			dmh = wallpaperManager.getDesiredMinimumHeight();

			int colorCode=Color.WHITE;
			if (!isLoadWallSDWallBenriTool(WallList[NowSelectWall])) {
				colorCode = colorCodeWallpaperLibrary;
			}

			if (dmw == 0 || dmh == 0) {
				Display display = ((WindowManager) con.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				dmw = display.getWidth();
				dmh = display.getHeight();
			}

			float scaleW = (float) GV.DRAW_W / dmw;
			float scaleH = (float) WALLPAPER_SAMPLE_AREA / dmh;
			float scale = (scaleW <= scaleH) ? scaleW : scaleH;
			// Compound assignment casts the scaled float back to int, so the preview size is
			// truncated.
			dmw *= scale;
			dmh *= scale;

			Bitmap Ret = Bitmap.createBitmap(dmw, dmh, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(Ret);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setFilterBitmap(true);
			canvas.drawColor(colorCode);

			scaleW = (float) dmw / bmp.getWidth();
			scaleH = (float) dmh / bmp.getHeight();
			scale = (scaleW <= scaleH) ? scaleW : scaleH;
			float width = bmp.getWidth() * scale;
			float height = bmp.getHeight() * scale;
			RectF dstRect = new RectF();
			dstRect.left = (dmw - width) / 2.0f;
			dstRect.top = (dmh - height) / 2.0f;
			dstRect.right = dstRect.left + width;
			dstRect.bottom = dstRect.top + height;
			canvas.drawBitmap(bmp, null, dstRect, paint);
			bmp.recycle();
			return Ret;
		}

		/**
		 * Reads and decrypts an encrypted wallpaper; any failure, including a file in another
		 * format, yields null, which callers use to detect the format.
		 */
		public byte[] LoadWallSD(String FN){
			byte[] Ret;

			Ret = SpData.ReadFile(FN);

			try {
				YPCryptoAES.Data crypto = new YPCryptoAES.Data();
				crypto.parse(Ret);
				Ret = YPCryptoAES.decode(crypto, generateCipherKey());
			}
			catch(Throwable e) {
				Log.d("TEST", "e:"+e);
				Ret = null;
			}

			return Ret;
		}

		/**
		 * もとになるファイルを取得する
		 */
		public byte[] LoadWallSDWallPaperLibrary(String FN){
			byte[] data = SpData.ReadFile(FN);
			byte[] Ret;
			try {
				ByteBuffer buffer = ByteBuffer.allocate(data.length);
				buffer.put(data);
				buffer.position(0);
				int size = buffer.getInt();
				// Integer.SIZE / 8 is 4, the bytes of the leading length itself.
				buffer.position(size + Integer.SIZE / 8);
				int afterSize = buffer.getInt();
				Ret = new byte[afterSize];
				buffer.get(Ret);
				// Stored before decryption, so the colour changes even when decryption later
				// fails.
				colorCodeWallpaperLibrary = buffer.getInt();

				Cipher cipher = Cipher.getInstance("DESede");
				cipher.init(Cipher.DECRYPT_MODE, createAlgorithmKey());
				Ret = Base64.decode(cipher.doFinal(Ret), Base64.NO_WRAP);
			}
			catch(Throwable e) {
				Ret = null;
			}
			return Ret;
		}

		/**
		 * Builds a thumbnail for an encrypted wallpaper in a temporary slot, saves it as a plain
		 * file in the .thumb folder beside the wallpaper's folder, then frees the slot; other
		 * formats get no thumbnail.
		 */
		public void MakeThumbFile(String FileName, int SetSpNo){
			byte[] T_file;
			String FN;

			FN = getPathWall() + "/" + FileName;
			String FN2;
			FN2 = getPathThumb() + "/";

			if(SpData.OpenFile(FN) == false){
				FN = getPathWall2() + "/" + FileName;
				FN2 = getPathThumb2() + "/";
			}
			T_file = LoadWallSD(FN);
			if(T_file != null){
				Spr.MakeAddBitMapSet(T_file, SetSpNo, 250, 1, 1.0f, 1.0f);
				SaveSD(Spr.GetBitmapByte(SetSpNo, 100, 0), FN2, FileName, 0);
				Spr.FreeImageAdd(SetSpNo);
			}
		}

		/**
		 * Back key: Init, title and wallpaper list ask to exit, the folder picker returns to the
		 * title, and the download screen ignores it.
		 */
		void BackKeyPro(){
			if(Mode > 0 &&
					Mode != Mode_WallList){
				if(Mode >= Mode_FileList){
					SetMode(Mode_ShortCut);
				}
			}else{
				thand.set(H_DIALOG_END, 0);
			}
		}
		@Override
		public boolean onTouchEvent(MotionEvent event){
			int TA = event.getAction();
			int TN;
			int TX, TY;
			int ID = 0;
			int index;

			TN = event.getPointerCount();
			// With two pointers, the pointer named in the action's index bits is tracked;
			// otherwise pointer 0.
			if(TN == 2){
			    index = (TA & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
				ID = event.getPointerId(index);
			}

			TA = TA & MotionEvent.ACTION_MASK;
			TX = (int)(event.getX(ID));
		    TY = (int)(event.getY(ID));
		    TX -= ((Disp_w - disp_ex_w)>>1);
		    TY -= ((Disp_h - disp_ex_h)>>1);
		    TX = (int)(TX / aspect);
		    TY = (int)(TY / aspect);

		    if(Spr != null)
		    	Spr.TouchSet(true, TX, TY, TA, TN, ID);

			return true;
		}

		/**
		 * Allocates N edit boxes, dropping the old ones; rows store width, height, x, y and a line
		 * count, in that order rather than parameter order.
		 */
		public void SetEditBoxNum(int N){

			EditBoxPos = null;
			EditBoxStr = null;

			EditBoxPos = new int[N][5];
			EditBoxStr = new String[N];
		}

		public void SetTextBoxNum(int N){

			TextBoxPos = null;
			TextBoxStr = null;

			TextBoxPos = new int[N][4];
			TextBoxStr = new String[N];
		}

		public void SetBoxNum(int N){

			BoxPos = null;
			BoxStr = null;

			BoxPos = new int[N][4];
			BoxStr = new String[N];

		}

		public void SetEditBox(int N, int X, int Y, int W, int H, String S){
			 SetEditBox( N,  X,  Y,  W,  H, 1, S);
		}

		/**
		 * N must be below the count given to SetEditBoxNum; a null S throws from the String
		 * constructor.
		 */
		public void SetEditBox(int N, int X, int Y, int W, int H, int L, String S){
			EditBoxPos[N][0] = W;
			EditBoxPos[N][1] = H;

			EditBoxPos[N][2] = X;
			EditBoxPos[N][3] = Y;

			EditBoxPos[N][4] = L;

			EditBoxStr[N] = new String(S);
		}

		public void SetTextBox(int N, int X, int Y, int W, int H, String S){
			TextBoxPos[N][0] = W;
			TextBoxPos[N][1] = H;

			TextBoxPos[N][2] = X;
			TextBoxPos[N][3] = Y;

			TextBoxStr[N] = new String(S);
		}

		public void SetBox(int N, int X, int Y, int W, int H, String S){
			BoxPos[N][0] = W;
			BoxPos[N][1] = H;

			BoxPos[N][2] = X;
			BoxPos[N][3] = Y;

			BoxStr[N] = new String(S);
		}

	    /**
	     * Frees all sprite images and stops the render loop, which notices the flag on its next
	     * pass; any error is ignored.
	     */
	    public void finish(){
			try{
				if(Spr != null){
					Spr.FreeImageAll();
				}
				LoopFlag = false;
			}catch(Throwable e){
			}
		}

}
