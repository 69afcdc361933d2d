/*
 * Bitmap helpers. One makes a scaled copy, retrying once on OutOfMemoryError and otherwise
 * returning null. One pastes an icon near the top-right corner of a background. compress shrinks a
 * bitmap by an integer divisor that computeSize picks from the long side and aspect ratio of a
 * target size; it scales by the reciprocal through a Matrix and can recycle the source.
 */
package com.common.unit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * Bitmap的工具类
 *
 */
public class BitmapUtils {

	public static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight, boolean filter){
		try{
			return Bitmap.createScaledBitmap(src, dstWidth, dstHeight, filter);
		}catch(OutOfMemoryError e){
			// After an OutOfMemoryError the call is retried once. A second failure, or any other
			// Throwable, yields null, so callers must check for null.
			handleOutOfMemory();
			try{
				return Bitmap.createScaledBitmap(src, dstWidth, dstHeight, filter);
			}catch(Throwable t){
				return null;
			}
		}catch(Throwable t){
			return null;
		}
	}
	
	
	private static void handleOutOfMemory() {
    }
	
	
	public static Bitmap addBackground(Boolean isMutable,Bitmap bg, Bitmap icon,int marginTop,int marginRight) {
		if (bg == null || icon == null) {
            return null;
        }
        // An immutable background is drawn on through a mutable RGB_565 copy, which has no alpha
        // channel, and the caller's bitmap is left unchanged. A mutable background is drawn on in
        // place and returned.
        if (!isMutable) {
            bg = bg.copy(Bitmap.Config.RGB_565, true);
        }
        // 创建画笔
        Paint photoPaint = new Paint();
        // 该对象用来存放最终合并的结果
        Canvas canvas = new Canvas(bg);
        int bgwidth = bg.getWidth();
        int bgheight=bg.getHeight();
        //根据贴图大小重置坐标
        int left=bgwidth-marginRight-icon.getWidth();
        int top=marginTop;
        // 先draw上边，将要贴得图
        canvas.drawBitmap(icon, left, top, photoPaint);
        canvas.save();
        canvas.restore();
        return bg;

	}

	private static int computeSize(int srcWidth, int srcHeight) {

    	// Odd sizes are rounded up to even before the ratio is taken, so 1081 becomes 1082.
    	srcWidth = srcWidth % 2 == 1 ? srcWidth + 1 : srcWidth;
		srcHeight = srcHeight % 2 == 1 ? srcHeight + 1: srcHeight;
		//计算长短边和屏幕之间的比例变化
		int longSide  = Math.max(srcWidth, srcHeight);
		int shortSide = Math.min(srcWidth, srcHeight);
		float scale2 = ((float) shortSide / longSide);
		int scale = 1;
		// Near-square case, where short side over long side is above 9/16. A long side under 1664
		// gives divisor 1, 1664 to 4989 gives 2 and 4991 to 10239 gives 4. Any other long side
		// gives long side / 1280, so 12800 gives 10.
		if (scale2 <= 1 && scale2 > 9.0f / 16.0f) {
			if (longSide < 1664) {
				scale = 1;
			} else if (longSide >= 1664 && longSide < 4990) {
				scale = 2;
			} else if (longSide > 4990 && longSide < 10240) {
				scale = 4;
			} else {
				int tmp = longSide / 1280;
				scale = tmp == 0 ? 1 : tmp;
			}
		} else if (scale2 <= 9.0f / 16.0f && scale2 > 0.5) {// 这里的都会做压缩
			// Example: 1920x1080 has a ratio of exactly 0.5625, so it lands here, and 1920 / 1280
			// gives divisor 1.
			int tmp = longSide / 1280;
			scale = tmp == 0 ? 1 : tmp;
		} else {
			// Long over (1280 / ratio) equals roughly the short side over 1280. Example: 1000x3000
			// gives ceil(0.78) = 1.
			int bar = (int) Math.ceil(longSide / (1280.0 / scale2));
			scale = bar;
		}
		return scale;
    }

    public static Bitmap compress(Bitmap src, int width, int height, boolean needFreeOld) {

        if (src == null) {
            return src;
        }
        int w = width, h = height;
        // A non-positive target falls back to the source's own size. A zero-sized source is
        // returned unchanged.
        if (w <= 0 || h <= 0) {
            w = src.getWidth();
            h = src.getHeight();
            if (w == 0 || h == 0) {
                return src;
            }
        }

        float scale = computeSize(w, h);
        //压缩比例小于1不用处理
        if (scale < 1) {
            return src;
        }

        // With divisor 1, a target that is smaller than the source still shrinks it. The scale is
        // source width over target width, or height over height when the width already fits.
        // Example: a 2000x1500 source with a 1000x750 target gives 2.0.
        if (scale == 1) {
            int srcW = src.getWidth();
            int srcH = src.getHeight();
            //如果已经比现在的小了那就不再处理了
            if(w*h < srcW*srcH) {
                if (w < srcW) {
                    scale = srcW * 1.0f / w;
                } else {
                    scale = srcH * 1.0f / h;
                }

                if (scale == 1) {
                    return src;
                }
                if(!(scale > 1)) {
                	scale = 1;
                }
            } else {
                return src;
            }
        }

        Matrix m = new Matrix();
        float scaleM = 1.0f / scale;
        m.setScale(scaleM, scaleM);
        // Builds a new filtered bitmap scaled by 1/scale; divisor 2 on 4000x3000 yields 2000x1500.
        Bitmap dst = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
        // When needFreeOld is set the source is recycled, so the caller must not draw or read src
        // afterwards.
        if (needFreeOld) {
            src.recycle();
        }
        return dst;
    }
}
