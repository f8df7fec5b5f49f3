/*
 * Loads, transforms, filters and draws Android bitmaps through static methods that share mutable
 * static state. Decoding goes through loadSavedSizeBitmap, which samples large images down. Then
 * adjust applies the current ScaleW, ScaleH and Rot, and EffectMain runs one pixel effect picked
 * by an integer code; the getImage overloads chain these steps. Effects read and leave behind
 * shared settings such as BinarizationComp, BinarizationSet, MosaPara, RandSeed and the tint
 * factors, so one call's settings carry into the next. Init must run first, since it creates the
 * Paint used by the text helpers and the LSTbl tables read by Contrast and HearChange.
 */
package jp.co.fenvetix.rilakkuma.sanmini.tool2;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

public class gra {

	/**
	 * Effect codes dispatched by EffectMain; EffectNON makes the getImage overloads skip
	 * EffectMain entirely, and a code with no case there returns the image unchanged.
	 */
	static final int EffectNON=-1;
	static final int EffectEnboss=0;
	static final int EffectBinarization=1;
	static final int EffectMosaic=2;
	static final int EffectDiffuse=3;
	static final int EffectContrast=4;
	static final int EffectNegative=5;
	static final int EffectColor=6;
	static final int EffectBinarization2=7;
	static final int EffectBinarization3=8;
	static final int EffectBinarization3N=9;
	static final int EffectBinarization4=10;
	static final int EffectBinarization5=11;
	static final int EffectBinarization6=12;
	static final int EffectBinarization7=13;
	static final int EffectHanga=14;
	static final int EffectHear=15;


    /**
     * Anchor flags for GetPos, combined with bitwise OR; horizontally LEFT wins over RIGHT over
     * WCENTER, vertically TOP over BOTTOM over HCENTER.
     */
    public static final int TOP=1;
    public static final int BOTTOM=2;
    public static final int HCENTER=4;
    public static final int LEFT=8;
    public static final int RIGHT=16;
    public static final int WCENTER=32;

    /**
     * Indexes into the three-entry arrays filled by RGBtoHLS; LSTbl has rows only for HLS_Lig and
     * HLS_Sat, so HLS_Hue must not index it.
     */
    static final int HLS_Lig=0;
    static final int HLS_Sat=1;
    static final int HLS_Hue=2;
	/**
	 * Two 256-entry lookup rows built by MakeLSTbl; Contrast remaps lightness through the HLS_Lig
	 * row, and HearChange also remaps lightness but through the HLS_Sat row.
	 */
	static int[][] LSTbl;

    /**
     * Shared text paint for setFont, setColor and drawString; it stays null until Init runs.
     */
    private static Paint P=null;

    /**
     * Read by adjust; the sizing getImage overload overwrites both scales and resets them to 1
     * afterwards, while Rot is left as set.
     */
    private static float	ScaleW=1.0f;
    private static float	ScaleH=1.0f;
    private static float	Rot=0.0f;

    /**
     * Mirror flags read only by drawImageMain.
     */
    private static boolean	RotSpW=false;
    private static boolean	RotSpH=false;

    /**
     * One-shot flag: LoadOrgSize sets it and the next loadSavedSizeBitmap clears it while decoding
     * at full size.
     */
    private static boolean OrgLoadF=false;

    /**
     * With low 0 and hi 255, MakeLSTbl gets a ratio of exactly 1, so both rows start as identity
     * tables. Rotation and scale are reset here, but the mirror flags and AddLSTbl are not.
     */
    public	static void Init(){
    	P=new Paint();
    	P.setAntiAlias(true);

    	LSTbl=new int[2][256];

    	MakeLSTbl(HLS_Lig,0,255);
    	MakeLSTbl(HLS_Sat,0,255);

    	SetRot(0.0f);
    	SetSize(1.0f);
    }

    public static void SetSize(float SS){
    	ScaleW=SS;
    	ScaleH=SS;
    }

    public static void SetSizeW(float SS){
    	ScaleW=SS;
    }
    public static void SetSizeH(float SS){
    	ScaleH=SS;
    }

    public static void SetRot(float RR){
    	Rot=RR;
    }
    public static float GetSizeW(){
    	return ScaleW;
    }
    public static float GetSizeH(){
    	return ScaleH;
    }
    public static float GetRot(){
    	return Rot;
    }

    public static void SetRotSpW(boolean RR){
    	RotSpW=RR;
    }
    public static void SetRotSpH(boolean RR){
    	RotSpH=RR;
    }

    /**
     * A null image draws dst as a filled rectangle in the paint's colour; this leaves the caller's
     * paint set to FILL style.
     */
    public static void drawImage(Canvas canvas,Bitmap image,Rect src,Rect dst,Paint paint){
    	if(image==null){
    		paint.setStyle(Paint.Style.FILL);
        	canvas.drawRect(dst.left,dst.top,dst.right,dst.bottom, paint);
    	}else{
    		drawImageMain(canvas,image,src,dst,paint);
    	}
    }

    /**
     * The pivot is dst.left plus half of src.right. For example, dst.left 100 and src.right 64
     * give pivot x 132, so a horizontal mirror maps x to 264 minus x. The same scale call is
     * repeated after drawing.
     */
    public static void drawImageMain(Canvas canvas,Bitmap image,Rect src,Rect dst,Paint paint){
    	float SX=1.0f;
    	float SY=1.0f;
    	float SW=1.0f;
    	float SH=1.0f;
    	if(RotSpW==true || RotSpH==true){
    		if(RotSpW==true)SX=-1.0f;
    		if(RotSpH==true)SY=-1.0f;
	    	SW=dst.left+src.right/2;
	    	SH=dst.top+src.bottom/2;
	    	canvas.scale(SX, SY, SW, SH);
    	}
    	canvas.drawBitmap(image,src,dst,paint);
    	// mirroring twice restores the canvas
    	if(RotSpW==true || RotSpH==true)canvas.scale(SX, SY, SW, SH);
    }

    /**
     * Only the size is applied; FACE and STYLE are ignored.
     */
    public static void setFont(int SIZE,int FACE,int STYLE){
		P.setTextSize(SIZE);
    }

    public static void setColor(int color){
		P.setColor(color);
    }

    /**
     * Width is estimated as text size times character count. With anchor 9 (TOP|LEFT), x is kept
     * and y moves down by the text size, so at size 20 a y of 50 puts the baseline at 70 and y
     * acts as the top of the text.
     */
    public static void drawString(Canvas canvas,String text,int x,int y) {
		int[] pos=GetPos(x,y,(int)P.getTextSize()*text.length(),(int)P.getTextSize(),9);

		canvas.drawText(text,pos[0],pos[1], P);
    }

    /**
     * The matrix rotates first and then scales the rotated result. For example, a 200x100 image
     * with Rot 90 and ScaleW 0.5 becomes 100x200 and then 50x200. With no transform, or for null,
     * the same instance comes back; if createBitmap throws, null is returned.
     */
    public	static	Bitmap	adjust(Bitmap img){
    	if((ScaleW!=1.0f || ScaleH!=1.0f || Rot!=0.0f) && img!=null){
    		Matrix	MM=new Matrix();
    		Bitmap	Ret=null;
    		MM.setRotate(Rot);
    		MM.postScale(ScaleW, ScaleH);
    		try{
    			Ret=Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), MM, true);
    		}catch(Exception e){
    		}
    		return	Ret;
    	}else{
    		return	img;
    	}
    }

    /**
     * Copies DD.length entries, so SS must be at least that long.
     */
    public	static	void	CopyData(int [] DD,int[] SS){
    	for(int i=0;i<DD.length;i++){
    		DD[i]=SS[i];
    	}
    }
    /**
     * Pixels of imgU that equal AA are written into imgD, which must therefore be mutable, and a
     * copy of imgD is returned. imgU must be at least as large as imgD.
     */
    public	static	Bitmap MergeBitmap(Bitmap imgD,Bitmap imgU,int AA){
    	int	WW;
    	int	HH;

    	WW=imgD.getWidth();
    	HH=imgD.getHeight();

		int[] pixelsD = new int[WW * HH];
		int[] pixelsU = new int[WW * HH];

		imgD.getPixels(pixelsD, 0, WW, 0, 0, WW, HH);
		imgU.getPixels(pixelsU, 0, WW, 0, 0, WW, HH);

		imgD.setPixels(MergeBitmap(pixelsD,pixelsU,AA,WW,HH), 0, WW, 0, 0, WW, HH);

		return imgD.copy(Bitmap.Config.ARGB_8888, true);

    }
    /**
     * pixelsD must hold imgU's width times height pixels and is changed in place; the merged
     * result is written into imgU itself.
     */
    public	static	Bitmap MergeBitmap(int[] pixelsD,Bitmap imgU,int AA){
    	int	WW;
    	int	HH;

    	WW=imgU.getWidth();
    	HH=imgU.getHeight();

		int[] pixelsU = new int[WW * HH];

		imgU.getPixels(pixelsU, 0, WW, 0, 0, WW, HH);

		imgU.setPixels(MergeBitmap(pixelsD,pixelsU,AA,WW,HH), 0, WW, 0, 0, WW, HH);

		return imgU.copy(Bitmap.Config.ARGB_8888, true);

    }

    /**
     * A pixel is copied only when its whole ARGB value, alpha included, equals AA exactly; every
     * other position keeps pixelsD's value. The same array is returned.
     */
    public	static	int[] MergeBitmap(int[] pixelsD,int[] pixelsU,int AA,int WW,int HH){
    	int	XX,YY;

		for (XX = 0; XX < WW; XX++) {
			for (YY = 0; YY < HH; YY++) {
				int dotColor = pixelsU[WW * YY + XX];
				if(dotColor==AA){
					pixelsD[WW * YY + XX]=dotColor;
				}
			}
		}
		return pixelsD;

    }

    /**
     * Settings written here (threshold, table entries, block size, seed) stay in the static fields
     * after return and affect later direct calls.
     */
    static	public Bitmap EffectMain(Bitmap img,int EffectType){
    	switch(EffectType){
	    	case EffectEnboss:
	    		img=Enboss(img);
	    		break;
	    	case EffectBinarization:
	    		// The threshold is whatever BinarizationComp holds from earlier calls; with CC 1,
	    		// (mean/16)%1 is 0, so every dark pixel takes BinarizationSet[1].
	    		BinarizationSet[0]=255;
	    		BinarizationSet[1]=0;
	    		img=Binarization(img,1);
	    		break;
	    	case EffectMosaic:
	    		// Block edge length in pixels for Mosaic.
	    		MosaPara=16;
	    		img=Mosaic(img);
	    		break;
	    	case EffectDiffuse:
	    		// Seeding from the clock makes each Diffuse call scatter differently.
	    		RandSeed=(int)System.currentTimeMillis();
	    		img=Diffuse(img);
	    		break;
	    	case EffectContrast:
	    		img=Contrast(img);
	    		break;
	    	case EffectNegative:
	    		img=Negative(img);
	    		break;
	    	case EffectColor:
	    		img=ColorEff(img);
	    		break;
	    	case EffectBinarization2:
	    		BinarizationNumB=1;
	    		BinarizationComp=127;
	    		BinarizationSet[0]=255;
	    		BinarizationSet[1]=0;

	    		// with no black pixel or as many white as black the rules below give no step: the
	    		// first pass then raises the threshold, and a later pass keeps the last step
	    		int AddNum=8;
	    		Bitmap	img2;
	    		// shift the threshold until the white/black ratio settles
	    		do
	    		{
	    			img2=Binarization(img,1);

		    		// WB is white per black and BW its inverse. When a count is zero its division
		    		// is skipped, so the ratio falls back to the raw count.
		    		float	WB=BinarizationNumW;
		    		if(BinarizationNumB!=0)WB/=BinarizationNumB;
		    		float	BW=BinarizationNumB;
		    		if(BinarizationNumW!=0)BW/=BinarizationNumW;
		    		if(BW!=0){
			    		float	WB_BW=WB/BW;
			    		// Example: 550 white and 450 black give WB 1.22 and BW 0.82, a product
			    		// ratio of 1.49, below 2, so the target becomes 2.8.
			    		if(WB_BW>100 || WB_BW<2){
			    			WBCheckNum=2.8f;
			    		}else{
			    			WBCheckNum=1.5f;
			    		}

			    		// Mostly black lowers the threshold, mostly white raises it, and otherwise
			    		// the step moves toward the minority colour.
			    		if(WB<0.1f)AddNum=-8;
			    		else if(BW<0.1f)AddNum = 8;
			    		else if(WB>BW)AddNum = -8;
			    		else if(WB<BW)AddNum = 8;
		    		}
		    		// Continuing the 550/450 example, AddNum is -8 and WB 1.22 is not above 2.8,
		    		// so the threshold drops by 8 and the image is redone. A 900/100 split (WB 9)
		    		// with AddNum -8 stops at once.
		    		if((AddNum<0 && WB>WBCheckNum) || (AddNum>0 && WB<=WBCheckNum))break;
		    		BinarizationComp+=AddNum;
	    		}while(BinarizationComp>=0 && BinarizationComp<=255);

	    		img=img2.copy(Bitmap.Config.ARGB_8888, true);
	    		break;
	    	case EffectBinarization3:
	    	case EffectBinarization3N:
	    	case EffectBinarization4:
	    	case EffectBinarization5:
	    		Log.d("KIT","SSS__");
				// The effect is first applied, then BinarizationSet[1..3] give dark grey levels 0,
				// 48 and 64. With CC 3, a mean of 40 gives 40/16=2, 2%3=2, index 3, level 64.
				img=HearChange(img);
				BinarizationSet[0]=255;
				BinarizationSet[1]=0;
				BinarizationSet[2]=48;
				BinarizationSet[3]=64;

	    		// the threshold is tuned on the upper half of the image only
	    		int WW=img.getWidth();
	    		// getPixels with this height reads rows 0 to HH-1, the top of the image.
	    		int HH=img.getHeight()/2;
				int pixels[]= new int[WW * HH];
	    		int pixelsWk[]=new int[WW * HH];


				img.getPixels(pixels, 0, WW, 0, 0, WW, HH);

				// BinarizationMain overwrites its array, so each trial starts from a fresh copy of
				// the untouched pixels.
				CopyData(pixelsWk,pixels);

				BinarizationMain(pixelsWk,WW,HH,1);

				// Fraction of the sampled pixels that fall above the threshold (white).
				float	FF=(float)BinarizationNumW/(BinarizationNumB + BinarizationNumW);

				// Target white fraction; a white fraction below LowN moves the target to 0.2 above
				// it. For example, FF 0.6 gives CheckN 0.8, and the loop below runs until FF
				// reaches 0.7.
				float	CheckN=0.91f;
				float	LowN=0.8f;
				if(EffectType==EffectBinarization5){
					CheckN=0.5f;
					LowN=0.4f;
				}

				if(FF<LowN){
					CheckN=FF + 0.2f;
				}

				if(FF<CheckN){
					// Lowering the threshold turns dark pixels white and raises FF. At threshold
					// -1 no pixel counts as dark and FF is 1, so the loop always ends.
					while(FF<CheckN-0.1f){
						if(FF<CheckN-2.1f){
				    		BinarizationComp-=20;
						}else if(FF<CheckN-1.1f){
				    		BinarizationComp-=10;
						}else{
				    		BinarizationComp--;
						}
						CopyData(pixelsWk,pixels);
						BinarizationMain(pixelsWk,WW,HH,1);
						FF=(float)BinarizationNumW/(BinarizationNumB + BinarizationNumW);
					}
				}
				// Raising the threshold makes more pixels dark, in steps of 5 while FF is more
				// than 0.02 above target. At 255 every pixel is dark and FF is 0, so this loop
				// ends too.
				while(FF>CheckN){
					if(FF>CheckN+0.02f){
			    		BinarizationComp+=5;
					}else{
			    		BinarizationComp++;
					}
					CopyData(pixelsWk,pixels);
					BinarizationMain(pixelsWk,WW,HH,1);
					FF=(float)BinarizationNumW/(BinarizationNumB + BinarizationNumW);
				}

				// The tuned threshold is now applied to the whole image. 5 keeps colour with alpha
				// levels, 4 gives three grey levels, 3N swaps black and white, and 3 is plain
				// black on white.
				if(EffectType==EffectBinarization5){
					img=BinarizationColor(img,3);
				}else if(EffectType==EffectBinarization4){
					img=Binarization(img,3);
				}else if(EffectType==EffectBinarization3N){
					BinarizationSet[0]=0;
					BinarizationSet[1]=255;
					img=Binarization(img,1);
				}else{
					img=Binarization(img,1);
				}
				Log.d("KIT","EEE___ B="+BinarizationComp);

	    		break;
	    	case EffectHear:
	    		img=HearChange(img);
	    		break;
	    	case EffectBinarization6:
	    		Log.d("KIT","___ B="+BinarizationColorNum);
	    		BinarizationSet[0]=255;
	    		// Level i is 48 minus (48/N)*i, with integer division first. N 4 gives 36, 24, 12,
	    		// 0; N 5 gives 39, 30, 21, 12, 3. N must stay below 16, the table length.
	    		for(int i=1;i<=BinarizationColorNum;i++){
	    			BinarizationSet[i]=(48-48/BinarizationColorNum*i);
	    		}
	    		img=BinarizationColor2(img,BinarizationColorNum);
	    		break;
	    	case EffectBinarization7:
	    		BinarizationSet[0]=255;
	    		BinarizationSet[1]=0;
	    		// The edge weight is 1 to 3, taken from the current threshold, and 1140 is the
	    		// magnitude limit.
	    		img=Edge(img,BinarizationComp%3+1,1140);
	    		break;
	    	case EffectHanga:
	    		// Emboss centres flat areas on 128, which is above 127 and therefore maps to
	    		// BinarizationSet[0], here black. Any negative step (128 or less minus one) is
	    		// dark and becomes white.
	    		img=Enboss(img);
	    		BinarizationSet[0]=0;
	    		BinarizationSet[1]=255;
	    		BinarizationComp=127;
	    		img=Binarization(img,1);
	    		break;
    	}
    	return	img;
    }

	// Sobel kernel
	static	int	MaskTbl_O[]={
												1,0,-1,
												2,0,-2,
												1,0,-1,
												};

	/**
	 * Working copy of the kernel: Edge rewrites it as MaskTbl_O times its weight, and
	 * BinarizationMainColro2 resets it to MaskTbl_O.
	 */
	static	int	MaskTbl[]={
												1,0,-1,
												2,0,-2,
												1,0,-1,
												};

    /**
     * For each pixel, the 3x3 neighbourhood is weighted by MaskTbl for the X response and by its
     * transpose (index j*3+i) for Y. The packed pixel int is multiplied by the weight before each
     * channel byte is taken, so each term lies in 0..255.
     */
    public	static Bitmap	Edge(Bitmap bitmap,int Para,int Para2){
    	int	WW,HH,XX,YY,YYY,XXX,i,j;

    	for(i=0;i<MaskTbl.length;i++){
    		MaskTbl[i]=MaskTbl_O[i]*Para;
    	}


		WW=bitmap.getWidth();
		HH=bitmap.getHeight();

    	int	PP,PPP,PPP0,PPP1;
    	int	RR,GG,BB;
    	int	RX,GX,BX,RY,GY,BY;

    	// The output is BinarizationSet[0] only when all three channels have squared X plus Y
    	// response at most Para2 squared. With 1140 that limit is 1299600, so RX and RY both 800
    	// (1280000) still pass.
    	int	CheckNum=Para2*Para2;

        int[] pixels = new int[WW * HH];
        int[] pixels2 = new int[WW * HH];
    	bitmap.getPixels(pixels, 0, WW, 0, 0, WW, HH);

    	// Opaque greys from table entries 0 and 1, built once outside the pixel loop.
    	PPP0=0xff000000|
			((BinarizationSet[0] << 16) & 0xff0000)
			| ((BinarizationSet[0] << 8) & 0xff00)
			| ((BinarizationSet[0]) & 0xff);

    	PPP1=0xff000000|
			((BinarizationSet[1] << 16) & 0xff0000)
			| ((BinarizationSet[1] << 8) & 0xff00)
			| ((BinarizationSet[1]) & 0xff);

    	Log.d("KIT","TTSS_______ "+WW+":"+HH);
    	for(YY=0;YY<HH;YY++){
    		for(XX=0;XX<WW;XX++){
    			BX=BY=RX=RY=GX=GY=0;
    			for(i=0;i<=2;i++){
    				// Out-of-range neighbours are clamped, so border pixels reuse the nearest edge
    				// pixel.
    				YYY=YY+i-1;
    				if(YYY<0)YYY=0;
    				else if(YYY>=HH)YYY=HH-1;
    				for(j=0;j<=2;j++){
	    				XXX=XX+j-1;
	    				if(XXX<0)XXX=0;
	    				else if(XXX>=WW)XXX=WW-1;

	    				PP=pixels[YYY*WW+XXX];

	    				PPP=PP*MaskTbl[i*3+j];
	    				RX+=(PPP>>16)&255;
	    				GX+=(PPP>>8)&255;
	    				BX+=PPP&255;

	    				PPP=PP*MaskTbl[j*3+i];
	    				RY+=(PPP>>16)&255;
	    				GY+=(PPP>>8)&255;
	    				BY+=PPP&255;

    				}
    			}

    			RR=RX*RX+RY*RY;
    			GG=GX*GX+GY*GY;
    			BB=BX*BX+BY*BY;

    			if(RR<=CheckNum && GG<=CheckNum && BB<=CheckNum){
    				pixels2[YY*WW+XX]=PPP0;
    			}else{
    				pixels2[YY*WW+XX]=PPP1;
    			}

    		}
    	}
    	Log.d("KIT","TTEE_______ ");
        // The result is a mutable copy of the input with the new pixels written in; its size is
        // unchanged.
        Bitmap img = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        img.setPixels(pixels2, 0, WW, 0, 0, WW, HH);
        return img;

    }
    /**
     * The mean lightness and saturation of the top half choose the return value. Mean lightness
     * above 180 with saturation below 100 gives 255, for example 200 and 50. Otherwise total
     * lightness below total saturation gives 115, and anything else 155. A bitmap under two rows
     * high gives DD zero, and the integer division throws.
     */
    public	static int	GetLowHiPara(Bitmap SBitmap){
    	int	Ret;
    	int[] WW=new int[3];
    	int	DD=GetPictLight(SBitmap,WW);

    	Log.d("KIT","@@ LLL= "+WW[0]+"SSS= "+WW[1]+"HHH= "+WW[2]);
    	Log.d("KIT","OO LLL= "+(WW[0]/DD)+"SSS= "+(WW[1]/DD)+"HHH= "+(WW[2]/DD));
    	Ret=155;
    	if(WW[0]/DD>180 && WW[1]/DD<100){
    		Ret=255;
    	}else{
    		if(WW[0]<WW[1])Ret=115;
    	}

    	return	Ret;
    }

    // sums the HLS values of the upper half into hlsWk and returns the pixel count
    public	static int	GetPictLight(Bitmap imgS,int[] hlsWk){
    	int	HH,WW;
    	int	YY,XX,YYC,i,Off;

		WW=imgS.getWidth();
		HH=imgS.getHeight();

        int[] pixels = new int[WW * HH];

        imgS.getPixels(pixels, 0, WW,0, 0, WW, HH);

        // hlsWk needs at least three entries and is zeroed here, so earlier contents do not
        // accumulate.
        for(i=0;i<3;i++){
        	hlsWk[i]=0;
        }
        int[] hls = new int[3];
        // Integer halving drops the middle row of odd heights: 101 rows give 50.
        YYC=HH/2;
    	for (XX = 0; XX < WW; XX++) {
    		for (YY = 0; YY < YYC; YY++) {
    			Off = XX + WW * YY;
    			RGBtoHLS(pixels[Off],hls);
    			for(i=0;i<3;i++){
    				hlsWk[i]+=hls[i];
    			}
    		}
    	}

    	return	WW*YYC;

    }

	/**
	 * The counts come from the last BinarizationMain or BinarizationMainColro pass.
	 * BinarizationComp is the dark/light cutoff on the RGB mean. BinarizationSet[0] is the light
	 * value, and entries 1..CC are the dark levels picked by (mean/16)%CC+1.
	 */
	static int		BinarizationNumB,BinarizationNumW;
	static int	BinarizationComp=127,BinarizationColorNum=4;
	static int	BinarizationSet[]={255,0,96,160,255,255,255,255,255,255,255,255,255,255,255,255};

	/**
	 * Required white-to-black ratio for EffectBinarization2, set inside its loop; a pass with no
	 * black pixel compares against the value left earlier, 4 at first.
	 */
	static float	WBCheckNum=4;

    /**
     * Darkness is judged on the contrast-adjusted copy, but light pixels are written back from the
     * untouched source. Dark pixels are lightness-remapped through the HLS_Sat row, turned grey,
     * and scaled by the tint factors, which are 0 by default and so give black. Requires Init for
     * LSTbl.
     */
    public static Bitmap HearChange(Bitmap imgS){
		Bitmap imgD=Contrast(imgS);

    	imgD = imgD.copy(Bitmap.Config.ARGB_8888, true);

		int WW=imgS.getWidth();
		int HH=imgS.getHeight();

    	int	RR,GG,BB,Off;
    	int	YY,XX;

        int[] pixelsS = new int[WW * HH];
        int[] pixelsD = new int[WW * HH];

        imgS.getPixels(pixelsS, 0, WW, 0, 0, WW, HH);
        imgD.getPixels(pixelsD, 0, WW, 0, 0, WW, HH);

        int	P,tmp;
        int[] hls = new int[3];
    	for (XX = 0; XX < WW; XX++) {
    		for (YY = 0; YY < HH; YY++) {
    			Off = XX + WW * YY;
    			P=pixelsD[Off];
    			RR = (P >> 16) & 0xff;
    			GG = (P >> 8) & 0xff;
    			BB = P & 0xff;
    			tmp=(RR+GG+BB)/3;
    			// only dark pixels are recolored, the rest keep the source
    			if(tmp<=127){
        			RGBtoHLS(P,hls);
        			hls[HLS_Lig]=LSTbl[HLS_Sat][hls[HLS_Lig]];
        			P=HLStoRGB(hls);

        			RR = (P >> 16) & 0xff;
        			GG = (P >> 8) & 0xff;
        			BB = P & 0xff;
        			tmp=(RR+GG+BB)/3;
        			// Example: grey 100 with factors 1.0, 0.5, 0 becomes (100, 50, 0).
        			RR=(int)(tmp*EffectColorR);
        			GG=(int)(tmp*EffectColorG);
        			BB=(int)(tmp*EffectColorB);
        			pixelsS[Off]=0xff000000|
						((RR << 16) & 0xff0000)
						| ((GG << 8) & 0xff00)
						| ((BB) & 0xff);

    			}
    		}
    	}
    	imgD.setPixels(pixelsS, 0, WW, 0, 0, WW, HH);

    	return imgD.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * Per-channel multipliers applied to a pixel's grey value by ColorEff and HearChange.
     */
    static float EffectColorR=0.0f,EffectColorG=0.0f,EffectColorB=0.0f;

    /**
     * Each channel is divided by 255; for example, 0xFF8040 gives 1.0, 0.502 and 0.251.
     */
    public static void SetColorEff(int CC){
    	EffectColorR=Color.red(CC)/255.0f;
    	EffectColorG=Color.green(CC)/255.0f;
    	EffectColorB=Color.blue(CC)/255.0f;
    }

    public static void SetColorEff(float RR,float GG,float BB){
    	EffectColorR=RR;
    	EffectColorG=GG;
    	EffectColorB=BB;
    }

    /**
     * The grey is an integer mean computed before the float conversion. (200,100,60) gives 120,
     * and factors 1, 0.5, 0.25 turn it into (120,60,30). Color.rgb makes each result opaque.
     */
    public static Bitmap ColorEff(Bitmap img){
    	Bitmap	img2=img.copy(Bitmap.Config.ARGB_8888, true);

		int WW=img2.getWidth();
		int HH=img2.getHeight();

    	int	XX,YY;
    	int	dotColor;
		int	pix[];
    	float	tmp;
		pix = new int[WW * HH];

		img2.getPixels(pix, 0, WW, 0, 0, WW, HH);
		for (XX=0;XX<WW;XX++) {
			for (YY = 0; YY < HH; YY++) {
				dotColor = pix[WW*YY+XX];
				tmp=(Color.red(dotColor)+Color.blue(dotColor)+Color.green(dotColor))/3;
				pix[WW*YY+XX]=Color.rgb((int)(tmp*EffectColorR), (int)(tmp*EffectColorG), (int)(tmp*EffectColorB));

			}
		}
		img2.setPixels(pix, 0, WW, 0, 0, WW, HH);
    	return img2.copy(Bitmap.Config.ARGB_8888, true);

    }

    /**
     * Each channel becomes 255 minus itself; Color.rgb drops the original alpha and makes the
     * pixel opaque.
     */
    public static Bitmap Negative(Bitmap img){
		Bitmap	img2=img.copy(Bitmap.Config.ARGB_8888, true);


		int WW=img2.getWidth();
		int HH=img2.getHeight();

    	int	XX,YY;
    	int	dotColor;
		int[] pix;
		pix = new int[WW * HH];

		img2.getPixels(pix, 0, WW, 0, 0, WW, HH);
		for (XX=0;XX<WW;XX++) {
			for (YY = 0; YY < HH; YY++) {
				dotColor = pix[WW*YY+XX];


				pix[WW*YY+XX]=Color.rgb(255-Color.red(dotColor), 255-Color.green(dotColor), 255-Color.blue(dotColor));

			}
		}
		img2.setPixels(pix, 0, WW, 0, 0, WW, HH);
		return img2.copy(Bitmap.Config.ARGB_8888, true);

    }

    /**
     * LS must be 0 or 1. The sum is clamped to 0..255, so 250 plus 10 gives 255.
     */
    public static void	AddLS(int LS,int V){
    	AddLSTbl[LS]+=V;
    	if(AddLSTbl[LS]<0)AddLSTbl[LS]=0;
    	if(AddLSTbl[LS]>255)AddLSTbl[LS]=255;
    }

    // linear stretch table mapping low..hi onto 0..255
    public static void	MakeLSTbl(int LS,int low,int hi){
		long 	temp;

		int y;

		double	r;

		// hi must exceed low. Example low 50 and hi 200 give r 1.7: y 100 maps to 85+50=135, y 200
		// to 305 clamped to 255, and y 20 to -1 raised to the low bound 50.
		r=255.0/(hi-low);

    	for(y=0;y<256;y++){
			temp=(long)(((long)y-low)*r)+low;

			if(temp>255){
				temp=255;
			}
			if(temp<low){
				temp=low;
			}
			LSTbl[LS][y]=(int)temp;
		}
    }


    /**
     * Rebuilds the lightness and saturation rows in one call.
     */
    public static void	MakeLSTbl(int Llow,int Lhi,int Slow,int Shi){
    	MakeLSTbl(HLS_Lig,Llow,Lhi);
    	MakeLSTbl(HLS_Sat,Slow,Shi);
    }

    /**
     * Two offsets indexed by HLS_Lig and HLS_Sat and adjusted through AddLS.
     */
    static int[] AddLSTbl = new int[2];

    // hue is kept in units of 1/(255*60) of a sixth of the circle
    public static void RGBtoHLS(int rgb,int[] hls) {
    	int	RR,GG,BB;
        // Lightness is (max+min)/2 and saturation is on 0..255. Pure red (255,0,0) gives lightness
        // 127, saturation 255 and hue 0; pure green gives hue 510*60=30600, and blue 61200.
        RR = (rgb >> 16) & 0xff;
        GG = (rgb >> 8) & 0xff;
        BB = rgb & 0xff;

        int	Max,Min;

        if(RR>GG)Max=RR;else Max=GG;
        if(Max<=BB)Max=BB;
        if(RR<GG)Min=RR;else Min=GG;
        if(Min>=BB)Min=BB;
        int	MMSub;
        int	MMAdd;


        MMSub=(Max-Min);
        MMAdd=(Max+Min);
        // lightness
        hls[0]=MMAdd/2;

        if(Max==Min) {
        	// gray: no saturation, no hue
        	hls[1]=hls[2]=0;
        }else{
            // saturation
        	if(hls[HLS_Lig]<=127){
        		hls[HLS_Sat]=255*MMSub/MMAdd;
        	}else{
        		hls[HLS_Sat]=255*MMSub/(510-MMAdd);
        	}

        	// Distance of each channel below the maximum, scaled to 0..255 by the channel range.
        	int	Cr=255*(Max-RR)/MMSub;
        	int	Cg=255*(Max-GG)/MMSub;
        	int	Cb=255*(Max-BB)/MMSub;
        	hls[HLS_Hue]=0;
        	if (RR == Max) {	hls[HLS_Hue]=(Cb-Cg);}
        	else if(GG == Max) {hls[HLS_Hue]=(255*2+Cr-Cb);}
        	else if (BB == Max) {hls[HLS_Hue]=(255*4+Cg-Cr);}
        	hls[HLS_Hue]*=60;
            // A negative hue wraps by one turn: (255,0,128) gives Cb 127 and Cg 255, a hue of
            // -7680, which wraps to 84120.
            if(hls[HLS_Hue] < 0) hls[HLS_Hue] = hls[HLS_Hue] + 255*6*60;
        }

    }
    /**
     * One sixth of the circle is 15300. The first sixth ramps from MM1 to MM2, the hue stays at
     * MM2 up to 45900, ramps back down by 61200, and stays at MM1 after that. For MM1 0, MM2 255
     * and HH 7650, the result is 127.
     */
    public static int HueToRGB(int HH,int MM1,int MM2) {
    	int	Ret=0;

    	if(HH >= 255*6*60) HH = HH - 255*6*60;
    	else if (HH < 0) HH = HH + 255*6*60;

    	if (HH < 255*60) Ret = MM1 + (MM2 - MM1) * HH / (255*60);
    	else if (HH < 255*3*60)  Ret = MM2;
    	else if (HH < 255*4*60) Ret = MM1 + (MM2 - MM1) * (255*4*60 - HH) / (255*60);
    	else if (HH < 255*6*60) Ret = MM1;
        return Ret;
    }

    /**
     * Zero saturation gives grey at the lightness value. Red and blue sample the hue 120 degrees
     * (30600) either side of green. Pure red at lightness 127 and saturation 255 gives MM2 254 and
     * MM1 0, so it comes back as (254,0,0) through integer rounding.
     */
    public static int HLStoRGB(int[] hls) {
    	int MM1,MM2;

    	int	RR,GG,BB;
    	RR=hls[0];	GG=hls[0];	BB=hls[0];

        if (hls[1] != 0) {

        	if(hls[0]<=127)MM2 = hls[0]*(hls[1]+255)/255;
            else MM2 = hls[0] + hls[1] - hls[0] * hls[1] / 255;

            MM1 = hls[0] * 2 - MM2;
            int HH;
            HH=hls[HLS_Hue]+255*4*30;
            RR = HueToRGB(HH, MM1, MM2);
            GG = HueToRGB(hls[HLS_Hue], MM1, MM2);
            BB = HueToRGB(hls[HLS_Hue]-255*4*30, MM1, MM2);
        }
        return 0xff000000|
    			((RR << 16) & 0xff0000)
    			| ((GG << 8) & 0xff00)
    			| ((BB) & 0xff);

    }

    /**
     * Only lightness goes through LSTbl[HLS_Lig]; hue and saturation survive apart from rounding,
     * and alpha becomes opaque. Requires Init.
     */
    public	static	Bitmap	Contrast(Bitmap img){
		Bitmap img2=img.copy(Bitmap.Config.ARGB_8888, true);
		int WW,HH,XX,YY,Off;
		WW=img2.getWidth();
		HH=img2.getHeight();
        int[] pixels = new int[WW * HH];
		img2.getPixels(pixels, 0, WW, 0, 0, WW, HH);

        int[] hls = new int[3];
    	for (XX = 0; XX < WW; XX++) {
    		for (YY = 0; YY < HH; YY++) {
    			Off = XX + WW * YY;
    			RGBtoHLS(pixels[Off],hls);
   				hls[HLS_Lig]=LSTbl[HLS_Lig][hls[HLS_Lig]];
    			pixels[Off]=HLStoRGB(hls);
    		}
    	}
		img2.setPixels(pixels, 0, WW, 0, 0, WW, HH);

    	return img2.copy(Bitmap.Config.ARGB_8888, true);
    }
    /**
     * Maximum scatter distance in pixels for Diffuse.
     */
    static	int		DiffNum=20;
    /**
     * Each source pixel is copied to a random spot within the scatter distance, into the same
     * array, so moved pixels can be moved again. Sources within DiffNum of the right or bottom
     * edge are skipped, and an image no larger than DiffNum in either direction comes back as an
     * unchanged copy.
     */
    public	static	Bitmap	Diffuse(Bitmap img){
		Bitmap	img2=img.copy(Bitmap.Config.ARGB_8888, true);

		int		WW,HH,XX,YY,X,Y;
		int		dotColor;
		int[]	pix;

		WW=img2.getWidth();
		HH=img2.getHeight();

		pix=new int[WW*HH];

		img2.getPixels(pix, 0, WW, 0, 0, WW, HH);

		for(XX=0;XX<WW-DiffNum;XX++){
			for(YY=0;YY<HH-DiffNum;YY++){
				dotColor = pix[WW*YY+XX];

				// MyRand(40) is 0..39, so the offset is -20..19. Negative coordinates flip sign,
				// and the modulo wraps anything past the edge.
				X=MyRand(DiffNum*2)+XX-DiffNum;
				Y=MyRand(DiffNum*2)+YY-DiffNum;
				if(X<0)X *= -1;
				if(Y<0)Y *= -1;
				X=X%WW;
				Y=Y%HH;
				pix[WW*Y+X]=dotColor;
			}
		}
		img2.setPixels(pix, 0, WW, 0, 0, WW, HH);
		return img2.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * The rect's right and bottom are used as end coordinates DX and DY.
     */
    public	static	Bitmap	Mosaic(Bitmap img,Rect rr){
    	return	Mosaic(img,rr.left,rr.top,rr.right,rr.bottom);
    }
    public	static	Bitmap	Mosaic(Bitmap img){
    	return	Mosaic(img,0,0,img.getWidth(),img.getHeight());
    }

	/**
	 * Block size; Mosaic divides by it, so it must be set above 0 before a call, as EffectMain
	 * does with 16.
	 */
	static	int	MosaPara=0;

    public	static	Bitmap	Mosaic(Bitmap img,int SX,int SY,int DX,int DY){
		Bitmap	img2=img.copy(Bitmap.Config.ARGB_8888, true);

		int WW,HH,XX,YY,WWW,HHH;

		WW=img2.getWidth();
		HH=img2.getHeight();
	    int	dotColor;
	    int	dotnowX,dotnowY,dox,doy;
	    int	DD=DX;
	    int	RR;
	    int	GG;
	    int	BB;
		int[] pix;
		pix = new int[WW * HH];

		img2.getPixels(pix, 0, WW, 0, 0, WW, HH);

		// For a width that is not a multiple of the block size, WWW backs off one block. Width 100
		// with 16 gives (6-1)*16=80, so at X 96 the block narrows to 100-96=4 pixels.
		if(WW/MosaPara*MosaPara==WW)WWW=WW;
		else WWW=(WW/MosaPara-1)*MosaPara;

		if(HH/MosaPara*MosaPara==HH)HHH=HH;
		else HHH=(HH/MosaPara-1)*MosaPara;

		// Steps are single pixels until SX is reached, then whole blocks, with the last block
		// clipped to DX.
		dotnowX=1;

		for (XX=0;XX<WW && XX<DD;XX+=dotnowX) {

			if(XX+dotnowX>=DX)dotnowX=DX-XX;
			else if(XX>=SX)dotnowX=MosaPara;
			if(XX>WWW){dotnowX=WW-XX;}

		 dotnowY=1;
		 for (YY = 0; YY < HH && YY<DY;YY+=dotnowY) {

			if(YY+dotnowY>=DY)dotnowY=DY-YY;
			else if(YY>=SY)dotnowY=MosaPara;
			if(YY>HHH){dotnowY=HH-YY;}

			// Each block in the region is replaced by its integer channel average, written back as
			// one opaque colour.
			if(XX>=SX && YY>=SY && XX<=DX && YY<=DY){
				RR=0;
				GG=0;
				BB=0;
				for(dox=0;dox<dotnowX;dox++){
					for(doy=0;doy<dotnowY;doy++){
						dotColor = pix[XX+dox+(YY+doy)*WW];
						RR += (dotColor >> 16) & 0xff;
						GG += (dotColor >> 8) & 0xff;
						BB += dotColor & 0xff;
					}
				}
				RR/=(dotnowX*dotnowY);
				GG/=(dotnowX*dotnowY);
				BB/=(dotnowX*dotnowY);

					int	tmp=0xff000000 | (RR << 16 )| (GG << 8 )| (BB);
					for(dox=0;dox<dotnowX;dox++){
						for(doy=0;doy<dotnowY;doy++){
							pix[XX+dox+(YY+doy)*WW]=tmp;
						}
					}
				}
			}

		}

	 	img2.setPixels(pix, 0, WW, 0, 0, WW, HH);
    	return img2.copy(Bitmap.Config.ARGB_8888, true);

    }

	static long 	MaxT=0;
	static long 	LowT=Integer.MAX_VALUE,NowT=0;

    /**
     * CC is the number of dark levels taken from BinarizationSet[1..CC]; the input bitmap is not
     * modified.
     */
    public	static	Bitmap	Binarization(Bitmap img,int CC){
		Bitmap	img2=img.copy(Bitmap.Config.ARGB_8888, true);
		int WW,HH;
		WW=img2.getWidth();
		HH=img2.getHeight();
        int[] pixels = new int[WW * HH];


		img2.getPixels(pixels, 0, WW, 0, 0, WW, HH);

		BinarizationMain(pixels,WW,HH,CC);

		img2.setPixels(pixels, 0, WW, 0, 0, WW, HH);
    	return img2.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * Works in place and recounts dark and light pixels on each call. A mean at or below
     * BinarizationComp is dark and becomes level (mean/16)%CC+1, anything else becomes
     * BinarizationSet[0]. CC must be 1 to 15, and table values are used unmasked, so they must
     * stay in 0..255.
     */
    public	static	void	BinarizationMain(int pixels[],int WW,int HH,int CC){

    	int dotColor;
    	int RR,GG,BB,Off;
    	int	XX,YY;
        BinarizationNumW=0;
        BinarizationNumB=0;
       	for (XX = 0; XX < WW; XX++) {
       		for (YY = 0; YY < HH; YY++) {
       			Off = XX + WW * YY;
       			dotColor = pixels[Off];
                RR = (dotColor >> 16) & 0xff;
                GG = (dotColor >> 8) & 0xff;
                BB = dotColor & 0xff;
                int tmp=(RR+GG+BB)/3;
                if(tmp<=BinarizationComp){
                	BinarizationNumB++;
                	tmp=BinarizationSet[tmp/16%CC+1];
                }else{
                	BinarizationNumW++;
                	tmp=BinarizationSet[0];
                }
        		pixels[Off]=0xff000000|
    			(tmp << 16)
    			| (tmp << 8)
    			| tmp;
       		}
       	}
    }

    /**
     * Same flow as Binarization, but dark pixels keep their colour.
     */
    public	static	Bitmap	BinarizationColor(Bitmap img,int CC){
		Bitmap	img2=img.copy(Bitmap.Config.ARGB_8888, true);
		int WW,HH;
		WW=img2.getWidth();
		HH=img2.getHeight();
        int[] pixels = new int[WW * HH];


		img2.getPixels(pixels, 0, WW, 0, 0, WW, HH);

		BinarizationMainColro(pixels,WW,HH,CC);

		img2.setPixels(pixels, 0, WW, 0, 0, WW, HH);
    	return img2.copy(Bitmap.Config.ARGB_8888, true);
    }

    public	static	void	BinarizationMainColro(int pixels[],int WW,int HH,int CC){

    	int dotColor;
    	int RR,GG,BB,Off;
    	int	XX,YY;
        BinarizationNumW=0;
        BinarizationNumB=0;
       	for (XX = 0; XX < WW; XX++) {
       		for (YY = 0; YY < HH; YY++) {
       			Off = XX + WW * YY;
       			dotColor = pixels[Off];

                RR = (dotColor >> 16) & 0xff;
                GG = (dotColor >> 8) & 0xff;
                BB = dotColor & 0xff;
                int tmp=(RR+GG+BB)/3;
                if(tmp<=BinarizationComp){
                	BinarizationNumB++;
                	// dark pixels keep their color, the table sets the alpha
                	tmp=255-BinarizationSet[tmp/16%CC+1];
                	tmp=(tmp<<24)|(RR<<16)|(GG<<8)|BB;
                }else{
                	BinarizationNumW++;
                	tmp=0xff000000|
        			(BinarizationSet[0] << 16)
        			| (BinarizationSet[0] << 8)
        			| BinarizationSet[0];
                }
        		pixels[Off]=tmp;
       		}
       	}
    }

    /**
     * Unlike the thresholded versions, every pixel is given an alpha level; BinarizationNumB and
     * BinarizationNumW are not updated.
     */
    public	static	Bitmap BinarizationColor2(Bitmap img,int CC){
		Bitmap	img2=img.copy(Bitmap.Config.ARGB_8888, true);
		int WW,HH;
		WW=img2.getWidth();
		HH=img2.getHeight();
        int[] pixels = new int[WW * HH];
		img2.getPixels(pixels, 0, WW, 0, 0, WW, HH);

		BinarizationMainColro2(pixels,WW,HH,CC);

		img2.setPixels(pixels, 0, WW, 0, 0, WW, HH);
    	return img2.copy(Bitmap.Config.ARGB_8888, true);
    }

    // 7x7 box blur with per-column running sums; alpha comes from the threshold table
    public	static	void	BinarizationMainColro2(int pixels[],int WW,int HH,int CC){

    	int RR,GG,BB;
    	int	XX,YY;
    	int	PP,RRR,GGG,BBB,i,RGB,j;
    	int	YYY,YYWW,XXX;

    	// Restores any weights Edge scaled; the blur below does not read the kernel.
    	for(i=0;i<MaskTbl.length;i++){
    		MaskTbl[i]=MaskTbl_O[i];
    	}
    	Log.d("KIT","BBC2__SS_____:"+WW+" "+HH+"(");
    	// Reads come from this copy, so the blurred values written into pixels never feed later
    	// sums.
    	int[] src = pixels.clone();

    // Ring buffer of the seven column sums in the window; TopOff points at the leftmost column,
    // the next one to drop.
    int RRTopY[]=new int[7];
    int GGTopY[]=new int[7];
    int BBTopY[]=new int[7];
    int	TopOff;

    	for(YY=0;YY<HH;YY++){
			XX=0;
			RR=0;
			GG=0;
			BB=0;
			for(i=0;i<=6;i++){
				BBTopY[i]=0;
				GGTopY[i]=0;
				RRTopY[i]=0;
			}
			// The first window of each row spans columns -3..3, clamped to the edge, so column 0
			// counts four times.
			for(j=-3;j<=3;j++){
				YYY=YY+j;
				if(YYY<0)YYY=0;
				else if(YYY>=HH)YYY=HH-1;
				for(i=-3;i<=3;i++){
					XXX=XX+i;
					if(XXX<0)XXX=0;
					else if(XXX>=WW)XXX=WW-1;

					PP=src[WW*YYY+XXX];
					RRR = (PP >> 16) & 0xff;
					GGG = (PP >> 8) & 0xff;
					BBB = PP & 0xff;
					RRTopY[i+3]+=RRR;
					GGTopY[i+3]+=GGG;
					BBTopY[i+3]+=BBB;
					RR += RRR;
					GG += GGG;
					BB += BBB;
				}
			}
			TopOff=0;
			YYWW=WW*YY;
			for(XX=0;XX<WW;XX++){
				RRR=RR/49;
				GGG=GG/49;
				BBB=BB/49;
				// Alpha comes from the blurred grey. With CC 4 and levels 36, 24, 12, 0, a grey of
				// 100 gives 6%4=2, index 3, level 24, alpha 231.
				RGB=(RRR+GGG+BBB)/3;
				 pixels[XX+YYWW]=
    1													*(

												(255-BinarizationSet[RGB/16%CC+1])<<24
												| (RRR << 16)
												| (GGG << 8)
												| BBB
    							 );
				// Slides the window one column right: the oldest column's sums leave and column
				// XX+4, clamped, enters.
				RR-=RRTopY[TopOff];
				GG-=GGTopY[TopOff];
				BB-=BBTopY[TopOff];

				BBTopY[TopOff]=0;
    			GGTopY[TopOff]=0;
    			RRTopY[TopOff]=0;

    			for(j=-3;j<=3;j++){
    				YYY=YY+j;
    				if(YYY<0)YYY=0;
    				else if(YYY>=HH)YYY=HH-1;

    				XXX=XX+4;
    				if(XXX>=WW)XXX=WW-1;

    				PP=src[WW*YYY+XXX];
					RRR = (PP >> 16) & 0xff;
					GGG = (PP >> 8) & 0xff;
					BBB = PP & 0xff;
					RRTopY[TopOff]+=RRR;
					GGTopY[TopOff]+=GGG;
					BBTopY[TopOff]+=BBB;
					RR += RRR;
					GG += GGG;
					BB += BBB;
    			}
    			if(++TopOff>=7)TopOff=0;
    		}
    	}
    	Log.d("KIT","BBC2EE_______ ");
    }

    static	int	EnbossCmp=128;

    /**
     * The grey is (red+green)/2, ignoring blue. Each column from 1 on becomes 128 plus its
     * difference from the pixel above, so a step from 100 to 150 gives 178. Column 0 is untouched
     * except its top pixel, which becomes grey 128; that pixel seeds each column's running value.
     */
    public	static Bitmap Enboss(Bitmap img){
		Bitmap	img2=img.copy(Bitmap.Config.ARGB_8888, true);

		int WW,HH,XX,YY;

		WW=img2.getWidth();
		HH=img2.getHeight();
	    int	dotColor;
		int[] pix;
		pix = new int[WW * HH];
	    int	grayA,grayB,tmp;

		img2.getPixels(pix, 0, WW, 0, 0, WW, HH);

		for(XX=1;XX<WW;XX++){
			dotColor = pix[WW*0+0];
			grayB=((Color.red(dotColor)+Color.green(dotColor))>>1);
			pix[WW*0+0]=Color.rgb(128, 128, 128);
			for(YY=0;YY<HH;YY++){
				dotColor = pix[WW*YY+XX];

				grayA=(Color.red(dotColor)+Color.green(dotColor))>>1;

				tmp=(grayA-grayB);

				// The difference is clamped to -128..127 so that the grey stays in 0..255.
				if(tmp>127){
					tmp=127;
				}
				if(tmp<-128){
					tmp=-128;
				}
				tmp+=128;
pix[WW*YY+XX]=0xff000000|
				(tmp << 16)
				| (tmp << 8)
				| tmp;
				// The original grey is carried forward, since the pixel itself has just been
				// overwritten.
				grayB=grayA;

			}
		}

		img2.setPixels(pix, 0, WW, 0, 0, WW, HH);

    	return img2.copy(Bitmap.Config.ARGB_8888, true);

    }

    /**
     * Shared generator state; EffectDiffuse reseeds it from the clock.
     */
    static	int	RandSeed=1;

    /**
     * Gives 0..n-1, since MyRand() is never negative; n must be positive.
     */
    public	static	int	MyRand(int n){
    	return	MyRand() % n;
    }

    // linear congruential generator
    public	static	int MyRand(){
        // Integer overflow wraps modulo 2^32, and bits 16 to 30 are returned, so results lie in
        // 0..32767.
        RandSeed = RandSeed * 1103515245 + 12345;
    	return	(RandSeed >> 16) & 0x7fff;
    }

	static public Bitmap getImage(Bitmap data){
		return	getImage(data,EffectNON);
	}

	/**
	 * When neither step produced a new bitmap, a mutable copy is returned, so the caller's bitmap
	 * never comes back as the result.
	 */
	static public Bitmap getImage(Bitmap data,int EffectType){
		Bitmap img=adjust(data);
		if(EffectType!=EffectNON){
			img=EffectMain(img,EffectType);
		}

		if(img!=null){
			if(img==data){
				img=data.copy(Bitmap.Config.ARGB_8888, true);
			}
		}

		return img;
	}

	static public Bitmap getImage(byte[] data,boolean ScaleUseF){
		return	getImage(data,ScaleUseF,EffectNON);
	}
	/**
	 * Decoding is capped near 1024 pixels. ScaleUseF applies the static scale and rotation. An
	 * exception is logged and the last value stored in img is returned, null if decoding failed.
	 */
	static public Bitmap getImage(byte[] data,boolean ScaleUseF,int EffectType){

		Bitmap img = null;

		try{
			img=loadSavedSizeBitmap(data,1024);
			if(ScaleUseF){
				img=adjust(img);
			}
			if(EffectType!=EffectNON){
				img=EffectMain(img,EffectType);
			}
		}catch(Exception e){
			Log.d("KIT","getImage::"+e);
		}

		return img;
	}

	static public Bitmap getImage(byte[] data,float SS,int WH){

		return	getImage(data,SS,WH,EffectNON,1.0f,1.0f);

	}
	static public Bitmap getImage(byte[] data,float SS,int WH,int EffectType,float RV,float RH){

		Bitmap	img=loadSavedSizeBitmap(data,1024);

		return	getImage(img,SS,WH,EffectType,RV,RH);

	}
	/**
	 * WH 3 fits the shorter side and 4 the longer; 1 fits width and 2 fits height, and other
	 * values use SS as a plain factor. For example, 800x600 with SS 400 and WH 4 gives
	 * 400/800=0.5, so 400x300. RH and RV scale width and height further. Scales are reset to 1
	 * afterwards, but the rotation still applies.
	 */
	static public Bitmap getImage(Bitmap img,float SS,int WH,int EffectType,float RV,float RH){

		try{
			switch(WH){
			case 3:if(img.getHeight()>img.getWidth()){
						WH=1;
					}else{
						WH=2;
					}
					break;
			case 4:if(img.getHeight()>img.getWidth()){
						WH=2;
					}else{
						WH=1;
					}
					break;
			}
			switch(WH){
				case 1:SS/=img.getWidth();
						break;
				case 2:SS/=img.getHeight();
						break;
			}

			SetSizeW(SS*RH);
			SetSizeH(SS*RV);

			img=adjust(img);

			SetSize(1.0f);

			if(EffectType!=EffectNON){
				img=EffectMain(img,EffectType);
			}
		}catch(Exception e){
			Log.d("KIT","getImage::"+e);
		}

		return img;

	}
	/**
	 * Makes only the next decode skip downsampling.
	 */
	public static void	LoadOrgSize(){
		OrgLoadF=true;
	}

	// decodes with a sample size that keeps the longer side near maxSize, unless LoadOrgSize was called
	static public Bitmap loadSavedSizeBitmap(byte[] data,int maxSize){
		BitmapFactory.Options option = new BitmapFactory.Options();

		if(OrgLoadF){
			OrgLoadF=false;
		}else{
		    // The first decode only reads dimensions. A longer side of 3000 gives 3000/1024+1=3 as
		    // the sample size; exactly 1024 decodes at full size, and 1025 gives 2.
		    option.inJustDecodeBounds = true;
		    BitmapFactory.decodeByteArray(data, 0, data.length, option);
		    int w = option.outWidth;
		    int h = option.outHeight;
		    int Max=(w>h?w:h);
		    if(maxSize<Max){
		    	int scale=Max/maxSize+1;
		    	option.inSampleSize = scale;
		    }
		}
	    option.inJustDecodeBounds = false;
	    return BitmapFactory.decodeByteArray(data, 0, data.length, option);
	}

    static  public  Bitmap  getImageORG(Resources resources, int id){
    	// Decodes without scale, rotation or effect, though the 1024 cap still applies unless
    	// LoadOrgSize was called.
    	return	getImage(SpData.ReadFile(resources, id),false,EffectNON);
    }
    static  public  Bitmap  getImage(Resources resources, int id){
    	return	getImage(resources,id,EffectNON);
    }
    static  public  Bitmap  getImage(Resources resources, int id,int EffectType){
    	Bitmap image;
    	// Null for a zero scale or non-positive id. The static transform is applied only when a
    	// scale differs from 1, so a rotation with both scales at 1 is not applied here.
    	if(ScaleW==0 || ScaleH==0 || id<=0)image=null;
    	else{
    		boolean	FF=false;
    		if(ScaleW!=1 || ScaleH!=1)FF=true;
    		image=getImage(SpData.ReadFile(resources, id),FF,EffectType);
    	}
    	return image;
    }

    static public Bitmap getImage(Resources resources,int id,float SS,int WH){
    	return	getImage(resources,id,SS,WH,EffectNON);
    }
    static public Bitmap getImage(Resources resources,int id,float SS,int WH,int EffectType){

    	// Same guards, then the target-size path, which leaves both scales at 1 afterwards.
    	return	ScaleW==0 || ScaleH==0 || id<=0
    			?null:getImage(SpData.ReadFile(resources, id),SS,WH,EffectType,1.0f,1.0f);

    }

    static  public  Bitmap  getImageSP(Resources resources, int id){
    	return	getImageSP(resources,id,EffectNON);
    }
    static  public  Bitmap  getImageSP(Resources resources, int id,int EffectType){
    	// Skips the static transform and the zero-scale and id guards.
    	return	getImage(SpData.ReadFile(resources, id),false,EffectType);
    }
    /**
     * Example: WCENTER|HCENTER with x 100, y 50, w 40 and h 20 gives (80, 40); flags with no
     * horizontal or vertical bit keep x or y.
     */
    static private  int[] GetPos(int x,int y,int w,int h,int F){
    	int[]	Ret=new int[]{x,y};
    	if((F&LEFT)==LEFT){Ret[0]=x+0;}
    	else if((F&RIGHT)==RIGHT){Ret[0]=x-w;}
    	else if((F&WCENTER)==WCENTER){Ret[0]=x-w/2;}

    	if((F&TOP)==TOP){Ret[1]=y+h;}
    	else if((F&BOTTOM)==BOTTOM){Ret[1]=y-h;}
    	else if((F&HCENTER)==HCENTER){Ret[1]=y-h/2;}
    	return Ret;
    }
}
