/*
 * Draws frame animations onto a Canvas stored by AnimSpriteSPDisp, which must run before either
 * playback method. GetDispAnimBmp steps through resource image IDs, advancing after a number of
 * calls. GetDispAnimBmpT picks sprite numbers and advances on the caller's Time value, scaling and
 * optionally centring each frame. Both share the frame counter Animimage_C. Stop, Start and Pause
 * set the flag read by the timed path, and AnimCInit rewinds the counter and loop state.
 */
package jp.co.fenvetix.rilakkuma.sanmini.tool2;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

class AnimSpriteSP{	//アニメ用スプライト
	Paint paint;
	Canvas Canv;
	private Bitmap Animimage;		//コンテンツ用
	private Resources res;	//コンテンツ用
	/**
	 * Added to the caller's Time to set when the next frame is due in GetDispAnimBmpT.
	 */
	private final long FRAME_TIME = 333;	//比較用１フレーム換算値
	SpriteSP Spr;	//スプライト本体
	/**
	 * Animimage_Max is the frame count GetDispAnimBmpT checks against; left at 0, every due tick
	 * returns true without advancing.
	 */
	int Animimage_C = 0,//アニメ画像カウンタ
	    Animimage_Max = 0,
	NowSpNo = 0;	//現在のスプライトNo
	long AnimeChangeTime = 0;	//前の時間
	boolean IsWaitTime = false;
	boolean EndOfLoop = false;
	boolean PauseF;	//一時停止用
	
	
	/*
	 * スプライト
	 * Sp 本体
	 */
	AnimSpriteSP(Resources res,SpriteSP Sp){
		Animimage_C = 0;//アニメ画像カウンタ
		AnimeChangeTime = 0;
		Animimage_Max = 0;
		Spr = Sp;
		this.res = res;
		PauseF = false;	//一時停止用
		IsWaitTime = false;
		NowSpNo = 0;
		
		EndOfLoop = false;
	}
	
	/*
	 * 描画ルーチン
	 * C Canvas
	 * P Paint
	 */
	public void AnimSpriteSPDisp(Canvas C,Paint P){
		Canv = C;
		paint = P;
		
	}
	
	public void Stop(){
		PauseF = true;
	}
	public void Start(){
		PauseF = false;
	}
	public void Pause(){
		if(PauseF){
			Start();
		}else{
			Stop();
		}
	}
	
	/*** その場ループ ***/
	/*
	 * リソースのアニメをプレイする
	 * T アニメ<br>
	 * X 表示位置X<br>
	 * Y 表示位置Y<br>
	 * TimeF コマ送りしない場合は「true」
	 */
	public boolean GetDispAnimBmp(int[] T,int X,int Y,boolean TimeF){
		boolean Ret = false;
		Animimage = gra.getImage(res, T[Animimage_C]);	//読み込み
		
		Canv.drawBitmap(Animimage, X, Y, paint);
		if(!TimeF){
			AnimeChangeTime ++;
			//時間(FPS)からアニメを切り替え
			if(AnimeChangeTime >= (Spr.FPS_NUM/6)){
				AnimeChangeTime = 0;
				Animimage_C++;	//コマ送り
			}
			//最後まで再生したため初期化
			if(Animimage_C >= T.length){
				Animimage_C = 0;
				Ret = true;
			}
		}
		return Ret;
	}


	/*** その場ループ ***/
	/*
	 * スプライトのアニメをプレイする
	 * SNo 開始スプライトNo<br>
	 * T アニメ<br>
	 * XX 表示位置X<br>
	 * YY 表示位置Y<br>
	 * F ループする場合は「true」
	 */
	public boolean GetDispAnimBmpT(int SNo,int ENo,int[] T,int XX,int YY,long Time,boolean F,int SX,int SY,boolean IsCenter,long WaitTime){
		boolean Ret = false;
		int OldNowSpNo = NowSpNo;
		
		// Without an array, frames are consecutive sprite numbers starting at SNo.
		if(null==T){
			NowSpNo = Animimage_C + SNo;
		}else{
			NowSpNo = T[Animimage_C];
		}
		
		// The bitmap is only looked up again when the sprite number changes.
		if(OldNowSpNo != NowSpNo){
			if(Spr.IsAddBitmap(NowSpNo)){	//配置済み
				Animimage = Spr.GetBitmap(NowSpNo);
			}else{
				Animimage = Spr.IsLoadEntryImage(NowSpNo);
				if(null == Animimage){
					//動的にロードする
					Animimage = gra.getImage(res, NowSpNo);
				}
			}
		}
		
		// Covers the first call, when NowSpNo stays 0 and the change check above is skipped.
		if(null == Animimage){
			if(Spr.IsAddBitmap(NowSpNo)){	//配置済み
				Animimage = Spr.GetBitmap(NowSpNo);
			}else{
				//動的にロードする
				Animimage = gra.getImage(res, NowSpNo);
			}
		}
		int WW = Spr.ImageGetWidth(Animimage);
		int HH = Spr.ImageGetHeight(Animimage);
		// A scale equal to SpriteSP.RENGE_SIZE keeps the source size; half of it halves the size.
		int dispW = (WW * SX)/SpriteSP.RENGE_SIZE;
		int dispH = (HH * SY)/SpriteSP.RENGE_SIZE;
		
		if(true==IsCenter){
			XX += (Spr.Disp_W - dispW)/2;
			YY += (Spr.Disp_H - dispH)/2;
		}
		
		Canv.drawBitmap(Animimage, new Rect(0, 0,WW,HH), new Rect(XX, YY,XX + dispW,YY + dispH), null);
		
		//ポーズ時間分、加算する
		if(EndOfLoop){
			Ret = true;
		}else if(PauseF){
			// Keeps pushing the due time forward so resuming does not skip frames.
			AnimeChangeTime = Time + FRAME_TIME;
		}else{
		
			if(Time >= AnimeChangeTime){
				AnimeChangeTime = Time + FRAME_TIME;
				int CC = Animimage_C + 1;
				if(CC > Animimage_Max){
					Ret = true;
				}else{
					// On the last frame a positive WaitTime holds it one extra wait before looping
					// or, without F, freezing there with EndOfLoop set.
					if(CC >= Animimage_Max){			//限界値
						if(WaitTime > 0x00){
							if(!IsWaitTime){	//ウェイトしてなければ
								AnimeChangeTime += WaitTime;
								CC = Animimage_C;
								IsWaitTime = true;
							}else{
								if(F){
									CC = 0;
								}else{
									CC = Animimage_Max - 1;	//戻す
									EndOfLoop = true;
								}
								IsWaitTime = false;
								Ret = true;	//終わったと認識
							}
						}else{
							if(F){
								CC = 0;
							}else{
								CC = Animimage_Max - 1;	//戻す
								EndOfLoop = true;
							}
							IsWaitTime = false;
							Ret = true;	//終わったと認識
						}
					}
				}
				//コマを更新
				Animimage_C = CC;
			}
		}
		return Ret;
	}
	/*****************************/

	/*
	 * 初期化処理
	 */
	public void AnimCInit(){
		// PauseF, NowSpNo and the current bitmap are kept.
		Animimage_C = 0;
		AnimeChangeTime = 0;
		IsWaitTime = false;
		EndOfLoop = false;
	}
	/*****************************/
		
}
