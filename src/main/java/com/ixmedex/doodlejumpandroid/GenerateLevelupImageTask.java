/*
 * Builds a level-up share image off the UI thread. It decodes the border drawable as a mutable
 * bitmap, scales the icon chosen for the level onto it and draws a localized caption with the
 * level number. The result is saved to the app's private files under imageData.path. processImage
 * does all the work, and getIconNameByLevelNumber maps a level to a drawable name that is resolved
 * by lookup at run time.
 */
package com.ixmedex.doodlejumpandroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;

import com.dormetix.doodlejump.R;

import java.io.FileOutputStream;
import java.io.IOException;

public class GenerateLevelupImageTask extends AsyncTask<Void, Void, Void> {
    static final String TAG = "DoodleJumpDC";
    Messages.MsgLevelUpImageData imageData;
    private Context mContext;
    
    GenerateLevelupImageTask(Context context, Messages.MsgLevelUpImageData inData) {
        super();
        imageData = inData;
        mContext = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
    	processImage();
        return null;
    }
    
    /**
     * Maps levels to drawable names by range; for example, level 19 gives
     * level_up_icon_batman_sinestro. Levels outside 2 to 30 give an empty name.
     */
    private String getIconNameByLevelNumber(int level) {
    	String name = "";
		switch(level) {
			case 2:
					name = "level_up_icon_batman_new52";
					break;
			case 3:
			case 4:
			case 5:
					name = "level_up_icon_batman_troika";
					break;
			case 6:
			case 7:
			case 8:
					name = "level_up_icon_batman_70";
					break;
			case 9:
			case 10:
			case 11:
					name = "level_up_icon_batman_beyond";
					break;
			case 12:
			case 13:
			case 14:
					name = "level_up_icon_batman_greenlantern";
					break;
			case 15:
			case 16:
			case 17:
					name = "level_up_icon_batman_mummy";
					break;
			case 18:
			case 19:
			case 20:
			case 21:
					name = "level_up_icon_batman_sinestro";
					break;
			case 22:
			case 23:
			case 24:
			case 25:
					name = "level_up_icon_batman_green_specialty_suit";
					break;
			case 26:
			case 27:
			case 28:
			case 29:
					name = "level_up_icon_batmanzur_en_arrh";
					break;
			case 30:
					name = "level_up_icon_batman_zebra";
					break;
			default:
					break;
		}
		
		return name;
    }
        
    private void processImage() {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // Canvas needs a mutable bitmap, so the border is decoded mutable, in ARGB_8888, and
            // drawn on in place.
            opts.inMutable = true;
            opts.inDither = false;
            Bitmap back = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.border, opts);
            Canvas canvas = new Canvas(back);
            
            // Level 1 gets only the border and the caption, with no icon.
            if(imageData.level > 1) {
            	String filename = getIconNameByLevelNumber(imageData.level);
	            // The name is resolved to a resource id by lookup, so each name returned must
	            // exist as a drawable in this package.
	            int resId = mContext.getResources().getIdentifier(filename, "drawable", mContext.getPackageName());
	            Bitmap front = BitmapFactory.decodeResource(mContext.getResources(), resId);
	            Rect src_rect = new Rect(0, 0, front.getWidth(), front.getHeight());
	            // The icon is scaled into a fixed 250-by-250 square whose top-left corner is at
	            // (234, 308) in border bitmap pixels.
	            Rect dest_rect = new Rect(234, 308, 234 + 250, 308 + 250);
	            canvas.drawBitmap(front, src_rect, dest_rect, null);
            }
            
            Paint textPaint = new Paint();
            textPaint.setTypeface(OpenGL10Renderer.doodlerFont);
            textPaint.setTextSize(60);
            textPaint.setAntiAlias(true);
            textPaint.setARGB(0xff, 0xff, 0xff, 0xff);
            textPaint.setTextAlign(Paint.Align.CENTER);
            
            // The caption is centred horizontally on x 360 with its baseline at y 280; the string
            // resource is a format that takes the level as its argument.
            canvas.drawText(String.format(mContext.getResources().getString(R.string.share_image_levelup), imageData.level), 360, 280, textPaint);
            
            FileOutputStream fos = null; 
            try {
	            fos = mContext.openFileOutput(imageData.path, Context.MODE_PRIVATE);
	            // The format is chosen by substring rather than strict suffix, and a path
	            // containing neither extension leaves the opened file empty.
	            if(imageData.path.contains(".jpg") || imageData.path.contains(".jpeg")) {
	                back.compress(Bitmap.CompressFormat.JPEG, 100, fos);
	            } else if(imageData.path.contains(".png")) {
	                back.compress(Bitmap.CompressFormat.PNG, 100, fos);
	            }
	            back.recycle();
            } catch (IOException e) {
            	e.printStackTrace();
			} finally {
				if(fos != null)
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }
}
