/*
 * Keeps sprite rows (int arrays whose slots hold an image ID, position, size, return value, press
 * time, flag bits and two parameters) and the bitmaps they refer to, turns touch events into row
 * state, and draws the rows. Images come either from a resource ID list, loaded and cached on
 * first use, or from a resizable array of runtime bitmaps that the composition, recolouring,
 * merging and text helpers write into. TouchSet writes each event into a ring buffer and TouchAll
 * consumes it: scroll axes update their inertia, then each registered table goes through
 * TouchTblMain, which sets press, move and visibility flags, drags movable rows and records a
 * pending return value. DispTbl ties a table to a touch slot, hands out that pending value through
 * TouchTbl and draws the rows with DispTblD, which needs SpriteSPDisp to have supplied the Canvas
 * and Paint first.
 */
package jp.co.fenvetix.rilakkuma.sanmini.tool2;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import java.io.ByteArrayOutputStream;

class SpriteSP{
	// ******************************
	// Sprite見出し
	public final int SPR_ID = 0;	// スプライト画像ID(-1なら画像なし)
	/**
	 * Slot indexes into a sprite row; many methods use the raw numbers instead (0 is SPR_ID, 5
	 * RET_VL, 6 TIM_WK, 7 OPE_V, 8 PAR_A), so T[7] and T[OPE_V] are the same flag word.
	 */
	public final int POS_X  = 1;	// X
	public final int POS_Y  = 2;	// Y
	public final int POS_W  = 3;	// W
	public final int POS_H  = 4;	// H
	public final int RET_VL = 5;	// タッチしたときDispTblが返す値　-1ならタッチに反応しない
	public final int TIM_WK = 6;	// 時間の格納用
	public final int OPE_V  = 7;	// フラグいろいろ
	public final int PAR_A  = 8;	// 処理パラメータA
	public final int PAR_B  = 9;	// 処理パラメータB
	/**
	 * Row length copied by CopySpriteSP; rows passed to this class need at least this many slots.
	 */
	public final int PARA_MAX  = 10;	// 処理パラメータ最大
	// ******************************
	
	
	// フラグいろいろ定数
	public static final int NON_PARA    = 0;					// 初期化用
	/**
	 * Bits of the OPE_V flag word; this one word carries display, touch, move and drawing options
	 * together.
	 */
	public static final int IS_MOVEED   = 0x0002;				// 動いた
	public static final int NO_DISP     = 0x0100;				// 表示しない
	public static final int USE_PICT_CLIP     = 0x1000;				// 画像のクリップ
	public static final int USE_SIZE_MAGN    = 0x2000;				// 拡大縮小
	public static final int NO_DISP2    = 0x10;					// 表示しない

	public static final int TOUCH_RET=0x10000;
	public static final int ROTATION_W=0x200000;
	public static final int ROTATION_H=0x400000;
	public static final int ROTATION_WH=0x600000;
	public static final int POS_CENTER=0x4000;	// 位置中央
	public static final int MOVE_ABLE_X=0x1;
	public static final int MOVE_ABLE_Y=0x8000;
	/**
	 * MOVE_ABLE_X | MOVE_ABLE_Y; TouchTblMain drags a row along each axis whose bit is set.
	 */
	public static final int MOVE_ABLE=0x8001;
	public static final int PUSH_VISIBLE_P=0x400;
	public static final int PUSH_INVISIBLE=0x800;
	public static final int PUSH_INVISIBLE2=0x20000;
	/**
	 * PUSH_NO_DISP together with PUSH_VISIBLE_P, so a row given this value starts hidden, is shown
	 * when pressed and is hidden again on release.
	 */
	public static final int PUSH_VISIBLE=Integer.MIN_VALUE|0x400;
	/**
	 * The sign bit; DispTblD skips any row carrying it, and TouchTblMain and DispTblInit set and
	 * clear it to show or hide rows on press and release.
	 */
	public static final int PUSH_NO_DISP=Integer.MIN_VALUE;
	public static final int PUSH_ON=0x40000000;
	public static final int PUSH_ON_MOVE=0x20000000;
	public static final int TOUCH_SLIDE_RET=0x800000;
	public static final int MOVEING_NOW=0x10000000;
	public static final int COLICHECK_OK=0x08000000;
	public static final int USE_ALPH=0x40000;
	public static final int USE_ALPH2=0x1000000;
	public static final int USE_CLIP1=0x4;
	public static final int USE_CLIP2=0x8;
	public static final int DISP_STRING_TBLE=0x80000;
	public static final int USE_DIFF=0x200;
	/**
	 * Scale unit for USE_SIZE_MAGN: POS_W and POS_H of 1000 draw at full size, and 500 on a
	 * 64-pixel image gives 64*500/1000 = 32 pixels.
	 */
	public static final int RENGE_SIZE=1000;		// 拡大縮小の基準値
	public static final int RENGE_SIZE_H=500;
	
	/**
	 * Source pixel cache for MergeBitMapColorMain, shared by all instances and keyed only by width
	 * and height; a different source of equal size is read again only after the cache is set to
	 * null, which MergeBitMapColor and MergeBitMapColor2PosS do before merging.
	 */
	private static int[] MergeBitMap_SrcWk=null;
	private static int MergeBitMap_W=-1;
	private static int MergeBitMap_H=-1;
	
	/**
	 * Set by SpriteSPDisp; DispTblD(int[][]) and clipRectP draw on it, so they need SpriteSPDisp
	 * to have run first.
	 */
	Canvas Canv;
	
	
	
	/**
	 * Entry k caches the bitmap for resource F_Name[k], filled on first GetBitmap.
	 */
	private Bitmap[] image=null;		// 画像
	
	/**
	 * Runtime bitmaps addressed directly by sprite IDs below LowFileID; sized by MakeAddBitMap and
	 * MakeAddBitMapAdd.
	 */
	private Bitmap[] imageAdd=null;		// 追加画像
	public int FPS_NUM=0;
	int Disp_W=0;
	int Disp_H=0;
	int [] PushSetTime={0,500};
	/**
	 * Sprite IDs at or above this value are resource entries; lower non-negative IDs index
	 * imageAdd, as IsAddBitmap decides.
	 */
	final int LowFileID=0x7f000000;
	String[] SPStringTbl=null;
	int SPStringTblAddX=0;
	int SPStringTblAddY=0;
	/**
	 * Two clip rectangles as left, top, right, bottom, chosen by USE_CLIP1 (index 0) and USE_CLIP2
	 * (index 1) in DispTblD.
	 */
	int[][] ClipAera={new int[4],new int[4]};
	/**
	 * Applied as the paint alpha to rows with USE_ALPH; AddAlph keeps it within 0 to 255.
	 */
	public int SetAlph=255;	// 全画像のアルファ値
	
	/**
	 * Enables LooseColiCheck, which skips far off-screen rows in both drawing and touch handling.
	 */
	boolean LooseColiCheckF=false;	// 大雑把か
	
	// タッチ情報のワークと変数たち
	int	touchOff_R;				// バッファー読み込みオフセット
	/**
	 * Starts at -1 so the first TouchSet moves it to slot 0; TouchAll compares it with touchOff_R,
	 * and the lap counters decide which one is ahead after a wrap.
	 */
	int	touchOff_W;				// バッファー書き込みオフセット
	int	touchOff_LR,touchOff_LW;	// バッファー読み込み、書き込みの、全体で何回目か
	
	// タッチ登録格納 [TouchBuffNum][2={0,1}（X,Y)]
	int touch[][];
	/**
	 * Previous point for each slot, copied by TouchSet before the new point is stored;
	 * TouchTblMain drags rows by the difference.
	 */
	int touchOld[][];
	
	/**
	 * Android MotionEvent action codes as the switches read them: 0 down, 1 up, 2 move, 5 pointer
	 * down, 6 pointer up.
	 */
	private	int[] touchAction;
	private int[] touchNum;
	private int[] touchID;
	
	int[] TouchNow=new int[2];
	int[] TouchStart=new int[2];		// タッチし始めたとこ
	int[] TwoTouchLen=new int[2];		// 2点タッチの距離
	int[][] TwoTouchPos={new int[2],new int[2]};	// 2点タッチの座標
	int[] TwoTouchCenterPos=new int[2];				// 2点の中心
	int[] eventID=new int[2];		// 2点のID
	
	final int TouchRetEnd=-3;		//タッチ値も中止
	final int ColiCheckOK=-2;		//コリジョンOK
	final int NoTouch=-1;		//なにもふれてない
	/**
	 * With one slot the ring buffer holds only the latest event, so reader and writer both sit at
	 * index 0 after the first write.
	 */
	final int TouchBuffNum=1;			// 一回の全体フレームでいくつかタッチバッファされるか
	/**
	 * Milliseconds a row must have been pressed before a drag moves it.
	 */
	final int MoveStartTime=50;
	
	final int TouchHistNum=100;				// タッチログ何個
	/**
	 * Each entry holds X, Y, action, pointer count and pointer ID; TouchHistT holds its write
	 * time, with Long.MAX_VALUE meaning never written.
	 */
	int[][] TouchHist;
	long[] TouchHistT;
	int	TouchHistSetOff=0;			// ログ書き込みオフセット
	int	TouchHistGetOff=0;			// ログ読み込みオフセット
	public final int SCROLLNUM=10;
	/**
	 * Scroll arrays are indexed by axis slot, n*2 for X axis n and n*2+1 for Y axis n;
	 * MakeTouchScroll allocates them and must run before TouchAll, which loops over TouchScrollOn.
	 */
	int[] TouchScrollPos;	// 押さえたところのXY値
	int[] TouchScrollLen;	// 前フレームとの差
	private int[] TouchScrollAdd;	// 足してく値
	public int[] TouchScrollPosS;		// 後フレーム慣性かける値
	public int[] TouchScrollPosV;	// 方向(上下)
	public int[] TouchScrollPosLow;		// 最低	Max==Lowの時は動けない
	public int[] TouchScrollPosMax;		// 最大
	public int[] TouchScrollSpd;		// 動くスピード（割る）
	boolean[] TouchScrollOn;		// 動けるかフラグ
	int TouchHistGetX=-1;
	int TouchHistGetY=-1;
	private int TwoTouchMode;		// 2点タッチモード 0=なし 1=2点目タッチ 2=2点で移動中 3=片方を離した
									// 3から0に戻るのは次のタッチ開始時
	// タッチ範囲を分けるテーブル（いらないやつはnullにしとく)
	int[][][] TblTouchLook;
	/**
	 * Pending result per table slot: -1 none, a value of 0 or more waiting for TouchTbl, or -2
	 * after a value was handed out or when a dragged row was released.
	 */
	int[] TblTouchRet;
	/**
	 * When set, every width and height measure swaps the two sides of the image or row.
	 */
	boolean RF=false;		// 回転
	int[] TblTouchRetX;
	int[] TblTouchRetY;
	/**
	 * Value of the TOUCH_SLIDE_RET row under the finger, or -1; TouchTbl reports it when no other
	 * value is pending.
	 */
	int[] TblTouchSlideRet;
	int[] ColiUper;			// 指定したテーブルがタッチされているとタッチ検知しない
	boolean[] IsTouchUP;
	
	/**
	 * Whether TouchTblMain reported a response for the table on the last event; read through
	 * ColiUper to block dependent tables.
	 */
	boolean[] TouchTblMainState;		// タッチしたかのフラグ
	
	
	
	// 動けるかクリップ範囲XY
	int[] MoveClipX1;
	/**
	 * Per table slot bounds that a dragged row's POS_X and POS_Y are clamped into.
	 */
	int[] MoveClipX2;
	int[] MoveClipY1;
	int[] MoveClipY2;
	
	
	Paint paint;
	/**
	 * One AnimSpriteSP per animation number, created only when AnimSpNum is above 0; the Anim
	 * methods need a number below that count.
	 */
	AnimSpriteSP Anim[];
    public Resources res;		// リソース
    /**
     * Resource IDs; F_Name[0] also sets the sprite ID base, so ID F_Name[0]+k maps to entry k and
     * resource F_Name[k].
     */
    int F_Name[];		// 画像リソースID
    /**
     * When 0 or more, an empty imageAdd slot No is loaded from resource F_NameAddTop+No on first
     * GetBitmap; -1 turns that off.
     */
    int F_NameAddTop;		// 追加画像のリソースIDの先頭
    
	/**
	 * Sizes every per-table array to TouchLookNum with no pending values and no state, allocates
	 * the image cache to match Files and the animations, then resets the touch buffers.
	 */
	SpriteSP(Resources res, int F, int[] Files, int DW, int DH,int AnimSpNum,int TouchLookNum){
		this.res = res;
		this.FPS_NUM = F;
		this.F_Name = Files;
		this.Disp_W=DW;
		this.Disp_H=DH;
		PushSetTime[0]=0;
		this.PushSetTime[1]=500;
		TwoTouchMode=0;
		F_NameAddTop = -1;
		LooseColiCheckF=false;
		TblTouchLook = new int[TouchLookNum][][];
		TblTouchRet = new int[TouchLookNum];
		TblTouchRetX = new int[TouchLookNum];
		TblTouchRetY = new int[TouchLookNum];
		TblTouchSlideRet = new int[TouchLookNum];
		ColiUper=new int[TouchLookNum];
		IsTouchUP=new boolean[TouchLookNum];
		TouchTblMainState=new boolean[TouchLookNum];
		MoveClipX1 = new int[TouchLookNum];
		MoveClipX2 = new int[TouchLookNum];
		MoveClipY1 = new int[TouchLookNum];
		MoveClipY2 = new int[TouchLookNum];
		for(int ii=0 ; ii<TouchLookNum ; ii++){
			TblTouchRet[ii]=-1;
			TblTouchRetX[ii]=-1;
			TblTouchRetY[ii]=-1;
			TblTouchSlideRet[ii]=-1;
			ColiUper[ii]=0;
			IsTouchUP[ii]=false;
			TouchTblMainState[ii]=false;
			MoveClipX1[ii] = 0;
			MoveClipX2[ii] = 230;
			MoveClipY1[ii] = 0;
			MoveClipY2[ii] = 370;
		}
		
		// A null Files leaves no resource cache; GetBitmap then catches the failure for IDs at or
		// above LowFileID and returns null.
		if(Files == null){
			image = null;
		} else {
			image = new Bitmap[Files.length];
		}
		
		if(AnimSpNum>0){
			Anim = new AnimSpriteSP[AnimSpNum];
			for(int Count=0 ; Count<Anim.length ; Count++){
				Anim[Count] = new AnimSpriteSP(res,this);
			}
		}
		touchInfTblInit();
		
		// タッチしたら動くかを許可する範囲
		for(int yy=0 ; yy<this.MoveClipX1.length ; yy++){
			// Replaces the 230 by 370 clip set in the loop above with the whole display.
			SetMoveClip(yy,0,0,DW,DH);
		}
	}

	/**
	 * Clears cached resource bitmaps and unregisters every touch table; with Max above F_Name[0]
	 * only entries below sprite ID Max are cleared, so F_Name[0]=1000 and Max=1003 clear entries 0
	 * to 2, otherwise all F_Name.length entries are cleared.
	 */
	public void FreeAllImage(int Max){
		int Maxi = F_Name.length;
		if(Max>F_Name[0]){
			Maxi=Max-F_Name[0];
		}
		for(int ii=0 ; ii<Maxi ; ii++){
			image[ii]= null;
		}
		for(int Count=0 ; Count<TblTouchLook.length; Count++){
			TblTouchLook[Count] = null;
		}
    	System.gc();
	}
	/**
	 * Passing 0 clears every entry whenever F_Name[0] is not negative.
	 */
	public void FreeAllImage(){
		FreeAllImage(0);
	}
	
	public void touchInfTblInit(){
		touch = new int[TouchBuffNum][2];	// タッチしたX.Y
		touchOld = new int[TouchBuffNum][2];	// 前フレームタッチしたX.Y
		touchAction = new int[TouchBuffNum];
		touchNum = new int[TouchBuffNum];
		touchID = new int[TouchBuffNum];
		touchOff_R=0;
		// -1 makes TouchAll find nothing to read until the first TouchSet.
		touchOff_W=-1;
		touchOff_LR=0;
		touchOff_LW=0;
		for(int ii=0 ; ii<TouchBuffNum ; ii++){
			touch[ii][1]=touch[ii][0]=touchOld[ii][1]=touchOld[ii][0]=touchAction[ii]=touchNum[ii]=touchID[ii]=0;
		}
		TouchHist = new int[TouchHistNum][5];
		TouchHistT = new long[TouchHistNum];
		for(int ii=0 ; ii<TouchHistNum ; ii++){
			// Long.MAX_VALUE marks an unwritten history entry for TouchHistGet.
			TouchHistT[ii]=Long.MAX_VALUE;
		}
		TouchHistSetOff=0;
		TouchHistGetOff=0;
	}

	 /**
	  * Keeps the Canvas and Paint for DispTblD, clipRectP and MakeBitMapString, then lets each
	  * animation draw with them.
	  */
	 public  void SpriteSPDisp(Canvas C, Paint P){
		 this.Canv=C;
		 this.paint=P;
		if(Anim != null){
			for(int Count=0 ; Count<Anim.length ; Count++){
				Anim[Count].AnimSpriteSPDisp(C,P);
			}
		}
		 return;
	 }

	 /**
	  * Copies ColiUper.length entries, so USE must be at least that long.
	  */
	 public void SetColiUper(int[] USE){
		 for(int ii=0 ; ii<ColiUper.length ; ii++){
			 ColiUper[ii] = USE[ii];
		 }
	 }
	 
	 public void SetPushSetTime(int Start,int End){
		 this.PushSetTime[0] = Start;
		 this.PushSetTime[1] = End;
	 }
	 
	 public void SetSPStringTbl(String[] S,int AddX,int AddY){
		 this.SPStringTbl=S;
		 this.SPStringTblAddX=AddX;
		 this.SPStringTblAddY=AddY;
	 }
	 
	 public void SetSPDispSize(int WW,int HH){
		 this.Disp_W=WW;
		 this.Disp_H=HH;
	 }
	 
	 public void StopAnim(int No){
		 Anim[No].Stop();
	 }
	 
	 public void StartAnim(int No){
		 Anim[No].Start();
	 }

	 public boolean IsPause(int No){
		 return Anim[No].PauseF;
	 }
	 
	 public void PauseAnim(int No){
		 Anim[No].Pause();
	 }
	 public void AnimCInit(int No){
		 Anim[No].AnimCInit();
	 }
	 //呼びだしポイント
	 public boolean GetDispAnimBmpT(int[] T,int XX,int YY,long Time,boolean CenF,int No,boolean IsPause,long SyncTime){
		 // Forwards with RENGE_SIZE on both scales, which is full size.
		 return GetDispAnimBmpT(T,XX,YY,Time,CenF,RENGE_SIZE,RENGE_SIZE,No,IsPause,SyncTime);
	 }
	 
	 //呼びだしポイント
	 public boolean GetDispAnimBmpT(int[] T,int XX,int YY,long Time,boolean CenF,int SX,int SY,int No,boolean IsPause,long SyncTime){
	 	// The animation's frame count is the table's length.
	 	Anim[No].Animimage_Max=T.length;
	 	return Anim[No].GetDispAnimBmpT(-1,-1,T,XX,YY,Time,CenF,SX,SY,IsPause,SyncTime);
	 }
	 //呼びだしポイント
	 public boolean GetDispAnimBmpT(int[] T,int XX,int YY,long Time,boolean CenF,int SX,int SY,int No,long SyncTime){
	 	Anim[No].Animimage_Max=T.length;
	 	return Anim[No].GetDispAnimBmpT(-1,-1,T,XX,YY,Time,CenF,SX,SY,(T[7] & POS_CENTER) == POS_CENTER,SyncTime);
	 }
	 //呼びだしポイント
	 public boolean GetDispAnimBmpT(int SNo,int ENo,int XX,int YY,long Time,boolean CenF,int No,boolean IsPause,long SyncTime){
		 return GetDispAnimBmpT(SNo,ENo,XX,YY,Time,CenF,RENGE_SIZE,RENGE_SIZE,No,IsPause,SyncTime);
	 }
	 //呼びだしポイント
	 public boolean GetDispAnimBmpT(int SNo,int ENo,int XX,int YY,long Time,boolean CenF,int SX,int SY,int No,boolean IsPause,long WaitTime){
     	// A frame range gives ENo-SNo frames, and the table argument is passed as null.
     	Anim[No].Animimage_Max=ENo-SNo;
     	return Anim[No].GetDispAnimBmpT(SNo,ENo,null,XX,YY,Time,CenF,SX,SY,IsPause,WaitTime);
	 }
	 
	 public int GetNowDispSpNo(int No){
		 return Anim[No].NowSpNo;
	 }
	 public int GetNowAnimC(int No){
		 return Anim[No].Animimage_C;
	 }
	 
	 /**
	  * Returns a bitmap only for IDs inside the resource range: with F_Name[0]=X and three
	  * entries, IDs X to X+2 load and anything else gives null.
	  */
	 public Bitmap IsLoadEntryImage(int No){
		 Bitmap Ret=null;
		 if(F_Name != null){
			 if(No >= F_Name[0] && No < F_Name[0]+F_Name.length){
				 Ret = GetBitmap(No);
			 }
		 }
		 return Ret;
	 }
	 
	 
	 public boolean IsAddBitmap(int No){
		 return No < LowFileID;
	 }
	 
	 
	 /**
	  * Type 0 gives PNG and any other value JPEG; Comp is the quality handed to Bitmap.compress.
	  */
	 public byte[] GetBitmapByte(int No,int Comp,int Type){
		 Bitmap.CompressFormat FF=Bitmap.CompressFormat.JPEG;
		 if(Type == 0){
			 FF=Bitmap.CompressFormat.PNG;
		 }
		 ByteArrayOutputStream BB= new ByteArrayOutputStream();
		 GetBitmap(No).compress(FF, Comp, BB);
		 return BB.toByteArray();
	 }
	 
	 /**
	  * A mutable ARGB_8888 copy, so drawing on it leaves the cached bitmap unchanged.
	  */
	 public Bitmap GetBitmapCopy(int No){
		 Bitmap Simg=GetBitmap(No);
		 return  Simg.copy(Bitmap.Config.ARGB_8888,true);
	 }

	 
	 /**
	  * Negative IDs give null; IDs below LowFileID read imageAdd, loading from F_NameAddTop+No
	  * first when that base is set; higher IDs read the resource cache at No-F_Name[0], loading on
	  * first use. Any exception, such as an index outside the arrays, is logged with the ID and
	  * imageAdd length and gives null.
	  */
	 public Bitmap GetBitmap(int No){
		 Bitmap Ret=null;
		 if(No < 0){
			 // 何もしない
		 } else {
			 try{
				 if(IsAddBitmap(No)){
					 if(F_NameAddTop >= 0){
					 // IDs past the end of imageAdd give null.
					 if(No >= imageAdd.length){
						 return Ret;
					 }
					 if(imageAdd[No] == null){
						 imageAdd[No] = gra.getImage(res, F_NameAddTop+No);
					 }
					 }
					 if(imageAdd != null && No < imageAdd.length){
						Ret = imageAdd[No]; 
					 }
				 } else {
					 boolean FF=true;
					 // Entry index within F_Name; the loaded bitmap is kept in image so later
					 // calls reuse it.
					 int EntNo=No-F_Name[0];
					 if(imageAdd == null){
						 FF=true;
					 } else {
						 if(EntNo >= imageAdd.length){
							 FF=true;
						 } else {
							 FF=true;
						 }
					 }
					 if(FF){
						 if(image[EntNo]==null){
							 image[EntNo]= gra.getImageORG(res,F_Name[EntNo]);
						 }
						 Ret=image[EntNo];
					 } else {
						 Ret=gra.getImageORG(res, No);
					 }
				 }
			 }
			 catch (Exception e){
	    		 Log.d("KIT", "T="+No+"L="+((imageAdd == null)?-1:imageAdd.length));
			 }
		 }
		 return Ret;
	 }
	 
	 /**
	  * When RF is set the height is returned, so callers measure the rotated image; null gives 0.
	  */
	 public int ImageGetWidth(Bitmap Bmp){
		 if(Bmp==null){
			 return 0;
		 }
		 if(!RF){
			 return Bmp.getWidth();
		 } else {
			 return Bmp.getHeight();
		 }
	 }
	 
	 public int ImageGetWidth(int T){
		 Bitmap BMP=GetBitmap(T);
		 return ImageGetWidth(BMP);
	 }
	 /**
	  * Uses the image width when the image loads with a width above 0; an image ID that fails to
	  * load falls back to POS_W, and a negative ID uses POS_W, or POS_H when RF is set.
	  */
	 public int ImageGetWidth(int[] T){
		int RR;
		int Ret=T[3];
		if(T[0]>=0){
			RR=ImageGetWidth(T[0]);
			if(RR>0){
				Ret=RR;
			}
		} else {
			if(!RF){
				Ret=T[POS_W];
			} else {
				Ret=T[POS_H];
			} 
		}
		 return Ret;
	 }
	 
	 /**
	  * Width as drawn: the image width scaled by POS_W/RENGE_SIZE under USE_SIZE_MAGN (64 pixels
	  * at POS_W 500 gives 32), POS_W when there is no image, and POS_H whenever RF is set.
	  */
	 public int ImageGetWidthM(int[] T){
		 int WW=T[POS_W];
		 Bitmap BMP=null;
		 if(T[0]>=0){
			 BMP=GetBitmap(T[0]);
			 if(BMP != null){
				 WW=ImageGetWidth(BMP);
				 if((T[OPE_V] & USE_SIZE_MAGN) == USE_SIZE_MAGN){
					 WW = T[POS_W]*WW/RENGE_SIZE;
				 }
			 }
		 }
			 
		 if(RF){
			 WW=T[POS_H];
		 } 
		 return WW;
	 }

	 public int ImageGetHeight(Bitmap Bmp){
		 if(Bmp==null){
			 return 0;
		 }
		 if(!RF){
			 return Bmp.getHeight();
		 } else {
			 return Bmp.getWidth();
		 }
	 }
	 
	 public int ImageGetHeight(int T){
		 Bitmap BMP=GetBitmap(T);
		 return ImageGetHeight(BMP);
	 }

	 public int ImageGetHeight(int[] T){
			int RR;
			int Ret=T[POS_H];
			if(T[0]>=0){
				RR=ImageGetHeight(T[0]);
				if(RR>0){
					Ret=RR;
				}
			} else {
				if(!RF){
					Ret=T[POS_H];
				} else {
					Ret=T[POS_W];
				} 
			}
			 return Ret;
		 }
	
	 /**
	  * Height as drawn: a loaded image returns its height, scaled by POS_H/RENGE_SIZE under
	  * USE_SIZE_MAGN (80 pixels at POS_H 250 gives 20), before RF is looked at; only without an
	  * image does RF choose POS_W over POS_H.
	  */
	 public int ImageGetHeightM(int[] T){
		 Bitmap BMP=null;
		 int Ret=0;
		 if(T[0]>=0){
			BMP=GetBitmap(T[0]);
			if(BMP != null){
				Ret=ImageGetHeight(BMP);
				if((T[OPE_V] & USE_SIZE_MAGN) == USE_SIZE_MAGN){
					 // Height is scaled by POS_H, as the drawing does.
					 Ret = T[POS_H]*Ret/RENGE_SIZE;
				 }
				return Ret;
			}
		}
		if(RF){
			Ret=T[POS_W];
		} else {
			Ret=T[POS_H];
		} 
		 return Ret;
	 }
	 
	 /**
	  * Longer side using the RF-aware measures; null gives 0.
	  */
	 public int ImageGetLong(Bitmap T){
		 int iw=ImageGetWidth(T);
		 int ih=ImageGetHeight(T);
		 if(iw<=ih){
			iw=ih;
		 }
		 return iw;
	 }
	 
	 public int ImageGetLong(int T){
		 int iw=ImageGetWidth(T);
		 int ih=ImageGetHeight(T);
		 if(iw<=ih){
			iw=ih;
		 }
		 return iw;
	 }
	 
	 public int ImageGetLong(int[] T){
		 int iw=ImageGetWidth(T);
		 int ih=ImageGetHeight(T);
		 if(iw<=ih){
			iw=ih;
		 }
		 return iw;
	 }

	 
	 /**
	  * Treats X and Y as per-mille of the row's W and H: X=200 with POS_W=500 sets POS_X to 100.
	  */
	 public void SetPosChangeSize(int[] T,int X,int Y){
		T[POS_X]=T[POS_W]*X/RENGE_SIZE;
		T[POS_Y]=T[POS_H]*Y/RENGE_SIZE;
	 }
	 
	 /**
	  * Allocates two axis slots per scroll area, X at n*2 and Y at n*2+1, all switched off by
	  * TouchScrollInit.
	  */
	 public void MakeTouchScroll(int BuffNum){
		 int SCNUM=BuffNum*2;
		 TouchScrollOn = new boolean[SCNUM];
		 TouchScrollPos = new int[SCNUM];
		 TouchScrollLen = new int[SCNUM];
		 TouchScrollAdd = new int[SCNUM];
		 TouchScrollPosS = new int[SCNUM];
		 TouchScrollPosV = new int[SCNUM];
		 TouchScrollPosLow = new int[SCNUM];
		 TouchScrollPosMax = new int[SCNUM];
		 TouchScrollSpd = new int[SCNUM];
		 TouchScrollInit();
	 }
	 
	 /**
	  * Default state: off, no anchor (-1), no inertia, speed divisor 2, and a range of -1 to 0
	  * that SetTouchScrollPosRange replaces.
	  */
	 public void TouchScrollInit(int Off){
			 TouchScrollOn[Off] = false;
			 TouchScrollPos[Off]=-1;
			 TouchScrollLen[Off]=0;
			 TouchScrollAdd[Off]=0;
			 TouchScrollPosS[Off]=0;
			 TouchScrollPosV[Off]=1;
			 TouchScrollPosLow[Off]=-1;
			 TouchScrollPosMax[Off]=0;
			 TouchScrollSpd[Off]=2;
	 }

	 public void TouchScrollInit(){
		 for(int ii=0 ; ii<TouchScrollOn.length ; ii++){
			 TouchScrollInit(ii);
		 }
	 }


	 /**
	  * Starts the axis from defaults, so its scroll offset returns to 0; a Low not below Max
	  * collapses the range to Max with speed 0, which TouchScroll treats as a fixed axis.
	  */
	 private void SetTouchScrollPosRange(int XY,int Low,int Max,int Spd){
		 TouchScrollInit(XY);
		if(Low>=Max){
			Low=Max;
			Spd=0;
		}
		 TouchScrollPosLow[XY]=Low;
		 TouchScrollPosMax[XY]=Max;
		 TouchScrollSpd[XY]=Spd;
		 TouchScrollOn[XY] = true;
	 }
	 
	 public void SetTouchScrollPosRangeX(int XX,int Low,int Max,int Spd){
		 SetTouchScrollPosRange(XX*2,Low,Max,Spd);
	 }
	 
	 public void SetTouchScrollPosRangeY(int YY,int Low,int Max,int Spd){
		 SetTouchScrollPosRange(YY*2+1,Low,Max,Spd);
	 }
	 
	 /**
	  * True while inertia remains on the axis.
	  */
	 public boolean IsTouchScrollNow(int XY){
		 return (TouchScrollPosS[XY] !=0);
	 }
	 
	 /**
	  * Down anchors the coordinate and stops inertia; move measures the distance from the last
	  * anchor and re-anchors; up measures from the last anchor. Only a distance of 10 or more sets
	  * inertia: anchor 200 and finger 230 give Len -30, flipped to 30, so PosS 15 with speed 2 and
	  * direction +1; smaller distances keep the previous inertia.
	  */
	 public void TouchScroll(int XY){
		if((TouchScrollOn[XY]) && (TouchScrollPosLow[XY] != TouchScrollPosMax[XY]) && (TouchScrollSpd[XY] != 0)){
			boolean SetF=false;
			 switch(touchAction[touchOff_R]){
			 case 0:	// ACTION_DOWN
				 // XY%2 picks the coordinate: even slots read X, odd slots read Y.
				 TouchScrollPos[XY]=touch[touchOff_R][XY%2];
				 TouchScrollLen[XY]=0;
				 TouchScrollPosV[XY]=0;
				 break;
			 case 1:	// ACTION_UP
				 // スクロール終了
				 TouchScrollLen[XY]=(TouchScrollPos[XY] - touch[touchOff_R][XY%2]);
				 SetF=true;
				 break;
			 case 2:	// ACTION_MOVE
				 // スクロール中
				 TouchScrollLen[XY]=(TouchScrollPos[XY] - touch[touchOff_R][XY%2]);
				TouchScrollPos[XY]= touch[touchOff_R][XY%2];
				 SetF=true;
				 break;
			 default:
				 // スクロール終わってる
				 TouchScrollPos[XY]=-1;
				 TouchScrollLen[XY]=0;
				 break;
			 }
			 if(SetF){
			 		if(TouchScrollLen[XY] <= -10){
			 			TouchScrollLen[XY] = TouchScrollLen[XY] * -1;
			 			TouchScrollPosS[XY]=TouchScrollLen[XY] / TouchScrollSpd[XY];
			 			TouchScrollPosV[XY] = 1;
			 		} else if(TouchScrollLen[XY] >= 10){
				 			TouchScrollPosS[XY]=TouchScrollLen[XY] / TouchScrollSpd[XY];
				 			TouchScrollPosV[XY] = -1;
			 		}
			 }
		}
	 }
	 
	 /**
	  * One inertia step per call: adds PosS times the direction to the offset, then lowers PosS by
	  * 1, so PosS 15 adds 15+14+...+1 = 120 over 15 calls. Reaching Low or Max clamps the offset
	  * and zeroes the direction, which stops inertia on the next call.
	  */
	 public void TouchScrollProc(int XY){
		if((TouchScrollOn[XY])){
			if(TouchScrollPosV[XY]==0){
				TouchScrollPosS[XY]=0;
			} else {
				TouchScrollAdd[XY] += TouchScrollPosS[XY]*TouchScrollPosV[XY];
				TouchScrollPosS[XY]--;
				if(TouchScrollPosS[XY]<0){
					TouchScrollPosS[XY]=0;
				}
				if(TouchScrollAdd[XY] > TouchScrollPosMax[XY]){
					TouchScrollAdd[XY] = TouchScrollPosMax[XY];
					TouchScrollPosV[XY]=0;
				} else if(TouchScrollAdd[XY] < TouchScrollPosLow[XY]){
					TouchScrollAdd[XY] = TouchScrollPosLow[XY];
					TouchScrollPosV[XY]=0;
				}
			}
		}
	}
	 
	 public void TouchScrollProc(){
		 for(int ii=0 ; ii<TouchScrollOn.length ; ii++){
			 TouchScrollProc(ii);
		 }
	 }

	 // タッチ範囲内ならスクロールを進め、まだ慣性が残っていればtrue
	 private boolean TouchScrollProc(int XY,int[] T){
		boolean Ret=false;
		if(XY >= 0){
			if(ColiCheck(T)){
				TouchScrollProc(XY);
				if(TouchScrollPosS[XY]>0){
					Ret=true;
				}
			}
		}
		 return Ret;
	 }
	 /**
	  * X axis n lives at slot n*2.
	  */
	 public boolean TouchScrollProcX(int XX,int[] T){
		 return TouchScrollProc(XX*2,T);
	 }

	 
	 /**
	  * Y axis n lives at slot n*2+1.
	  */
	 public boolean TouchScrollProcY(int YY,int[] T){
		 return TouchScrollProc(YY*2+1,T);
	 }
	 
	 public int TouchScrollAddGetX(int XX){
		 return TouchScrollAdd[XX*2];
	 }
	 
	 public int TouchScrollAddGetY(int YY){
		 return TouchScrollAdd[YY*2+1];
	 }
	 
	 public void TouchScrollAddSetX(int XX,int NN){
		 TouchScrollAdd[XX*2]=NN;
	 }
	 
	 public void TouchScrollAddSetY(int YY,int NN){
		 TouchScrollAdd[YY*2+1]=NN;
	 }
	 

	 
	 public boolean IsMoved(int[] T){
		 return (T[OPE_V] & IS_MOVEED) == IS_MOVEED;
	 }

	 public boolean IsMoveingNow(int[] T){
		 return (T[OPE_V] & MOVEING_NOW) == MOVEING_NOW;
	 }
	 
	 public boolean IsPushOn(int[] T){
		 return (T[OPE_V] & PUSH_ON) == PUSH_ON;
	 }
	 
	 /**
	  * Set or cleared by the last ColiCheck on this row.
	  */
	 public boolean IsColiCheckOk(int[] T){
		 return (T[OPE_V] & COLICHECK_OK) == COLICHECK_OK;
	 }

	 
	 /**
	  * True when any row is pressed; an empty table gives false.
	  */
	 public boolean IsAnyItemPushOn(int[][] T){
		 boolean PP=false;
		 for(int ii=0 ; ii<T.length ; ii++){
			 if(IsPushOn(T[ii])){
				 PP=true;
				 break;
			 }
		 }
		 return PP;
	 }

	 public boolean IsAnyItemColiCheckOk(int[][] T){
		 boolean PP=false;
		 for(int ii=0 ; ii<T.length ; ii++){
			 if(IsColiCheckOk(T[ii])){
				 PP=true;
				 break;
			 }
		 }
		 return PP;
	 }
	 


	 /**
	  * Overwrites the oldest entry once 100 have been written, since the write offset wraps to 0.
	  */
	 public void TouchHistSet(int TX,int TY,int TA,int TN,int ID){
		 TouchHist[TouchHistSetOff][0]=TX;
		 TouchHist[TouchHistSetOff][1]=TY;
		 TouchHist[TouchHistSetOff][2]=TA;
		 TouchHist[TouchHistSetOff][3]=TN;
		 TouchHist[TouchHistSetOff][4]=ID;
		 TouchHistT[TouchHistSetOff]=System.currentTimeMillis();
		 TouchHistSetOff++;
		 if(TouchHistSetOff>=TouchHistNum){
			 TouchHistSetOff=0;
		 }
	 }
	 
	 /**
	  * Slot of the newest write; before any write it gives 99, whose time is still Long.MAX_VALUE.
	  */
	 public int GetLastTouchHistSet(){
		 int Ret=TouchHistSetOff-1;
		 if(Ret<0){
			 Ret=TouchHistNum-1;
		 }
		 return Ret;
	 }
	 /**
	  * Returns the slot read, or -1 with X and Y set to -1. A read offset at the newest write, or
	  * on an entry older than it, is read and advanced; otherwise the offset is wound forward,
	  * wrapping, to the first entry not newer than the newest write. On an empty history offset 0
	  * and slot 99 both hold Long.MAX_VALUE, so the loop stops at once and -1 is returned.
	  */
	 public int TouchHistGet(){
		 int Ret=TouchHistGetOff;
		 int SS=GetLastTouchHistSet();
		 if((TouchHistGetOff != SS) && (TouchHistT[TouchHistGetOff] >= TouchHistT[SS])){
			 // 読み込み位置が最新の記録より新しくないところまで進める
			 while(true){
				 if(TouchHistGetOff>=TouchHistNum){
					 TouchHistGetOff=0;
				 }
				 if(TouchHistT[TouchHistGetOff] <= TouchHistT[SS]){
					 TouchHistGetX=-1;
					 TouchHistGetY=-1;
					 Ret=-1;
					 break;
				 }
				 TouchHistGetOff++;
			 }
		 } else {
			 TouchHistGetX=TouchHist[TouchHistGetOff][0];
			 TouchHistGetY=TouchHist[TouchHistGetOff][1];
			 TouchHistGetOff++;
			 if(TouchHistGetOff>=TouchHistNum){
				 TouchHistGetOff=0;
			 }
		 }
		 return Ret;
	 }
	 
	 
	 public int TouchHistGetX(){
		 return this.TouchHistGetX;
	 }
	 
	 public int TouchHistGetY(){
		 return this.TouchHistGetY;
	 }
	 
	 /**
	  * Advances the write offset, counting a lap on wrap, stores the point from the previously
	  * written slot (slot 0 before any write) as the old point, then the new event; with F true
	  * TouchAll handles it at once, otherwise the caller runs TouchAll later.
	  */
	 public void TouchSet(boolean F,int TX,int TY,int TA,int TN,int ID){
		 int OldPos=touchOff_W;
		 if(OldPos<0){
			 OldPos=0;
		 }
		 touchOff_W++;
		 if(touchOff_W>= TouchBuffNum){
			 touchOff_W=0;
			 touchOff_LW++;
		 }
		 
		 touchOld[touchOff_W][0] = touch[OldPos][0];
		 touchOld[touchOff_W][1] = touch[OldPos][1];
		 touch[touchOff_W][0] = TX;
		 touch[touchOff_W][1] = TY;
		 touchAction[touchOff_W]=TA;
		 touchNum[touchOff_W]=TN;
		 touchID[touchOff_W]=ID;
		 
		 
		 if(F){
			 TouchAll();
		 }
	 }
	 
	 /**
	  * Runs when the writer is a lap ahead or, on the same lap, not behind the reader. First
	  * event: reader 0, writer 0, laps 0 and 0, so it runs and the reader wraps to lap 1; the next
	  * TouchSet wraps the writer to lap 1, and with both at 0 it runs again. Before any TouchSet
	  * the writer is -1 and nothing runs.
	  */
	 public void TouchAll(){
		 int ii;
		 if((touchOff_LR < touchOff_LW) || (touchOff_R <= touchOff_W)){
			 
			TouchNow[0]=touch[touchOff_R][0];
			TouchNow[1]=touch[touchOff_R][1];
	    	 // タッチ処理
			for(ii=0 ; ii<TouchScrollOn.length ; ii++){
				TouchScroll(ii);
			}

	    	 for(ii=0 ; ii < TblTouchLook.length ; ii++){
				// ColiUper[ii]=-1, or a table naming itself, makes a table independent. Otherwise
				// table ii is skipped while the table it names registered a touch. The default of 0
				// makes every other table depend on table 0's state.
				if((this.ColiUper[ii] == -1) || (this.ColiUper[ii] == ii) || (this.TouchTblMainState[this.ColiUper[ii]]==false)){
	    			 TouchTblMainState[ii]=TouchTblMain(TblTouchLook[ii]);
				}
	    	 }
			 
			// Counts a lap on wrap so the comparison above stays valid.
			touchOff_R++;
			if(touchOff_R >= TouchBuffNum){
				touchOff_R=0;
				touchOff_LR++;
			}
			 
		 }
	 }	 
	 
	 /**
	  * Rectangle in POS_X/POS_Y terms that TouchTblMain clamps dragged rows of table No into.
	  */
	 public void SetMoveClip(int No,int LTX,int LTY,int RBX,int RBY){
		 MoveClipX1[No]=LTX;
		 MoveClipY1[No]=LTY;
		 MoveClipX2[No]=RBX;
		 MoveClipY2[No]=RBY;
	 }
	 
	 public void SetMoveClip(int No){					// 既定の範囲にセットする
		 SetMoveClip(No,0,0,230,370);
	 }
	 
	 // テーブル消す
	 public void DispTblInit(boolean MainF,int No){
		 // Unregisters table No without changing its rows.
		 TblTouchLook[No]=null;
	 }
	 
	 // テーブルのフラグと時間を初期化する
	 public void DispTblInit(int[] T){
		 T[7] &= ~IS_MOVEED;
		 T[6] = 0;
		 T[7] &= ~(PUSH_ON | PUSH_ON_MOVE | MOVEING_NOW);
		 if((T[7] & PUSH_VISIBLE_P) == PUSH_VISIBLE_P){
			 T[7] |= PUSH_NO_DISP;
		 } else {
			 if((T[7] & PUSH_INVISIBLE2) != PUSH_INVISIBLE2){
				 T[7] &= ~PUSH_NO_DISP;
			 }
		 }
	 }
	 
	 // テーブルの各要素を初期化する
	 public void DispTblInit(int[][] T){
		 if(T != null){
			 for(int ii=0 ; ii<T.length ; ii++){
				 DispTblInit(T[ii]);
			 }
		 }
	 }

	 // Noが範囲外ならテーブルの登録を外して-1を返す
	 public int TouchTbl(int[][] T,int No){
		 int i,ii;
		 if((No < 0) || (No >=this.TblTouchLook.length)){
			 for(ii=0 ; ii<this.TblTouchLook.length ; ii++){
				 if(TblTouchLook[ii] == T){
					 TblTouchLook[ii]=null;
				 }
			 }
			 i=-1;
		 } else {
			 if(TblTouchLook[No] != T){
				 TblTouchLook[No]=T;
				 DispTblInit(TblTouchLook[No]);
			 }
			 i=TblTouchRet[No];
			 if(TblTouchRet[No] > -1){
				 TblTouchRet[No]=-2;
			 } else if(TblTouchRet[No] == -1){
				 i=TblTouchSlideRet[No];
			 } else {
				TblTouchRet[No]=-1;
			 }
		 }
		 return i;
	 }
	 
	 // 押してからの経過時間 押していなければ0
	 public int GetMoveTime(int[] T){
		 int A;
		 int B;
		 if(T[TIM_WK] == 0){
			 B=0;
		 } else {
			 A=(int) System.currentTimeMillis();
			 B = A-T[TIM_WK];
		 }
		 return B;
	 }

	 
	 /**
	  * A negative image ID uses POS_W as a plain frame width; otherwise the drawn image width.
	  */
	 public int GetTblPosW(int[] T){
		 int WW;
		 if(T[0] < 0){
			 WW=T[POS_W];
		 } else {
			 WW=ImageGetWidthM(T);
		 }
		 return WW;
	 }

	 public int GetTblPosH(int[] T){
		 int HH;
		 if(T[0] < 0){
			 HH=T[POS_H];
		 } else {
			 HH=ImageGetHeightM(T);
		 }
		 return HH;
	 }
	 
	 /**
	  * With POS_CENTER, POS_X is an offset from the centred place: Disp_W 480, width 100 and POS_X
	  * 10 give 10 + 190 = 200.
	  */
	 public int GetTblPosX(int[] T){
		 int XX=T[POS_X];
		 if((T[7] & POS_CENTER) == POS_CENTER){
			 XX += (Disp_W-GetTblPosW(T))/2;
		 }
		 return XX;
	 }
	 
	 public int GetTblPosY(int[] T){
		 int YY=T[POS_Y];
		 if((T[7] & POS_CENTER) == POS_CENTER){
			 YY += (Disp_H-GetTblPosH(T))/2;
		 }
		 return YY;
	 }
	 // 矩形判定
	 public boolean ColiCheck(int[] T){
		 return ColiCheck(T,0,0);
	 }
	 /**
	  * Inclusive hit test of XT,YT against the row's drawn rectangle widened by AddX and AddY on
	  * each side; a side longer than 100 gets no margin, and a 0 by 0 row never hits. X 50, width
	  * 40 and AddX 20 hit X from 30 to 110. Sets COLICHECK_OK on a hit and clears it otherwise.
	  */
	 public boolean ColiCheck(int[] T,int AddX,int AddY,int XT,int YT){
		 int XX;
		 int YY;
		 int WW;
		 int HH;
		 boolean Ret=false;
		 	 XX=GetTblPosX(T);
			 YY=GetTblPosY(T);
			 WW=GetTblPosW(T);
			 HH=GetTblPosH(T);
			if(!((WW ==0) && (HH ==0))){
				 if(WW > 100){
				   AddX=0;
				 }
				 if(HH > 100){
				   AddY=0;
				 }
				 
				 if((	   (XT >= XX-AddX	)  	 && (XT <= XX+WW+AddX)
						&& (YT >= YY-AddY	) 	 && (YT <= YY+HH+AddY))){
					T[OPE_V] |= COLICHECK_OK;
					Ret=true;
				} else {
					 Ret=false;
				 }
			 } else {
				 Ret=false;
			 }
			 if(Ret==false){
				 T[OPE_V] &= (~COLICHECK_OK);
			 }
					
		 return Ret;
	 }
	 
	 /**
	  * Tests the point at the read offset of the touch buffer.
	  */
	 public boolean ColiCheck(int[] T,int AddX,int AddY){
		 return ColiCheck(T,AddX,AddY,touch[touchOff_R][0],touch[touchOff_R][1]);
	 }
	 
	 /**
	  * Distance between the two tracked pointers, 0 outside two-touch mode; also stores their
	  * midpoint, so (0,0) and (30,40) give 50 and centre (15,20).
	  */
	 public double GetTwoTouchDistance(){
		 double Ret=0;
		 if(TwoTouchMode != 0){
			 int XX = TwoTouchPos[1][0] - TwoTouchPos[0][0];
			 int YY = TwoTouchPos[1][1] - TwoTouchPos[0][1];
			 Ret=Math.sqrt((XX*XX)+(YY*YY));
			 TwoTouchCenterPos[0] =TwoTouchPos[0][0]+XX/2;
			 TwoTouchCenterPos[1] =TwoTouchPos[0][1]+YY/2;
		 }
		 return Ret;
	 }
	 /**
	  * Squared distance without the root, 2500 for the same points; updates the midpoint the same
	  * way.
	  */
	 public float GetTwoTouchDistanceNonSQR(){
		 float Ret=0;
		 if(TwoTouchMode != 0){
			 int XX = TwoTouchPos[1][0] - TwoTouchPos[0][0];
			 int YY = TwoTouchPos[1][1] - TwoTouchPos[0][1];
			 Ret=(float)(XX*XX+YY*YY);
			 TwoTouchCenterPos[0] =TwoTouchPos[0][0]+XX/2;
			 TwoTouchCenterPos[1] =TwoTouchPos[0][1]+YY/2;
		 }
		 return Ret;
	 }

	 /**
	  * Updates the tracked point whose pointer ID matches, checking slot 0 first; no match changes
	  * nothing.
	  */
	 public void SetTwoTouchPos(int Id){
		 int ii,yy;
		 for(ii=0 ; ii<2 ; ii++){
			 if(eventID[ii] ==  Id){
				 for(yy=0 ; yy<2 ; yy++){
					 TwoTouchPos[ii][yy] = touch[touchOff_R][yy];
				 }
				 break;
			 }
		 }
		 return;
	 }
	 
	 /**
	  * Binds tracked slot No to the pointer ID of the event at the read offset and takes its
	  * position.
	  */
	 public void InitTwoTouchPos(int No){
		 eventID[No]=touchID[touchOff_R];
		 SetTwoTouchPos(eventID[No]);

		 return;
	 }
	 
	 /**
	  * Read-and-clear, so a release seen by TouchTblMain for table No is reported once.
	  */
	 public boolean IsTouchActUP(int No){
		 boolean Ret=IsTouchUP[No];
		 IsTouchUP[No]=false;
		 return Ret;
	 }


	 /**
	  * Stamps the press time for GetMoveTime and sets PUSH_ON (tap candidate) and PUSH_ON_MOVE
	  * (finger still on the row).
	  */
	 public void InitPushTime(int[] T){
		 T[7] &= ~MOVEING_NOW;
		 T[6] = (int) System.currentTimeMillis();
		 T[7] |= (PUSH_ON | PUSH_ON_MOVE);
	 }
	 
	 // 登録テーブルのタッチ判定 タッチに反応したらtrue
	public boolean TouchTblMain(int[][] T){
		int i;
		int ii;
		int No=0;
		boolean SlideSetF;
		boolean Ret;
		boolean InvF=false;
		double Len;
		boolean MoveF;
		int MoveSX,MoveSY;

		MoveF=false;
		SlideSetF=false;
		Ret=false;
		if(T != null){
			// An unregistered table leaves No at 0 and uses slot 0's state.
			for(ii=0 ; ii<TblTouchLook.length ; ii++){
				if(T == TblTouchLook[ii]){
					No=ii;
					break;
				}
			}
			TblTouchRet[No]=-1;
			
			if(touchAction[touchOff_R] == 1){	// ACTION_UP
				IsTouchUP[No]=true;
			}
			MoveSX=TouchStart[0]-touch[touchOff_R][0];
			MoveSY=TouchStart[1]-touch[touchOff_R][1];

			if(MoveSX<0){
				MoveSX *= -1;
			}
			if(MoveSY<0){
				MoveSY *= -1;
			}
			MoveSX = (MoveSX*MoveSX);
			MoveSY = (MoveSY*MoveSY);
			// Squared distance, compared with 20*20 below: a move of 12 and 16 pixels gives 400
			// and counts as moved.
			Len=MoveSX + MoveSY;
			
			for(i=T.length-1 ; i >= 0 ; i--){
				if(LooseColiCheck(T[i])){
					// 画面外なのでスキップ
				} else {
					// Rows with RET_VL -1 and none of the move or press visibility bits do not
					// react.
					if((T[i][5] == -1) && ((T[i][7] & MOVE_ABLE_X) != 1) && ((T[i][7] & MOVE_ABLE_Y)!=MOVE_ABLE_Y)
							&& ((T[i][OPE_V] & PUSH_VISIBLE_P) !=PUSH_VISIBLE_P) && ((T[i][OPE_V] & PUSH_INVISIBLE) !=PUSH_INVISIBLE)
							&& ((T[i][OPE_V] & PUSH_INVISIBLE2) !=PUSH_INVISIBLE2)){
						// タッチに反応しない
					} else {
						switch(touchAction[touchOff_R]){
		
						case 0:	// ACTION_DOWN
							TwoTouchMode=0;
							InitTwoTouchPos(0);
							if(ColiCheck(T[i])){
								InitPushTime(T[i]);
								TouchStart[0] = (int)(touch[touchOff_R][0]);
								TouchStart[1] = (int)(touch[touchOff_R][1]);
								
								// InvF hides only the first PUSH_INVISIBLE or PUSH_INVISIBLE2 row
								// hit; later such rows fall to the else branch, which shows them
								// unless they carry PUSH_INVISIBLE2.
								if((((T[i][OPE_V] & PUSH_INVISIBLE) ==PUSH_INVISIBLE) || ((T[i][OPE_V] & PUSH_INVISIBLE2) ==PUSH_INVISIBLE2))&& (InvF==false)){			// タッチしたら消えるように
									T[i][OPE_V] |= PUSH_NO_DISP;
									InvF=true;
								} else {
									if((T[i][OPE_V] & PUSH_INVISIBLE2) !=PUSH_INVISIBLE2){
										T[i][OPE_V] &= ~PUSH_NO_DISP;
									}
								}
								// Checking for -1 keeps the first TOUCH_RET row hit; SlideSetF
								// does the same for slide rows.
								if(((T[i][7] & TOUCH_RET) != 0) &&  (TblTouchRet[No]==-1)){
									TblTouchRet[No]=(int) T[i][5];
								}
								if(((T[i][7] & TOUCH_SLIDE_RET) != 0) &&  (SlideSetF==false)){
									TblTouchSlideRet[No]=(int) T[i][5];
									SlideSetF=true;
								}
								Ret=true;
							}
							break;

						case 1:	// ACTION_UP
							T[i][OPE_V] &= ~MOVEING_NOW;
							if((T[i][OPE_V] & TOUCH_SLIDE_RET) != 0){
								TblTouchSlideRet[No]=-1;
							}
							if((T[i][OPE_V] & TOUCH_RET) != 0){
								// A TOUCH_RET row reports on release only while PUSH_ON_MOVE shows
								// the finger stayed on it, and records the release point.
								if(((T[i][OPE_V] & PUSH_ON_MOVE) !=0) && (TblTouchRet[No]==-1)){
									TblTouchRet[No]=(int) T[i][5];
									TblTouchRetX[No]=touch[touchOff_R][0];
									TblTouchRetY[No]=touch[touchOff_R][1];
								}
								eventID[0]=0;
								TwoTouchMode=0;
								DispTblInit(T[i]);
							} else if((T[i][OPE_V] & PUSH_ON) !=0){
									// A tap counts only with one pointer, under 20 pixels of
									// travel and nothing already pending; a row flagged as moved
									// gives -2 instead of its value.
									if((TwoTouchMode==0) && (Len < 20*20) && TblTouchRet[No]==-1){
										if((T[i][7] & IS_MOVEED) != IS_MOVEED){
											TblTouchRet[No]=(int)T[i][5];
										} else{
											TblTouchRet[No]=-2;
										}
								}
								// タッチ終了処理
								eventID[0]=0;
								TwoTouchMode=0;
								DispTblInit(T[i]);
							} else if ((T[i][OPE_V] & PUSH_INVISIBLE) ==PUSH_INVISIBLE){		// タッチで消えるものはタッチアップで見えるように
								T[i][OPE_V] &= ~PUSH_NO_DISP;
							}
							if((T[i][OPE_V] & PUSH_VISIBLE_P) ==PUSH_VISIBLE_P){		// タッチで見えるものはタッチアップで消す
								T[i][OPE_V] |= PUSH_NO_DISP;
							}
							T[i][OPE_V] &= ~PUSH_ON_MOVE;
							break;
		
						case 2:	// ACTION_MOVE
							if(TwoTouchMode==3){
								// 片方を離した後は何もしない
							} else if(TwoTouchMode!=0){
								TwoTouchMode=2;		// 2点で移動中 座標を更新
								SetTwoTouchPos(touchID[touchOff_R]);
							} else {
								// Rows without TOUCH_SLIDE_RET ignore moves under 20 pixels from
								// the press start, so a small wobble leaves PUSH_ON set and the
								// release can still count as a tap.
								if(((T[i][7] & TOUCH_SLIDE_RET) == 0) && (Len < 20*20)){
									// 開始点からほとんど動いていない
								} else {
									boolean CheckTOUCH_RET=false;
									int AddNumX=20;
									int AddNumY=20;
									
									// Slide rows are hit-tested exactly; others get 20 pixels of
									// margin so a drag may wander past the edge.
									if((T[i][7] & TOUCH_SLIDE_RET) != 0){
										AddNumX=0;
										AddNumY=0;
									}
									if(ColiCheck(T[i],AddNumX,AddNumY)){
										T[i][OPE_V] &= ~PUSH_ON;		// 動いたので押下扱いを解除
										if(((T[i][OPE_V] & PUSH_INVISIBLE) ==PUSH_INVISIBLE) && (InvF==false)){
											T[i][OPE_V] &= ~PUSH_NO_DISP;	// 見えるようにする
											InvF=true;
										}
										// MoveF lets only the first movable row hit be dragged for
										// this event.
										if((((T[i][OPE_V] & MOVE_ABLE_X)==1) || ((T[i][OPE_V] &MOVE_ABLE_Y)==MOVE_ABLE_Y)) && (MoveF == false)){		// 動ける
											T[i][OPE_V] |= MOVEING_NOW;
											Ret=true;
											// Until MoveStartTime has passed the row is marked
											// moving but not moved; the break leaves the switch,
											// so no return value is recorded for it.
											if(GetMoveTime(T[i]) < MoveStartTime){
												break;
											}
											int XX0 = T[i][POS_X];
											int YY0 = T[i][POS_Y];
											int XX1,YY1;		// 中心配置のときのクリップ範囲のずれ
											// Moves by this event's change: old X 100, new X 110
											// and POS_X 40 give 50.
											XX0 -= (touchOld[touchOff_R][0]-touch[touchOff_R][0]);
											YY0 -= (touchOld[touchOff_R][1]-touch[touchOff_R][1]);
											XX1=0;
											YY1=0;
											// Centred rows hold offsets from the display centre,
											// so the clip shifts by half the display: Disp_W 480
											// moves the X bounds by -240.
											if((T[i][7] & POS_CENTER) == POS_CENTER){
												XX1=Disp_W*-1/2;
												YY1=Disp_H*-1/2;
											}
											if(XX0 < MoveClipX1[No] + XX1){
												XX0 = MoveClipX1[No] + XX1;
											} else if(XX0 > MoveClipX2[No] + XX1){
												XX0 = MoveClipX2[No] + XX1;
											}
											if(YY0 < MoveClipY1[No] + YY1){
												YY0 = MoveClipY1[No] + YY1;
											} else if(YY0 > MoveClipY2[No] + YY1){
												YY0 = MoveClipY2[No] + YY1;
											}
											
											T[i][OPE_V] |= IS_MOVEED;		// 動きましたよ
											if((T[i][7] & MOVE_ABLE_X)==1){
												T[i][POS_X]=XX0;
											}
											if((T[i][7] &MOVE_ABLE_Y)==MOVE_ABLE_Y){
												T[i][POS_Y]=YY0;
											}
											MoveF=true;
										}
										CheckTOUCH_RET=true;
									} else {
										// Leaving the row while the finger was on it clears
										// PUSH_ON_MOVE and lets a TOUCH_RET row report at that
										// point.
										if((T[i][7] & PUSH_ON_MOVE) == PUSH_ON_MOVE){		// 範囲外に出たら解除
											T[i][OPE_V] &= ~PUSH_ON_MOVE;
											CheckTOUCH_RET=true;
										}
									}
									if(CheckTOUCH_RET){
										if(((T[i][7] & TOUCH_RET) != 0) && (TblTouchRet[No]==-1)){
											TblTouchRet[No]=(int) T[i][5];
											TblTouchRetX[No]=touch[touchOff_R][0];
											TblTouchRetY[No]=touch[touchOff_R][1];
										}
										if(((T[i][7] & TOUCH_SLIDE_RET) != 0) && (SlideSetF==false)){
											SlideSetF=true;
											TblTouchSlideRet[No]=(int) T[i][5];
										}
									}
								}
							}
							break;
						case 5:	// ACTION_POINTER_DOWN
							InitTwoTouchPos(1);
							// Two-touch mode starts only with exactly two pointers down.
							if(touchNum[touchOff_R]==2){
								TwoTouchMode=1;
							}
							break;
						case 6:	// ACTION_POINTER_UP
							eventID[0]=0;
							eventID[1]=0;
							// Mode 3 blocks moves until the next down resets it to 0.
							TwoTouchMode=3;
							break;
							
							
						default:
							// Other actions, such as cancel, end the press and restore the row's
							// press visibility.
							T[i][TIM_WK] = 0;
							T[i][OPE_V] =  T[i][OPE_V]&(~PUSH_ON);
							if((T[i][OPE_V] & PUSH_VISIBLE_P) ==PUSH_VISIBLE_P){		// タッチで見えるものは消す
								T[i][OPE_V] |= PUSH_NO_DISP;
							} else if( (T[i][OPE_V] & PUSH_INVISIBLE)==PUSH_INVISIBLE){		// タッチで消えるものは見えるように
								T[i][OPE_V] &= ~PUSH_NO_DISP;
							}
							break;

						}
						
						
						// 2点タッチの場合対応
						if((TwoTouchMode>0)
						   && ((T[i][7] & TOUCH_RET) != 0)  && (TblTouchRet[No]==-1)	// タッチリターンするフラグがたってて、まだリターンされていない状態
					        && (ColiCheck(T[i]))){
							// While two-touch is active, a TOUCH_RET row under the current point
							// reports even without a tap.
							TblTouchRet[No]=(int) T[i][5];
						}
					}
				}
			}
			
			if(SlideSetF == false){
				// No slide row was hit for this event, so no slide value is kept.
				TblTouchSlideRet[No]=-1;
			}
		}
		return Ret;
	}
	
	
	/**
	 * Clears pending values and state for slot No, so ColiUper no longer sees it as touched.
	 */
	public void InitTouchTbl(int No){
		TblTouchRet[No]=-1;
		TblTouchSlideRet[No]=-1;
		TouchTblMainState[No]=false;
	}
	
	 /**
	  * Down, move and pointer down count as touching; up, pointer up and other actions do not, and
	  * an exception is printed and gives false.
	  */
	 public boolean IsTouch(){
		 try{
			switch(touchAction[touchOff_R]){
			case 0:	// ACTION_DOWN
				return true;
			case 2:	// ACTION_MOVE
				return true;
			case 5:	// ACTION_POINTER_DOWN
				return true;
			}
		 } catch (Exception e){
			 e.printStackTrace();
		 }
		return false;
	 }
	 
	 /**
	  * NoTouch (-1) when no finger is down, else the coordinate (0 for X, 1 for Y).
	  */
	 public int GetNowTouchPos(int XY){
		 int Ret=NoTouch;
		 if(IsTouch()){
			 Ret=touch[touchOff_R][XY];
		 }
		 return Ret;
	 }
	 
	/**
	 * Last buffered coordinate whatever the action.
	 */
	public int GetTouchPosLast(int XY){
		return touch[touchOff_R][XY];
	}
	 
	 public int GetTouchRetPosX(int No){
		 return TblTouchRetX[No];
	 }

	 public int GetTouchRetPosY(int No){
		 return TblTouchRetY[No];
	 }
	 
	 public int GetNowTouchPosX(){
		 return GetNowTouchPos(0);
	 }
	 
	 public int GetNowTouchPosY(){
		 return GetNowTouchPos(1);
	 }
	 
	 public int GetNowTouchPosX(int[] T){
		 return GetNowTouchPosX(GetNowTouchPosX(),T);
	 }

	 public int GetNowTouchPosY(int[] T){
		 return GetNowTouchPosY(GetNowTouchPosY(),T);
	 }
	 
	 /**
	  * Converts a screen coordinate into one relative to a centred row's left edge: Disp_W 480,
	  * POS_X 0 and width 100 put the edge at 190, so 200 gives 10. Non-centred rows return KEY
	  * unchanged, and NoTouch gives 0.
	  */
	 public int GetNowTouchPosX(int KEY,int[] T){
		 int Ret;
		 if(KEY == NoTouch){
			 Ret=0;
		 } else {
			 Ret=KEY;
			 if((T[7] & POS_CENTER) == POS_CENTER){
				 Ret=KEY-(Disp_W/2+T[1]-ImageGetWidth(T)/2);
			 }
		 }
		 return Ret;
	 }

	 public int GetNowTouchPosY(int KEY,int[] T){
		 int Ret;
		 if(KEY == NoTouch){
			 Ret=0;
		 } else {
			 Ret=KEY;
			 if((T[7] & POS_CENTER) == POS_CENTER){
				 Ret=KEY-(Disp_H/2+T[2]-ImageGetHeight(T)/2);
			 }
		 }
		 return Ret;
	 }

	/**
	 * Drops references in both caches without recycling, unlike FreeImageAdd.
	 */
	public void FreeImageAll(){
		if(image != null){
			for(int Count=0 ; Count<image.length ; Count++){
				image[Count]=null;
			}
		}
		if(imageAdd != null){
			for(int Count=0 ; Count<imageAdd.length ; Count++){
				imageAdd[Count]=null;
			}
		}
	}
	/**
	 * Recycles and empties one imageAdd slot; an exception from recycle still empties it. imageAdd
	 * must already exist.
	 */
	public void FreeImageAdd(int No){
		if(imageAdd[No] != null){
			try{
				imageAdd[No].recycle();
				imageAdd[No] = null;
			}catch(Exception e){
				imageAdd[No] = null;
			}
		}
	}
	
	public void MakeAddBitMapClear(){
		this.imageAdd = null;
	}
	
	/**
	 * Replaces imageAdd with Num empty slots, dropping the old bitmaps without recycling; a
	 * negative Num changes nothing.
	 */
	public void MakeAddBitMap(int Num,int TopNo){
		if(Num >= 0){
			MakeAddBitMapClear();
			imageAdd = new Bitmap[Num];
			F_NameAddTop=TopNo;
		}
	}
	
	public void MakeAddBitMap(int Num){
		MakeAddBitMap(Num,-1);
	}
	
	/**
	 * Resizes imageAdd to Off+AddNum, keeping the first Off slots (fewer if the array is shorter).
	 * TopNo is lowered by Off so slot Off loads resource TopNo: Off 10 and TopNo R make slot 10
	 * load R and slot 11 load R+1.
	 */
	public void MakeAddBitMapAdd(int Off,int AddNum,int TopNo){
		Bitmap[] Tmp;
		int Count,OffC;
		Tmp = new Bitmap[Off];
		OffC =Off;
		if(OffC > imageAdd.length){
			for(Count=0 ; Count < Off ; Count++){
				Tmp[Count]=null;
			}
			OffC=imageAdd.length;
		}
		for(Count=0 ; Count < OffC ; Count++){
			Tmp[Count]=imageAdd[Count];
		}
		if(TopNo >= 0){
			TopNo -= Off;
		}
		MakeAddBitMap(Off+AddNum,TopNo);
		for(Count=0 ; Count < OffC ; Count++){
			imageAdd[Count]=Tmp[Count];
		}
	}
	 
	public void MakeAddBitMapAdd(int Off,int AddNum){
		MakeAddBitMapAdd(Off,AddNum,-1);
	}
	
public void MakeAddBitMapSet(byte[] data, int No, float hh, int WH,float RH,float RV) {
	MakeAddBitMapSet( data,  No,  hh,WH,gra.EffectNON, RH, RV);
}

public void MakeAddBitMapSet(byte[] data, int No, float hh, int WH, int Effect,float RH,float RV) {
	FreeImageAdd(No);
	imageAdd[No]=gra.getImage(data, hh, WH,Effect,RV, RH);
}

/**
 * SizeUse tells gra.getImage whether a size other than 1 or a rotation other than 0 is set.
 */
public void MakeAddBitMapSet(byte[] data, int No, int Effect) {
	boolean SizeUse = false;
	if(MakeAddBitMapSizeGetW() != 1){
		SizeUse = true;
	}
	if(MakeAddBitMapSizeGetH() != 1){
		SizeUse = true;
	}
	if(MakeAddBitMapRotGet() != 0){
		SizeUse = true;
	}
	FreeImageAdd(No);
	imageAdd[No]=gra.getImage(data,SizeUse,Effect);
}


/**
 * Sets gra's size to Size for this one load and back to 1 afterwards, so later loads are
 * unaffected.
 */
public void MakeAddBitMapSet(byte[] data, int No,float Size) {
	MakeAddBitMapSizeSet(Size);
	MakeAddBitMapSet( data,  No);
	MakeAddBitMapSizeSet();
}

public void MakeAddBitMapSet(byte[] data, int No) {
	MakeAddBitMapSet(data,No,gra.EffectNON);
}




public void MakeAddBitMapSet(Bitmap data, int No, float hh,int WH) {
	MakeAddBitMapSet(data, No, hh, WH,gra.EffectNON, 1, 1);
}

public void MakeAddBitMapSet(Bitmap data, int No, float hh, int WH, int Effect,float RH,float RV) {
	FreeImageAdd(No);
	imageAdd[No]=gra.getImage(data, hh, WH,Effect,RV,RH);
}


public void MakeAddBitMapSet(Bitmap data, int No, float Size) {
	MakeAddBitMapSizeSet(Size);
	MakeAddBitMapSet( data,  No);
	MakeAddBitMapSizeSet();
}

public void MakeAddBitMapSet(Bitmap data, int No) {
	MakeAddBitMapSet(data,No,gra.EffectNON);
}

public void MakeAddBitMapSet(Bitmap data, int No,int Effect) {
	FreeImageAdd(No);
	System.gc();
	imageAdd[No]=gra.getImage(data,Effect);
}



/**
 * Fills slot No with a blank, fully transparent ARGB_8888 bitmap of WW by HH, stored under size
 * Size.
 */
public void MakeAddBitMapSet(int WW, int HH,int No,float Size) {
	Bitmap data;
	data=Bitmap.createBitmap(WW, HH, Bitmap.Config.ARGB_8888);
	MakeAddBitMapSizeSet(Size);
	MakeAddBitMapSet( data,  No);
	MakeAddBitMapSizeSet();
}


public void MakeAddBitMapSet(int id, int No) {
	FreeImageAdd(No);
	imageAdd[No]=gra.getImage(res, id);
}

public void MakeAddBitMapSet(int id, int No, float hh, int WH) {
	FreeImageAdd(No);
	imageAdd[No]=gra.getImage(res, id, hh, WH);
}


public void MakeAddBitMapSet(int id, int No,float Size) {
	MakeAddBitMapSizeSet(Size);
	FreeImageAdd(No);
	imageAdd[No]=gra.getImage(res, id);
	MakeAddBitMapSizeSet();
}



/**
 * Loads resource id under size Size and replaces pixels equal to Scolor with Dcolor before storing
 * it.
 */
public void MakeAddBitMapOneColor(int id, int No,float Size,int Scolor,int Dcolor) {
	MakeAddBitMapSizeSet(Size);
	FreeImageAdd(No);
	imageAdd[No]=MakeAddBitMapOneColor(gra.getImage(res, id),Scolor,Dcolor);
	MakeAddBitMapSizeSet();
}


public void MakeAddBitMapColor(int id, int No,float Size,int CC,int NC) {
	MakeAddBitMapSizeSet(Size);
	FreeImageAdd(No);
	imageAdd[No]=MakeAddBitMapColor(gra.getImage(res, id),CC,NC);
	MakeAddBitMapSizeSet();
}




// 合成
public void ConpositAddBitMap(int Down,int Uper,int Set,int DX,int DY,int UX,int UY,int WW,int HH) {
	// Draws Down at DX,DY then Uper at UX,UY on a new WW by HH bitmap; the result is built before
	// slot Set is freed, so Down or Uper may be slot Set itself.
	Bitmap DB=GetBitmap(Down);
	Bitmap UB=GetBitmap(Uper);
	Bitmap BB;
	int[][] DPos=new int[1][2];
	int[][] UPos=new int[1][2];
	
	DPos[0][0]=DX;
	DPos[0][1]=DY;
	UPos[0][0]=UX;
	UPos[0][1]=UY;
	
	
	BB=ConpositBitmap(DB,UB,WW,HH,DPos,UPos);
	FreeImageAdd(Set);
	imageAdd[Set]=BB;
}

// 合成
public void ConpositAddBitMap(int Down,int Uper,int Set) {
	Bitmap DB=GetBitmap(Down);
	Bitmap UB=GetBitmap(Uper);
	Bitmap BB;
	int[][] DPos=new int[1][2];
	int[][] UPos=new int[1][2];
	
	DPos[0][0]=0;
	DPos[0][1]=0;
	UPos[0][0]=0;
	UPos[0][1]=0;
	
	
	// Output takes Down's size, so Down must load.
	BB=ConpositBitmap(DB,UB,DB.getWidth(),DB.getHeight(),DPos,UPos);
	FreeImageAdd(Set);
	imageAdd[Set]=BB;
}

// 幅を合わせて読み込み、上の画像を下端に揃えて合成
public void ConpositAddBitMap(int Down,int Uper,int Set,int WW,int HH) {
	Bitmap DB=gra.getImage(res,Down,WW,1);
	Bitmap UB=gra.getImage(res,Uper,WW,1);
	Bitmap BB;
	int[][] DPos=new int[1][2];
	int[][] UPos=new int[1][2];
	
	DPos[0][0]=0;
	DPos[0][1]=0;
	UPos[0][0]=0;
	// Bottom-aligns the upper image: HH 300 and an 80-pixel-high image give Y 220.
	UPos[0][1]=HH-UB.getHeight();
	
	
	BB=ConpositBitmap(DB,UB,WW,HH,DPos,UPos);
	FreeImageAdd(Set);
	imageAdd[Set]=BB;
}

// 合成
public void ConpositAddBitMap(int Down,int Uper,int Set,int[][] UPos,int WW,int HH) {
	ConpositAddBitMap(GetBitmap(Down), GetBitmap(Uper), Set, UPos, WW, HH);
}
public void ConpositAddBitMap(Bitmap DB,Bitmap UB,int Set,int[][] UPos,int WW,int HH) {
	int[][] DPos=new int[1][2];
	
	DPos[0][0]=0;
	DPos[0][1]=0;
	Bitmap BB;
	
	BB=ConpositBitmap(DB,UB,WW,HH,DPos,UPos);
	FreeImageAdd(Set);
	imageAdd[Set]=BB;
}


/**
 * Draws Down at each DPos point then Uper at each UPos point, so Uper lies on top; a null image is
 * skipped, leaving a transparent WW by HH bitmap if both are null.
 */
public Bitmap ConpositBitmap(Bitmap Down,Bitmap Uper,int WW,int HH,int[][] DPos,int[][] UPos ) {
	Bitmap newBitmap;
	int ii;
    int XX,YY;

    	newBitmap=Bitmap.createBitmap(WW, HH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap); 

        if(Down != null){
            for(ii=0 ; ii<DPos.length ; ii++){
            	XX=DPos[ii][0];
            	YY=DPos[ii][1];
            	canvas.drawBitmap(Down, XX, YY, null);        		
            }
        }
        if(Uper != null){
            for(ii=0 ; ii<UPos.length ; ii++){
            	XX=UPos[ii][0];
            	YY=UPos[ii][1];
            	canvas.drawBitmap(Uper, XX, YY, null);           		
            }
        }
        
        return newBitmap;
}


// テーブルを描いて合成
public void ConpositAddBitMap( int Set,int[][] DPos,int WW,int HH) {
	Bitmap BB;
	BB=ConpositBitmap(DPos,WW,HH);
	FreeImageAdd(Set);
	imageAdd[Set]=BB;
}

/**
 * Renders the table at display size through DispTblD with the stored Paint; a null table gives
 * null.
 */
public Bitmap ConpositBitmap(int[][] DPos,int WW,int HH) {
	Bitmap newBitmap;
    
	if(DPos == null){
		newBitmap=null;
	} else {
    	newBitmap=Bitmap.createBitmap(this.Disp_W, this.Disp_H, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap); 
        
        DispTblD(canvas,DPos);
	}
        
	return newBitmap;
}


// 重ねて合成
public void ConpositAddBitMapS(int [] DownS,int Set) {
	// Draws each DownS image over slot Set's bitmap in order at Set's size, then replaces slot
	// Set.
	int ii;
	Bitmap SS=GetBitmap(Set);
	Bitmap newBitmap;
	newBitmap=Bitmap.createBitmap(SS.getWidth(), SS.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(newBitmap); 
	
    canvas.drawBitmap(SS, 0, 0, null); 
    for(ii=0 ; ii<DownS.length ; ii++){
    	canvas.drawBitmap(GetBitmap(DownS[ii]),0,0, null); 
    }
    FreeImageAdd(Set);
    imageAdd[Set]=newBitmap;
}

// 重ねて合成
public void ConpositAddBitMap(int Down,int Set) {
	Bitmap SS;
	Bitmap newBitmap;

	// -1 for either slot leaves everything as it is.
	if((Down == -1)||(Set==-1)){
		
	} else {
		SS=GetBitmap(Set);
		newBitmap=Bitmap.createBitmap(SS.getWidth(), SS.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newBitmap); 
		
		canvas.drawBitmap(SS, 0, 0, null); 
		canvas.drawBitmap(GetBitmap(Down),0,0, null); 
		FreeImageAdd(Set);
		imageAdd[Set]=newBitmap;
	}
}


  /**
   * Copies a region into a new bitmap, shrinking width and height so the region stops at the
   * bitmap edge: 100 wide with SX 80 and DW 50 gives width 20. An empty region or negative start
   * gives null.
   */
  public Bitmap MakeBitMapClip(Bitmap S_BMP,int SX,int SY,int DW,int DH){
	  int SS;
	  if(SX+DW >= S_BMP.getWidth()){
		  SS=S_BMP.getWidth()-SX;
	  } else {
		  SS=DW;
	  }
	  DW=SS;
	  if(SY+DH >= S_BMP.getHeight()){
		  SS=S_BMP.getHeight()-SY;
	  } else {
		  SS=DH;
	  }
	  DH=SS;
	  
	  Bitmap D_BMP;
	  if((DW>0) && (DH>0) && (SX>=0) && (SY>=0)){
			 int PWk[]=new int[DW*DH];
			 S_BMP.getPixels(PWk, 0, DW, SX, SY, DW, DH);
			   D_BMP=Bitmap.createBitmap(DW, DH, Bitmap.Config.ARGB_8888);
			   D_BMP.setPixels(PWk, 0, DW, 0, 0, DW, DH);
	  } else {
			   D_BMP=null;
	  }
	  return D_BMP;
  }
  
  
  
	/**
	 * Alpha comes from the source pixel's lowest byte, the blue channel: 0xFF0000C0 becomes alpha
	 * 0xC0 with CC's colour.
	 */
	public Bitmap MakeAddBitMapColor(Bitmap img,int CC,int NC){		// NC以外の色をCCに置き換え、下位8ビットをアルファにする
		Bitmap R_BMP;
		int XX,YY;
		int WW,HH;
		int Alph;
		int PWk[];
		R_BMP=img.copy(Bitmap.Config.ARGB_8888,true);
		WW=R_BMP.getWidth();
		HH=R_BMP.getHeight();
		PWk = new int[WW*HH];
		R_BMP.getPixels(PWk, 0, WW, 0, 0, WW, HH);
		for(YY=0 ; YY<HH ; YY++){
			 for(XX=0 ; XX<WW ; XX++){
			 	 Alph=PWk[YY*WW+XX] &0xFF;
				 if(PWk[YY*WW+XX] != NC){
					 PWk[YY*WW+XX]=CC;
				 } else {
					 PWk[YY*WW+XX]=PWk[YY*WW+XX];
				 }
			 	 PWk[YY*WW+XX] &= 0x00FFFFFF;
			 	 PWk[YY*WW+XX] |= (Alph<<24);
			 }
		 }
		 R_BMP.setPixels(PWk, 0, WW, 0, 0, WW, HH);
		return R_BMP;
	}
  

	
	
	
  /**
   * Replaces each pixel exactly equal to ChangeColor, alpha included, in a new ARGB_8888 bitmap;
   * other pixels are copied.
   */
  public Bitmap MakeAddBitMapOneColor(Bitmap S_BMP,int ChangeColor,int SetColor){
	  int XX,YY;
	  int WW,HH;
	  WW=S_BMP.getWidth();
	  HH=S_BMP.getHeight();
	  int PWk[]=new int[WW*HH];
	  S_BMP.getPixels(PWk, 0, WW, 0, 0, WW, HH);
	  for(YY=0 ; YY<HH ; YY++){
		  for(XX=0 ; XX<WW ; XX++){
			  if(PWk[YY*WW+XX] == ChangeColor){
				  PWk[YY*WW+XX] = SetColor;
			  }
		  }
	  }
	  System.gc();
	  Bitmap D_BMP=Bitmap.createBitmap(WW, HH, Bitmap.Config.ARGB_8888);
	  D_BMP.setPixels(PWk, 0, WW, 0, 0, WW, HH);
	  return D_BMP;
  }

  /**
   * Builds an ARGB_8888 bitmap from a row-major pixel array of WW*HH entries.
   */
  public Bitmap MakeBitmap(int PWk[],int WW,int HH){
	  Bitmap BMP;
	Bitmap.createBitmap(WW,HH, Bitmap.Config.ARGB_8888);
	BMP=Bitmap.createBitmap(WW, HH, Bitmap.Config.ARGB_8888);
	if(PWk == null){
			Log.d("KIT","Pic="+PWk );
		}
	BMP.setPixels(PWk, 0, WW, 0, 0, WW, HH);
	return BMP;
  }

/**
 * Keeps SetColor's RGB with alpha equal to the larger of the destination alpha and Alph: 0x40
 * against 0x80 gives 0x80, so repeated stamps never lower alpha.
 */
public int CheckAlph(int DestColor,int SetColor,int Alph){
	int AA = ((DestColor >> 24) & 0xFF);
	if(AA > Alph){
		Alph=AA;
	}
	Alph = Alph << 24;
	SetColor &= (0x00FFFFFF);
	SetColor |= Alph;
	return SetColor;
}

/**
 * Like CheckAlph, but SetColor -1 becomes 0xFFF0F0F0, and Neo 0xFF or a destination of -1 forces
 * opaque white 0xFFFFFFFF.
 */
public int CheckAlphC(int DestColor,int SetColor,int Alph,int Neo){
	int AA;
	int ConstColor=0xFFF0F0F0;
	if(SetColor == -1){
		SetColor = ConstColor;
	}
	if((Neo == 0xff) || (DestColor == -1)){
		SetColor=0xFFFFFF;
		Alph=0xFF;
	} else {
		AA = ((DestColor >> 24) & 0xFF);
		if(AA > Alph){
			Alph=AA;
		}
	}
	Alph = Alph << 24;
	SetColor &= (0x00FFFFFF);
	SetColor |= Alph;
	return SetColor;
}


/**
 * Stamps SrcBmp into DesWk at DesXX,DesYY, centred when CentF, cropping at the edges; HR_F mirrors
 * it. Type -1 writes SetColor where the source is transparent; 0 writes SetColor where the source
 * differs from NoChangeColor; 1 and 2 do that with alpha 0xFF minus the source's blue byte (0x30
 * gives 0xCF) through CheckAlph or CheckAlphC, 2 passing the green byte as Neo; 3 and 4 copy
 * non-transparent source pixels. A null source returns null.
 */
public int[] MergeBitMapColorMain(int DesWk[],int DesWW,int DesHH,Bitmap SrcBmp,int DesXX,int DesYY,boolean CentF,int NoChangeColor,int SetColor,int Type,boolean HR_F){
	int SrcWkOff;
	int DesWkOff;
    int SrcXX,DesXX_Off;
    int SrcYY,DesYY_Off;
    int SrcXX_Off;
    int SrcYY_Off;
    int SrcWW;
    int SrcHH;
	
	
	if(SrcBmp==null){
		DesWk=null;
	} else {
	  SrcWW=SrcBmp.getWidth();
	  SrcHH=SrcBmp.getHeight();
	  if(CentF){
		  DesXX=DesXX-SrcWW/2;
		  DesYY=DesYY-SrcHH/2;
	  }
	  // Positions more than one source size beyond the destination draw nothing; closer ones are
	  // cropped by the loop bounds.
	  if((DesXX < -SrcWW) || (DesXX > DesWW+SrcWW)
	   || (DesYY < -SrcHH) || (DesYY > DesHH+SrcHH)){
		  // 範囲外なので何もしない
	  } else {
		  SrcXX=0;
		  SrcYY=0;
		  // A negative destination start skips that many source pixels and starts at 0.
		  if(DesXX < 0){
			  SrcXX=DesXX*-1;
			  DesXX=0;
		  }
		  if(DesYY < 0){
			  SrcYY = DesYY*-1;
			  DesYY = 0;
		  }
	  
		 // Re-reads source pixels only when the cached size differs or the cache was reset.
		 if((MergeBitMap_W != SrcWW) || (MergeBitMap_H != SrcHH)){
			 MergeBitMap_SrcWk = null;
		 }
		 if((MergeBitMap_SrcWk == null)){
			 MergeBitMap_SrcWk = new int[SrcWW*SrcHH];
			 MergeBitMap_W = SrcWW;
			 MergeBitMap_H = SrcHH;
			 SrcBmp.getPixels(MergeBitMap_SrcWk, 0, SrcWW, 0, 0, SrcWW, SrcHH);
		 }
		 SrcYY_Off=SrcYY;
		 for(DesYY_Off=DesYY ; (DesYY_Off < DesHH) && (SrcYY_Off < SrcHH) ; DesYY_Off++,SrcYY_Off++){
			 SrcXX_Off = SrcXX;
			 for(DesXX_Off=DesXX ; (DesXX_Off < DesWW) &&  (SrcXX_Off < SrcWW) ; DesXX_Off++,SrcXX_Off++){
				 DesWkOff = DesXX_Off + DesYY_Off*DesWW;
				 if(HR_F){
					 // Mirrors by reading columns from the right edge.
					 SrcWkOff = (SrcWW-1-SrcXX_Off) + SrcYY_Off*SrcWW;
				 } else {
					 SrcWkOff = SrcXX_Off + SrcYY_Off*SrcWW;
				 }
				 switch(Type){
				 case -1:
					 if((MergeBitMap_SrcWk[SrcWkOff] & 0xFF000000) == 0){
						 DesWk[DesWkOff] = SetColor;
					 }
					 break;
				 case 0:
					 if(MergeBitMap_SrcWk[SrcWkOff] != NoChangeColor){
						 DesWk[DesWkOff] = SetColor ;
					 }
					 break;
				 case 1:
					 if(MergeBitMap_SrcWk[SrcWkOff] != NoChangeColor){
						 DesWk[DesWkOff] = CheckAlph(DesWk[DesWkOff],SetColor,( 0xFF-  (MergeBitMap_SrcWk[SrcWkOff] & 0xFF)  ) & 0xFF);
					 }
					 break;
				 case 2:
					 if(MergeBitMap_SrcWk[SrcWkOff] != NoChangeColor){
						 DesWk[DesWkOff] = CheckAlphC(DesWk[DesWkOff],SetColor,(0xFF-(   MergeBitMap_SrcWk[SrcWkOff] & 0xFF)  ) & 0xFF , (MergeBitMap_SrcWk[SrcWkOff] & 0xFF00)>>8 & 0xFF );
					 }
					 break;

				 case 3:
				 case 4:
					 if((MergeBitMap_SrcWk[SrcWkOff] & 0xFF000000) != 0){
						 DesWk[DesWkOff] = MergeBitMap_SrcWk[SrcWkOff];
					 }
					 break;
				 }
			 }
		 }
	  }
	}
	return DesWk;
}

public void MergeAddBitMapAlph(int D1_SpNo,int  D2_SpNo,int S1_SpNo,int SetX,int SetY,boolean CentF,boolean NF){
	imageAdd[D1_SpNo]=MergeBitMapAlph(GetBitmap(D2_SpNo), GetBitmap(S1_SpNo), SetX, SetY, CentF, NF);
}

/**
 * Punches S2 out of S1: with NF false, S1 pixels under any non-white S2 pixel become transparent
 * 0; with NF true, those under transparent S2 pixels do.
 */
public Bitmap MergeBitMapAlph(Bitmap S1_BMP,Bitmap S2_BMP,int SetX,int SetY,boolean CentF,boolean NF){
	int Type=0;
	if(NF){
		Type=-1;
	}
	return MergeBitMapColor(S1_BMP, S2_BMP,  SetX, SetY, CentF,Color.argb(0xFF,0xFF,0xFF,0xFF), Color.argb(0, 0, 0, 0),Type);
}
/**
 * Merges on a copy of S1's pixels and resets the pixel cache first, so S2 is read fresh.
 */
public Bitmap MergeBitMapColor(Bitmap S1_BMP,Bitmap S2_BMP,int SetX,int SetY,boolean CentF,int NoChangeColor,int SetColor,int Type){
	int PWk1[];
	int WW1,HH1;
	WW1=S1_BMP.getWidth();
	HH1=S1_BMP.getHeight();
	PWk1 = new int[WW1*HH1];
	S1_BMP.getPixels(PWk1, 0, WW1, 0, 0, WW1, HH1);
	MergeBitMap_SrcWk=null;
	PWk1=MergeBitMapColorMain(PWk1, WW1, HH1, S2_BMP, SetX, SetY, CentF, NoChangeColor, SetColor,Type,false);
	return MakeBitmap(PWk1, WW1, HH1);
}

/**
 * Stores the result in slot S1_SpNo only when the merge succeeded.
 */
public void MergeAddBitMapColor2PosS(int S1_SpNo,int S2_SpNo,int[] XX,int[] YY,boolean CentF,int NoChangeColor,int SetColor,int Type,boolean HR_F){
	Bitmap Ret;
	Ret=MergeBitMapColor2PosS(GetBitmap(S1_SpNo),GetBitmap(S2_SpNo),XX,YY,CentF,NoChangeColor,SetColor,Type,HR_F);
	if(Ret != null){
		imageAdd[S1_SpNo]=Ret;
	}
}


// From から To まで少しずつ位置をずらして重ねる
private int[] MergeBitMapColor2PosMain(int[] S1_Wk,int WW1,int HH1,Bitmap S2_BMP,float FromX,float FromY,float ToX,float ToY,boolean CentF,int NoChangeColor,int SetColor,int Type,boolean HR_F){
	// Steps from From to To so the longer axis moves one pixel per stamp, starting one step past
	// From. From (0,0) to (4,2) steps by (1,0.5) and stamps at (1,0), (2,1), (3,1), (4,2), then
	// once more at (4,2) when both axes have ended; equal points stamp once.
	float LenX=ToX - FromX;
	float LenY=ToY - FromY;
	float DD;
	float XV=1,YV=1;
	int Count=0;
	if(LenX < 0){
		LenX *=-1;
		XV *=-1;
	}
	if(LenY < 0){
		LenY *=-1;
		YV *=-1;
	}
	DD=LenX;
	if(DD < LenY){
		DD=LenY;
	}
	if(DD!=0){
		LenX /= DD;
		LenY /= DD;
	}

	while(true){
		int EndF=0;
		// An axis that reaches its end stops moving while the other continues.
		if(((FromX < ToX) && (XV>0)) || ((FromX > ToX) && (XV<0))){
			FromX += LenX*XV;
		} else {
			EndF++;
		}
		if(((FromY < ToY) && (YV>0)) || ((FromY > ToY) && (YV<0))){
			FromY += LenY*YV;
		} else {
			EndF++;
		}
		S1_Wk=MergeBitMapColorMain(S1_Wk, WW1, HH1, S2_BMP,		(int) FromX, (int) FromY, CentF, NoChangeColor, SetColor,Type,HR_F);
		if((S1_Wk == null) || (EndF==2)){
			return S1_Wk;
		}
		Count++;
	}
}


/**
 * Stamps S2 along the polyline through XX,YY: one point stamps once there, otherwise each segment
 * runs from point Count-1 to Count. A missing S2 stops the loop and gives null.
 */
public Bitmap MergeBitMapColor2PosS(Bitmap S1_BMP,Bitmap S2_BMP,int[] XX,int[] YY,boolean CentF,int NoChangeColor,int SetColor,int Type,boolean HR_F){
	Bitmap Ret;
	int PWk[];
	int WW,HH;
	int Count=0;
	float FromX,FromY;
	WW=S1_BMP.getWidth();
	HH=S1_BMP.getHeight();
	PWk = new int[WW*HH];
	S1_BMP.getPixels(PWk, 0, WW, 0, 0, WW, HH);
	FromX=XX[0];
	FromY=YY[0];
	if(XX.length == 1){
		Count=0;
	} else {
		Count=1;
	}
	MergeBitMap_SrcWk=null;
	for(;Count<XX.length ;Count++){
		if(Count>0){
			FromX=XX[Count-1];
			FromY=YY[Count-1];
		}
		PWk=MergeBitMapColor2PosMain(PWk, WW, HH, S2_BMP, FromX, FromY, XX[Count], YY[Count], CentF, NoChangeColor, SetColor, Type, HR_F);
		if(PWk==null){
			break;
		}
	}
	if(PWk==null){
		Ret=null;
	} else {
		Ret=MakeBitmap(PWk, WW, HH);
	}
	
	return Ret;
}

public void MakeAddBitMapOneColor(int S_No,int D_No,int ChangeColor,int SetColor){
	FreeImageAdd(D_No);
	imageAdd[D_No]=MakeAddBitMapOneColor(GetBitmap(S_No),ChangeColor,SetColor);
}

/**
 * Replaces slot No with text rendered by MakeBitMapString.
 */
public void MakeAddBitMapString(int No,String Txt,int SetColor,int FSize,int WMax,int HMax){
	FreeImageAdd(No);
	imageAdd[No]=MakeBitMapString(Txt,SetColor,FSize,WMax,HMax);
}


/**
 * Width is the widest measured line and height the sum of each line's top and bottom font metrics,
 * capped at WMax and HMax, plus a 1-pixel margin on each side. It changes the shared Paint's
 * anti-alias, colour and text size, which later drawing keeps.
 */
public Bitmap MakeBitMapString(String Str_Org,int SetColor,int FSize,int WMax,int HMax) {
	int ii,WW,HH,WWwk,XX,YY,margin;
	String[] Str;
	Bitmap newBitmap;
	Paint.FontMetrics FM;
	paint.setAntiAlias(true);
    paint.setColor(SetColor);
    paint.setTextSize(FSize);
    Str=Str_Org.split("\n");
    
    for(ii=0 ; ii<Str.length ; ii++){
    }
    WW=0;
    HH=0;
    for(ii=0 ; ii<Str.length ; ii++){
	    paint.getTextBounds(Str[ii], 0, Str[ii].length(), new Rect());
	    FM=paint.getFontMetrics();
		WWwk=(int) (paint.measureText(Str[ii]));
	    if(WW<WWwk){
	    	WW=WWwk;
	    }
	    HH+=(int) (Math.abs(FM.top)+FM.bottom);
    }
    if(WW>WMax){
    WW=WMax;
    }
    if(HH>HMax){
    HH=HMax;
    }

   margin=1;
    
	newBitmap=Bitmap.createBitmap(WW+2*margin, HH+2*margin, Bitmap.Config.ARGB_8888);

    Canvas canvas = new Canvas(newBitmap); 
    
    
    XX=0;
    YY=0;
    for(ii=0 ; ii<Str.length ; ii++){
	    paint.getTextBounds(Str[ii], 0, Str[ii].length(), new Rect());
	    FM=paint.getFontMetrics();
	    // Each baseline drops by the font ascent plus the margin.
	    YY += (int) (Math.abs(FM.ascent)+margin);
	    
    	canvas.drawText(Str[ii], margin+XX, YY, paint);
    }
    
	return newBitmap;
}


public void MakeAddBitMapCopy(int S_No,int D_No){
	FreeImageAdd(D_No);
	imageAdd[D_No]=GetBitmapCopy(S_No);
}

public Bitmap GetMakeAddBitMap(int No){
	return imageAdd[No];
}

/**
 * Moves the bitmap from slot DNo into SNo and empties DNo; the previous SNo bitmap is dropped
 * without recycling.
 */
public void MoveGetMakeAddBitMap(int SNo,int DNo){
	imageAdd[SNo]=imageAdd[DNo];
	imageAdd[DNo]=null;
}

/**
 * Passes Size to gra.SetSize; the no-argument form passes 1, which the Size-taking load methods
 * restore after each load.
 */
public void MakeAddBitMapSizeSet(float Size){
	gra.SetSize(Size);
}

public void MakeAddBitMapSizeSet(){
	gra.SetSize(1);
}

public void MakeAddBitMapRotSet(float Rot){
	gra.SetRot(Rot);
}

public void MakeAddBitMapRotSet(){
	gra.SetRot(0);
}

public float MakeAddBitMapSizeGetW(){
	return gra.GetSizeW();
}

public float MakeAddBitMapSizeGetH(){
	return gra.GetSizeH();
}

public float MakeAddBitMapRotGet(){
	return gra.GetRot();
}

/**
 * Builds the resized image under Size, resets the size to 1, then recycles the old slot before
 * storing the new one.
 */
public void MakeAddBitMapReSize(int No,float Size){
	Bitmap WW;

	//基準値は1
	gra.SetSize(Size);
 	WW=gra.adjust(imageAdd[No]);
	MakeAddBitMapSizeSet();
	FreeImageAdd(No);
	imageAdd[No]=WW;
}


	public void SetAlph(int F){
		SetAlph = F;
	}
	
	public int GetAlph(){
		return SetAlph;
	}
	
	/**
	 * Adds V and clamps to 0 to 255: 250 plus 10 gives 255.
	 */
	public void AddAlph(int V){
		SetAlph += V;
		if(SetAlph > 0xFF){
			SetAlph = 0xFF;
		} else
		if(SetAlph < 0){
			SetAlph = 0;
		}
	}
	
	/**
	 * N selects clip rectangle 0 or 1.
	 */
	public void SetClipAera(int L,int T,int R,int B,int N){
		ClipAera[N][0] = L;
		ClipAera[N][1] = T;
		ClipAera[N][2] = R;
		ClipAera[N][3] = B;
	}

    /**
     * Draws only the part inside clip rectangle CNo: clip left 100, X 80 and width 60 take source
     * columns 20 to 60 into 100 to 140, and a clip right of 120 cuts them to source 20 to 40 and
     * target 100 to 120.
     */
    public void drawBitmapClip(Canvas CA,int CNo,Bitmap BMP,int XX,int YY){
    	int LL=0;
    	int TT=0;
    	int RR=this.ImageGetWidth(BMP);
    	int BB=this.ImageGetHeight(BMP);
    	int XA=XX;
    	int YA=YY;
    	
    	if(XX<ClipAera[CNo][0]){
    		LL=ClipAera[CNo][0]-XX;
    		XA=ClipAera[CNo][0];
    	}
    	if(YY<ClipAera[CNo][1]){
    		TT=ClipAera[CNo][1]-YY;
    		YA=ClipAera[CNo][1];
    	}
    	if(XX+RR >ClipAera[CNo][2]){
    		RR -= (XX+RR)-ClipAera[CNo][2];
    	}
    	if(YY+BB >ClipAera[CNo][3]){
    		BB -= (YY+BB)-ClipAera[CNo][3];
    	}
        gra.drawImage(CA, BMP, new Rect(LL,TT,RR,BB), new Rect(XA,YA,RR+XX,BB+YY), paint);

    }
    
    /**
     * Draws tile NN from a sheet of SS-square tiles read row by row, scaled to a Size square: a
     * 256-wide sheet with SS 32 holds 8 per row, so NN 10 is at (64,32). A negative NN draws
     * nothing.
     */
    public void drawBitmapClip2(Canvas CA,Bitmap BMP,int XX,int YY,int SS,int NN,int Size){
    	if(NN >= 0){
    		int WN= this.ImageGetWidth(BMP)/SS;
    		int XP=(NN%WN)*SS;
    		int YP=(NN/WN)*SS;

            gra.drawImage(CA, BMP, new Rect(XP,YP,XP+SS,YP+SS), new Rect(XX,YY,XX+Size,YY+Size), paint);
    	}
    }

public void SetLooseColiCheckF(boolean F){
	LooseColiCheckF=F;
}


/**
 * Empty row: no image, no return value, hidden by NO_DISP.
 */
public void InitSprTbl(int[] T){	// テーブルの初期化
	T[0] = -1;
	T[RET_VL]=-1;
	T[POS_X] = 0;
	T[POS_Y] = 0;
	T[POS_W] = 0;
	T[POS_H] = 0;
	T[TIM_WK] = 0;
	T[OPE_V] = SpriteSP.NO_DISP;
	T[PAR_A] = 0;
	T[PAR_B] = 0;
}

public void InitSprTbl(int[][] T){	// テーブルの初期化
	for(int ii=0 ; ii<T.length ; ii++){
		InitSprTbl(T[ii]);
	}
}

// 画面から大きく外れていたらtrue
public boolean LooseColiCheck(int[] T){
		// True only when enabled, the row has an image ID, and its position, scaled under
		// USE_SIZE_MAGN and shifted by half the display when centred, is more than one display
		// size past an edge: Disp_W 480 culls X below -480 or above 960.
		int CXX,CYY;
	 	boolean Ret=false;
	 	if(		(LooseColiCheckF)
	 			&& (T[0] >= 0)
	 			){
	 		CXX=T[1];
	 		CYY=T[2];
			if(((T[OPE_V] & SpriteSP.USE_SIZE_MAGN) == SpriteSP.USE_SIZE_MAGN)){
				CXX = T[POS_W]*CXX/RENGE_SIZE;
				CYY = T[POS_H]*CYY/RENGE_SIZE;
			}
	 		
			if(((T[7] & SpriteSP.POS_CENTER) == SpriteSP.POS_CENTER)){
				CXX+= Disp_W/2;
				CYY+= Disp_H/2;
			}
	 		if((CXX < -Disp_W) || (CXX > (Disp_W*2))
	 					|| (CYY < -Disp_H) || (CYY > (Disp_H*2))){
	 					Ret=true;
	 		}
	 	}

	 	return Ret;
	}


public void DispTblD(int[][] T){
	
	DispTblD( Canv,  T);
}

/**
 * Draws rows in order, so later rows lie on top; rows hidden by PUSH_NO_DISP or NO_DISP or culled
 * by LooseColiCheck are skipped.
 */
public void DispTblD(Canvas CA,int[][] T){
	int ii;
	int WW,HH,SX,SY;
	int XX,YY;
	Bitmap BMP;
	int color;

	for(ii=0 ; ii<T.length ; ii++){
		if((T[ii][OPE_V] & SpriteSP.PUSH_NO_DISP) == SpriteSP.PUSH_NO_DISP){
		} else if((T[ii][OPE_V] & SpriteSP.NO_DISP) == SpriteSP.NO_DISP){
		} else if(	LooseColiCheck(T[ii])){
				// 画面外なので表示しない
		} else {
			
		
			 BMP=GetBitmap(T[ii][0]);
			 XX=GetTblPosX(T[ii]);
			 YY=GetTblPosY(T[ii]);
			 // Paint colour is white, or PAR_A under USE_DIFF; USE_ALPH2 takes the alpha from
			 // PAR_B and USE_ALPH from SetAlph.
			 color=Color.argb(0xFF, 0xFF, 0xFF, 0xFF);
			 if((T[ii][7] & USE_DIFF) == USE_DIFF){
				 color=T[ii][8];
			 }
			 if((T[ii][7] & USE_ALPH2) == USE_ALPH2){
	   			 color&=Color.argb(0, 0xFF, 0xFF, 0xFF);
	   			 color|=Color.argb(T[ii][PAR_B], 0, 0, 0);
			 } else if((T[ii][7] & USE_ALPH) == USE_ALPH){
	   			 color&=Color.argb(0, 0xFF, 0xFF, 0xFF);
	   			 color|=Color.argb(SetAlph, 0, 0, 0);
			 }
			 paint.setColor(color);
			 boolean DF=true;
			  // NO_DISP2 hides only the image; DF stays true, so table text still draws.
			  if((T[ii][7] & NO_DISP2) == NO_DISP2){
				  // 表示しない
			  } else if(BMP == null){
				 // Nothing is drawn for an imageAdd slot not yet built; otherwise a row with no
				 // bitmap passes a W by H rectangle with no bitmap to gra.drawImage.
				 if((T[ii][0] >= 0) && IsAddBitmap(T[ii][0])){
					 // 追加画像が未作成なので描かない
				 } else {		// ワクだけつけるとき
					 gra.drawImage(CA, null, null, new Rect(XX,YY,T[ii][3]+XX,T[ii][4]+YY), paint);
				 }
			 } else {

				 // Under USE_PICT_CLIP PAR_A is the tile size and PAR_B the tile index; otherwise
				 // the whole image is used.
				 WW=T[ii][PAR_A];		// タイルのサイズ
				 HH=T[ii][PAR_A];
				 if(((T[ii][7] & USE_PICT_CLIP) != USE_PICT_CLIP)){
					 WW=this.ImageGetWidth(BMP);
					 HH=this.ImageGetHeight(BMP);
				 }
				 SX=WW;
				 SY=HH;
				if(((T[ii][OPE_V] & SpriteSP.USE_SIZE_MAGN) == SpriteSP.USE_SIZE_MAGN)){
					SX = T[ii][POS_W]*SX/RENGE_SIZE;
					SY = T[ii][POS_H]*SY/RENGE_SIZE;
				}
				 
				 // Rotation flags are set on gra for every row, so none carries over to the next.
				 if((T[ii][OPE_V] & SpriteSP.ROTATION_W) == SpriteSP.ROTATION_W){
					 gra.SetRotSpW(true);
				 } else {
					 gra.SetRotSpW(false);
				 }
				 if((T[ii][OPE_V] & SpriteSP.ROTATION_H) == SpriteSP.ROTATION_H){
					gra.SetRotSpH(true);
				 } else {
					 gra.SetRotSpH(false);
				 }
					if((T[ii][7] & USE_PICT_CLIP) == USE_PICT_CLIP){
						drawBitmapClip2(CA,BMP, XX, YY, T[ii][8], T[ii][PAR_B], SX);
	            	} else if(((T[ii][7] & SpriteSP.USE_CLIP1) == SpriteSP.USE_CLIP1)){
						drawBitmapClip(CA,0, BMP, XX, YY);
					} else if(((T[ii][7] & SpriteSP.USE_CLIP2) == SpriteSP.USE_CLIP2)){
						drawBitmapClip(CA,1, BMP, XX, YY);
					} else if(((XX+SX < 0) || (XX > Disp_W) || (YY+SY<0) || (YY > Disp_H))){
						DF=false;
					} else {
	             		gra.drawImage(CA, BMP, new Rect(0, 0, WW, HH), new Rect(XX, YY, XX+SX, YY+SY), paint);
					}
			 }
			 if(DF){
				 if((T[ii][7] & DISP_STRING_TBLE) == DISP_STRING_TBLE){
					 // PAR_B packs text size*10000 plus string index, so 240003 gives size 24 and
					 // string 3; lines are raised by half the line count times half the size, so
					 // two lines of size 24 start 12 pixels higher.
					 if(((SPStringTbl != null) && (T[ii][PAR_B] >= 0))){	// 文字サイズ*10000+文字列番号
						int SS=(int)(T[ii][PAR_B]/10000);
						int XA=SPStringTblAddX;
						int YA=SPStringTblAddY;
						if(((T[ii][OPE_V] & SpriteSP.USE_SIZE_MAGN) == SpriteSP.USE_SIZE_MAGN)){
							 SS = T[ii][POS_W]*SS/RENGE_SIZE;
							 XA = T[ii][POS_W]*XA/RENGE_SIZE;
							 YA = T[ii][POS_H]*YA/RENGE_SIZE;
						}
						 paint.setTextSize(SS);
						 String[] SW=SPStringTbl[T[ii][PAR_B]%10000].split("\n");
						 YY -= (SW.length/2)*(SS/2);
						 for(int i=0 ; i<SW.length ; i++){
							 CA.drawText(SW[i], XX+XA, YY+(i+1)*SS+YA, paint);
						 }
					}
				 }
			 }
		}
	}
}

public int DispTbl(int[][] T,int TouchUseNo){
	return DispTbl(T,TouchUseNo,false);
}
/**
 * TouchNG_F true passes -1 to TouchTbl, which unregisters T from every slot and returns -1, while
 * the rows are still drawn.
 */
public int DispTbl(int[][] T,int TouchUseNo,boolean TouchNG_F){
	 int R;
	 R = this.TouchTbl(T,(TouchNG_F)?-1:TouchUseNo);
	 if(T != null){
	 	this.DispTblD(T);
	 }
	 return R;
}

/**
 * Clips the stored Canvas to row Off at its raw POS_X and POS_Y, without centring.
 */
public void clipRectP(int[][] T,int Off){
	int XX,YY;
	XX = T[Off][1];
	YY = T[Off][2];
	Canv.clipRect(XX, YY , XX + ImageGetWidth(T[Off]),YY + ImageGetHeight(T[Off]));
}

/**
 * Copies the first PARA_MAX slots from TS into TD.
 */
public void CopySpriteSP(int[] TS,int[] TD){
	for(int Count=0 ; Count<PARA_MAX ; Count++){
		TD[Count] = TS[Count];
	}
}
}
