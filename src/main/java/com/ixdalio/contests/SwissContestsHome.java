/*
 * Shows the contests as a cover-flow gallery of reflected images, with a news panel that slides up
 * over it, and hands the chosen contest, or "settings", back to the caller through setResult and
 * finish. On the first start, run() fetches a text response on a background thread.
 * processImageList splits it into parallel static arrays and loads each image from a cache in the
 * files directory or downloads it. A waiting thread then calls refreshGallery once every bitmap
 * slot is filled. The parsed data and bitmaps are static, so a later instance with mInit set only
 * rebuilds the adapter. clean drops per-screen state and cleanAll releases the shared bitmaps.
 */
package com.ixdalio.contests;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixdalio.common.utils.AppUtils;
import com.ixdalio.common.utils.HttpManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;

public class SwissContestsHome extends Activity implements Runnable {

	/**
	 * Every log call in this class is gated on this flag.
	 */
	private static final boolean LOG = SwissContests.LOG;
	/**
	 * A reflection is a quarter of the bitmap height: a 240 px image gets a 60 px reflection, and
	 * its gallery cell is a quarter taller.
	 */
	private final static int REFLECTION_HEIGHT_DIVISOR = 4;
	private final static int REFLECTION_GAP = 4;
	/**
	 * Lists of more than 20 contests get plain images with no reflection.
	 */
	private final static int MAX_REFLECTION_COUNT = 20;

	private Thread mThread;
	private Handler mHandler;
	private CoverFlow mCoverFlow;
	public static final String PREFS_NAME = "SwissContestsPrefs";
	/**
	 * Preference key holding the '#'-joined contest IDs seen on the first load of the previous
	 * process; processImageList compares against it to mark new contests.
	 */
	public static String PREF_CNC_LIST = "newcnclist";
	/**
	 * Read from the preferences only when mSettings is first created, so it keeps the value found
	 * by the first instance in this process.
	 */
	private static String mListCnc;

	private SharedPreferences mPrefs;
	private static SharedPreferences.Editor mSettings;
	private static boolean[] mIsNewCnc;
	private boolean mdisableClick;
	private float slideFactor;
	/**
	 * -1 means the new-contest count has not been computed in this process; once computed it is
	 * never recomputed, so the ID list is written to the preferences only once per process.
	 */
	private static int mNewCnc = -1;
	private ProgressDialog mWaitDialog;

	/**
	 * True once an adapter is attached to the current CoverFlow; clean clears it so the next
	 * screen attaches its own.
	 */
	private static boolean mCoverFlowInit;
	/**
	 * mTitles, mCncID, mYear, mMonth, mImagesSizes, mDaysLeft, mIsNewCnc and mBitmap are parallel:
	 * index i describes the same contest in each.
	 */
	private static String[] mTitles;
	private static String[] mCncID;
	private static String[] mYear;
	private static String[] mMonth;
	private static String[] mImagesSizes;
	private static String[] mDaysLeft;
	private static Bitmap[] mBitmap;
	private static Bitmap mEmptyImg;
	private TextView mTitleCnc;
	private boolean mRunning;
	/**
	 * Last selected gallery position; static so that a new screen reselects it.
	 */
	private static int mPosItem = -1;
	private static String mNews;

	/**
	 * Time of the last fling or rapid selection; the polling thread waits until 800 ms have passed
	 * since it before changing the title.
	 */
	private long mTimeToRefeshTitle = 0;
	/**
	 * Index whose title is currently shown, or -1 if none has been shown yet.
	 */
	private static int mCurTitle = -1;
	/**
	 * Snapshot of the files directory, mapping file name to length as a decimal string, taken once
	 * until cleanAll resets it.
	 */
	private static HashMap<String, String> mCachDir;

	/**
	 * Set when every bitmap slot is filled; onStart uses it to skip a new download.
	 */
	private static boolean mInit;

	private static ImageAdapter mCoverImageAdapter;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (LOG)
			Log.e("IDMOBILE", "SwissContestsHome.onCreate");
		// Must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		try {
			// A failure to set the pixel format is ignored and the default format is kept.
			getWindow().setFormat(PixelFormat.RGBA_8888);
		} catch (Exception e) {
		}
		setContentView(R.layout.home);

		mHandler = new Handler();

		mPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		// mSettings is static, so only the first instance in the process reads the stored list and
		// creates the editor.
		if (mSettings == null) {
			mListCnc = mPrefs.getString(PREF_CNC_LIST, "");
			mSettings = mPrefs.edit();
		}

		mTitleCnc = (TextView) findViewById(R.id.title_cnc);

		mCoverFlow = (CoverFlow) findViewById(R.id.gallery_home);
		final ImageView imageViewMsg = (ImageView) findViewById(R.id.ImageViewMSG);
		final TextView textNews = (TextView) findViewById(R.id.text_news);
		final RelativeLayout msgViewfull = (RelativeLayout) findViewById(R.id.RelativeLayoutNews_full);
		final ImageView moreapps = (ImageView) findViewById(R.id.ImageViewinfo);
		final ImageView options = (ImageView) findViewById(R.id.ImageViewsettings);
		// Opens OthersApps with request code 1; onActivityResult finishes this screen when it
		// returns RESULT_OK.
		moreapps.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// mdisableClick is true while the news panel is open; it blocks both buttons and
				// gallery taps.
				if (mdisableClick)
					return;
				moreapps.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_button));

				final Intent shopping = new Intent(getApplicationContext(), OthersApps.class);
				SwissContestsHome.this.startActivityForResult(shopping, 1);
				return;

			}
		});

		options.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (mdisableClick)
					return;
				options.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_button));
				askOptionService();
			}
		});

		// The message icon and the news text both open the full news panel.
		imageViewMsg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				showLayoutNews();
			}
		});
		textNews.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				showLayoutNews();
			}
		});
		final ImageView MsgFull = (ImageView) findViewById(R.id.ImageViewMSG_full);
		MsgFull.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Slides the panel down from its resting place to slideFactor of the parent
				// height, which showLayoutNews set to where the small popup sits, reversing the
				// opening slide.
				final Animation anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
						TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
						TranslateAnimation.RELATIVE_TO_PARENT, slideFactor);

				anim.setDuration(1000);

				anim.setInterpolator(new DecelerateInterpolator());

				anim.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation arg0) {

						// Resets the scroll so the next opening starts at the top, and puts the
						// message icon back in place of the close icon.
						final ScrollView sc = (ScrollView) SwissContestsHome.this.findViewById(R.id.ScrollView_full);
						sc.scrollTo(0, 0);

						MsgFull.setImageResource(R.drawable.msg);
						mCoverFlow.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {

					}

					@Override
					public void onAnimationEnd(Animation arg0) {
						// Hiding the panel and re-enabling clicks wait until the slide has
						// finished, so a tap during the animation is still ignored.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								msgViewfull.setVisibility(View.GONE);
								mdisableClick = false;
							}
						});
					}
				});

				msgViewfull.startAnimation(anim);

			}
		});

		mCoverFlow.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				if (mdisableClick)
					return;

				// Uses the tapped position, which may not be selected yet. The result has the
				// form "cncpage,id,year,month,-1".
				final String cnc = "cncpage," + mCncID[arg2] + "," + mYear[arg2] + "," + mMonth[arg2]
						+ ",-1";

				if (LOG)
					Log.d("IDMOBILE", "SwissContestHome.onItemClick mTitle: " + mTitles[arg2] + " mCncID: "
							+ mCncID[arg2]);

				// The caller receives "cnc" and "title" extras; this screen closes right after.
				final Intent data = new Intent();
				data.putExtra("cnc", cnc);
				data.putExtra("title", mTitles[arg2]);
				SwissContestsHome.this.setResult(RESULT_OK, data);
				finish();
			}
		});

		mCoverFlow.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView arg0, View arg1, int position, long i) {
				// Only rapid selections, less than 800 ms apart, move the timestamp forward, so
				// scrolling through many items keeps the polling thread from changing the title
				// until scrolling pauses.
				mPosItem = position;
				if ((System.currentTimeMillis() - mTimeToRefeshTitle) < 800l) {
					mTimeToRefeshTitle = System.currentTimeMillis();
					return;
				}

			}

			@Override
			public void onNothingSelected(AdapterView arg0) {

			}
		});

	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the OthersApps screen; RESULT_OK from it closes this screen with
		// RESULT_CANCELED.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * 0 means unknown; set by setImageSizeFromUrl from the first image URL or by the first
	 * getImageSize call, then kept for this instance.
	 */
	private int imageSize = 0;

	/**
	 * Tries the cached value, then the largest dimension of any loaded bitmap, then a default from
	 * the screen. For a 480x800 screen: min 480 > 400 gives 240, height 800 gives 320, width below
	 * 800 keeps 320. An 800x1280 screen gets 640; a 320x480 one keeps 128.
	 */
	private int getImageSize() {

		if (imageSize > 0) {
			if (LOG)
				Log.d("IDMOBILE", "SwissContestsHome.getImageSize: imageSize=" + imageSize);
			return imageSize;
		}

		// Bitmaps of 300x200 and 250x320 give max width 300 and max height 320, so the size is
		// 320.
		if (mBitmap != null && mBitmap.length > 0) {
			if (LOG)
				Log.d("IDMOBILE", "SwissContestsHome.getImageSize: mBitmap.length=" + mBitmap.length);
			int maxBitmapWidth = 0;
			int maxBitmapHeight = 0;
			for (int i = 0; i < mBitmap.length; i++) {
				maxBitmapWidth = Math.max(mBitmap[i].getWidth(), maxBitmapWidth);
				maxBitmapHeight = Math.max(mBitmap[i].getHeight(), maxBitmapHeight);
			}

			if (LOG)
				Log.d("IDMOBILE", "SwissContestsHome.getImageSize: maxBitmapWidth=" + maxBitmapWidth
						+ "  maxBitmapHeight=" + maxBitmapHeight);

			imageSize = Math.max(maxBitmapWidth, maxBitmapHeight);

			return imageSize;
		}

		final int screenWidth = getResources().getDisplayMetrics().widthPixels;
		final int screenHeight = getResources().getDisplayMetrics().heightPixels;

		int maxsize = 128;

		if (Math.min(screenWidth, screenHeight) > 400)
			maxsize = 240;
		if (screenHeight >= 800)
			maxsize = 320;
		if (screenHeight >= 800 && screenWidth >= 800)
			maxsize = 640;
		if (LOG)
			Log.d("IDMOBILE", "SwissContestsHome.getImageSize: maxsize=" + maxsize);
		imageSize = maxsize;

		return maxsize;
	}

	/**
	 * Clicks stay disabled until the close animation ends. The work is posted to the view so that
	 * heights are measured before they are read.
	 */
	private void showLayoutNews() {
		mdisableClick = true;
		final RelativeLayout msgPopupView = (RelativeLayout) findViewById(R.id.RelativeLayoutNews);
		final RelativeLayout msgViewfull = (RelativeLayout) findViewById(R.id.RelativeLayoutNews_full);
		final ImageView MsgFull = (ImageView) findViewById(R.id.ImageViewMSG_full);

		msgPopupView.post(new Runnable() {
			@Override
			public void run() {
				final RelativeLayout layoutmain = (RelativeLayout) findViewById(R.id.RelativeLayoutmain);
				final ViewGroup.LayoutParams params = msgViewfull.getLayoutParams();
				// The full panel is sized to the main layout so it covers the whole screen when
				// slid into place.
				params.height = layoutmain.getHeight();
				msgViewfull.setLayoutParams(params);

				// slideFactor is the popup's top as a fraction of the main height: top 600 in a
				// height of 800 gives 0.75, so the panel starts at the popup and slides up to 0.
				slideFactor = 1.0f / layoutmain.getHeight();

				slideFactor = slideFactor * msgPopupView.getTop();

				final Animation anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
						TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, slideFactor,
						TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);

				anim.setDuration(1000);

				anim.setInterpolator(new DecelerateInterpolator());

				anim.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationEnd(Animation arg0) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// Once the panel is up, the message icon becomes a close button
								// that fades in.
								MsgFull.setImageResource(R.drawable.btclose);
								MsgFull.startAnimation(AnimationUtils.loadAnimation(SwissContestsHome.this,
										R.anim.fade_in));
							}
						});
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {

					}

					@Override
					public void onAnimationStart(Animation arg0) {

					}
				});

				// The panel must be visible before the animation starts, or nothing is drawn
				// during the slide.
				msgViewfull.setVisibility(View.VISIBLE);

				msgViewfull.startAnimation(anim);
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		if (LOG)
			Log.e("IDMOBILE", "SwissContestsHome.onPause");
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (LOG)
			Log.e("IDMOBILE", "SwissContestsHome.onStart");

		// mRunning gates the polling thread and the posted refresh; onStop and clean clear it.
		mRunning = true;

		// Data loaded by an earlier instance is reused; otherwise a wait dialog is shown and run()
		// loads everything on a new thread.
		if (mInit == true && mBitmap != null) {
			if (LOG)
				Log.e("IDMOBILE", "SwissContestsHome.onStart: gallery exists refresh");
			// Posted to the gallery so that it runs after layout, which createReflectedImages
			// needs when it builds the adapter for this screen; skipped once the screen stopped.
			mCoverFlow.post(new Runnable() {
				@Override
				public void run() {
					if (mRunning)
						refreshGallery();
				}
			});
		} else {
			if (LOG)
				Log.e("IDMOBILE", "SwissContestsHome.onStart: load gallery");
			// run() dismisses this dialog when the load ends, whether it succeeded or not.
			mWaitDialog = ProgressDialog.show(this, "", getString(R.string.WAIT), true);
			mThread = new Thread(this);
			mThread.start();
		}
	}

	/**
	 * Returns "settings" as the cnc extra so the caller can open its settings.
	 */
	private void askOptionService() {
		final Intent data = new Intent();
		final String cnc = "settings";
		data.putExtra("cnc", cnc);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The polling thread sees this within one 50 ms sleep and exits.
		mRunning = false;
		if (LOG)
			Log.e("IDMOBILE", "SwissContestsHome.onStop");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		clean();

		if (LOG)
			Log.e("IDMOBILE", "SwissContestsHome.onDestroy");
	}

	/**
	 * Only instance state is dropped, with the adapter whose views belong to this screen; clearing
	 * mCoverFlowInit makes refreshGallery build and attach an adapter for the next CoverFlow.
	 */
	public void clean() {
		// run() checks mHandler before posting its dialog work, which is why mHandler is cleared
		// here.
		if (mThread != null) {
			mThread.interrupt();
		}
		mRunning = false;
		mThread = null;
		mHandler = null;
		mTitleCnc = null;
		mCoverFlowInit = false;
		mCoverImageAdapter = null;

		mCoverFlow = null;
	}

	/**
	 * Static teardown: recycles every bitmap and the placeholder and nulls the shared arrays, so
	 * that with mInit false the next onStart loads everything again. mNewCnc and mPosItem are
	 * kept, so the new-contest count is not recomputed.
	 */
	public static void cleanAll() {
		try {
			mCoverImageAdapter = null;
			mInit = false;
			if (mBitmap != null) {
				for (int i = 0; i < mBitmap.length; i++) {
					if (mBitmap[i] != null)
						mBitmap[i].recycle();
					mBitmap[i] = null;
				}
			}
			mBitmap = null;
			if (mEmptyImg != null)
				mEmptyImg.recycle();
			mEmptyImg = null;
			mTitles = null;
			mCncID = null;
			mYear = null;
			mImagesSizes = null;
			mIsNewCnc = null;
			mMonth = null;
			mDaysLeft = null;
			mCachDir = null;
		} catch (Exception e) {
		}

	}

	/**
	 * Builds one ImageView per bitmap up front; getView returns the prebuilt view and ignores
	 * convertView. It must be created after mBitmap is filled, and createReflectedImages must run
	 * before the gallery asks for views.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context mContext;

		private ImageView[] mImages;

		public ImageAdapter(Context c) {
			mContext = c;
			mImages = new ImageView[mBitmap.length];
		}

		/**
		 * The cell height is the space between the days label and the title, capped at twice the
		 * image size, less a sixth. With size 240 and a 400 px gap: 400 stays under 480 and
		 * becomes 400 - 66 = 334, so extraWidth is 94. This reads view positions, so layout must
		 * already be done.
		 */
		public boolean createReflectedImages() {
			final int size = getImageSize();

			final TextView cnc_days = (TextView) SwissContestsHome.this.findViewById(R.id.cnc_days);
			final TextView title = (TextView) SwissContestsHome.this.findViewById(R.id.title_cnc);
			int bitmapHeight = title.getTop() - cnc_days.getBottom();

			if (bitmapHeight > size * 2)
				bitmapHeight = size * 2;

			bitmapHeight = bitmapHeight - bitmapHeight / 6;

			int extraWidth = 0;
			if (bitmapHeight > size)
				extraWidth = bitmapHeight - size;

			final boolean useReflection = mBitmap.length <= MAX_REFLECTION_COUNT;
			if (LOG)
				Log.e("IDMOBILE", "SwissContestsHome.createReflectedImages: useReflection=" + useReflection);

			int i = 0;
			int width;
			int height;
			Bitmap originalImage = null;
            Bitmap reflectedImage = null;
            Bitmap bitmapWithReflection = null;
            int reflectionHeight;
            Matrix matrix;
            Canvas canvas;
            Paint paint;
            float scaleWidth;
            LinearGradient shader;
            int bitmapWidth;

			while (i < mBitmap.length) {
				width = mBitmap[i].getWidth();
				height = mBitmap[i].getHeight();

				if (LOG)
					Log.e("IDMOBILE", "SwissContestsHome.createReflectedImages: imageId=" + i + " width=" + width
							+ " height=" + height);

				matrix = new Matrix();
				// The matrix flips vertically; only the reflection uses it.
				matrix.preScale(1, -1);
				if (useReflection) {
					originalImage = mBitmap[i];
					// The reflection copies the bottom quarter, flipped: for a height of 240 that
					// is 60 rows starting at y = 180.
					reflectionHeight = height / REFLECTION_HEIGHT_DIVISOR;
					reflectedImage = Bitmap.createBitmap(originalImage, 0, height - reflectionHeight, 
					    width, reflectionHeight, matrix, false);
					// The canvas is tall enough for the image plus its reflection; without a
					// reflection it is exactly the image size.
					bitmapWithReflection = Bitmap.createBitmap(width, height + reflectionHeight, Bitmap.Config.ARGB_8888);
				} else {
					bitmapWithReflection = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				}
				canvas = new Canvas(bitmapWithReflection);
				canvas.drawBitmap(mBitmap[i], 0, 0, null);
				paint = new Paint();
				paint.setColor(Color.WHITE);
				// A white strip REFLECTION_GAP pixels tall separates the image from its reflection.
				// Without a reflection it lies below the bitmap and draws nothing.
				canvas.drawRect(0, height, width, height + REFLECTION_GAP, paint);

				if (useReflection) {
					canvas.drawBitmap(reflectedImage, 0, height + REFLECTION_GAP, null);
					// Only the temporary reflection is recycled; mBitmap[i] stays alive because
					// getImageSize and later refreshes read it.
					reflectedImage.recycle();
					reflectedImage = null;
					paint = new Paint();

					// The gradient runs from alpha 0x70 to 0, and DST_IN keeps the pixels already
					// drawn, scaled by that alpha, so the reflection fades out downward.
					shader = new LinearGradient(0, height, 0, bitmapWithReflection.getHeight() 
					    + REFLECTION_GAP, 0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP);
					paint.setShader(shader);

					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

					canvas.drawRect(0, height, width, bitmapWithReflection.getHeight() 
					    + REFLECTION_GAP, paint);
				}
				bitmapWidth = width;

				final ImageView imageView = new ImageView(mContext);

				imageView.setImageBitmap(bitmapWithReflection);

				// Ensure the width is correct
				if (extraWidth > 0) {
					// The width scales by bitmapHeight / size: a 240 px wide image with a cell
					// height of 334 and size 240 becomes 334 px wide, keeping the proportions.
					scaleWidth = ((float) bitmapWidth / size) * bitmapHeight;
					bitmapWidth = (int) scaleWidth;
				}
				if (useReflection) {
					// The cell height adds a quarter of bitmapHeight to make room for the
					// reflection.
					imageView.setLayoutParams(new Gallery.LayoutParams(bitmapWidth, bitmapHeight
							+ bitmapHeight / REFLECTION_HEIGHT_DIVISOR));
				} else {
					imageView.setLayoutParams(new Gallery.LayoutParams(bitmapWidth, bitmapHeight));
				}

				// CENTER_CROP fills the cell, cropping whatever the scaled bitmap exceeds.
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

				mImages[i] = imageView;

				i++;
			}
			return true;
		}

		@Override
		public int getCount() {
			// Reads the static array, so the count drops to 0 after cleanAll.
			if (mBitmap == null)
				return 0;
			return mBitmap.length;
		}

		@Override
		public Object getItem(int position) {
			return mImages[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return mImages[position];
		}
	}

	/**
	 * May run on a background thread, so view work is posted to mHandler. The adapter is built
	 * once per screen. Each call starts a polling thread.
	 */
	public void refreshGallery() {

		if (LOG)
			Log.e("IDMOBILE", "SwissContestsHome.refreshGallery");

		if (!mCoverFlowInit) {
			// An existing adapter is reused, so a second call before the posted attach runs does
			// not rebuild every view.
			if (mCoverImageAdapter == null) {
				mCoverImageAdapter = new ImageAdapter(this);
				mCoverImageAdapter.createReflectedImages();
			}
			mHandler.post(new Runnable() {
				@Override
				public void run() {

					mCoverFlow.setAdapter(mCoverImageAdapter);

					mCoverFlow.setSpacing(0);

					// Restores the position chosen on an earlier screen, without animation.
					mCoverFlow.setSelection(mPosItem == -1 ? 0 : mPosItem, false);

					mCoverFlow.setAnimationDuration(1000);

					final Animation anim = AnimationUtils.loadAnimation(SwissContestsHome.this, R.anim.fade_in);
					mCoverFlow.startAnimation(anim);
					updateNews();
					// Set only after the adapter is attached, so until then the polling thread
					// keeps resetting its timestamp and does not read the selection.
					mCoverFlowInit = true;
				}
			});
		}

		// Polls every 50 ms and stops once onStop or clean clears mRunning or mCoverFlow.
		new Thread() {
			public void run() {
				while (mRunning && mCoverFlow != null) {
					try {

						// Each poll during a fling pushes the timestamp forward, so the title
						// changes only 800 ms after the fling stops.
						if (mCoverFlow.isFling()) {
							mTimeToRefeshTitle = System.currentTimeMillis();
						}
						if (!mCoverFlowInit)
							mTimeToRefeshTitle = System.currentTimeMillis();

						final TextView cnc_days = (TextView) SwissContestsHome.this.findViewById(R.id.cnc_days);
						// The title changes only when the selection differs from the one shown and
						// the gallery has been quiet for 800 ms. If the last fling poll was at t =
						// 1000 ms, the first update comes on the first poll after t = 1800 ms.
						if (!mCoverFlow.isFling()
								&& mCoverFlow.getSelectedItemId() != mCurTitle
								&& mTitleCnc != null
								&& (System.currentTimeMillis() - mTimeToRefeshTitle) > 800) {
							// mCurTitle is updated before posting, and the runnable reads it when
							// it runs.
							mCurTitle = (int) mCoverFlow.getSelectedItemId();
							mTimeToRefeshTitle = System.currentTimeMillis();
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									try {

										mTitleCnc.setText(mTitles[mCurTitle]);
										mTitleCnc.startAnimation(AnimationUtils.loadAnimation(SwissContestsHome.this,
												R.anim.fade_in));
										// The new-contest flag wins over the days count; "0" means
										// the last day, "1" uses the singular label and any other
										// value the plural label with the number. Exceptions are
										// swallowed, leaving the old text.
										if (mIsNewCnc[mCurTitle])
											cnc_days.setText(getString(R.string.NEW_CONTEST));
										else if (mDaysLeft[mCurTitle].equals("0"))
											cnc_days.setText(getString(R.string.DAY_LAST));
										else if (mDaysLeft[mCurTitle].equals("1"))
											cnc_days.setText(mDaysLeft[mCurTitle] + " "
													+ getString(R.string.DAY_REMAINING));
										else
											cnc_days.setText(mDaysLeft[mCurTitle] + " "
													+ getString(R.string.DAYS_REMAINING));

									} catch (Exception e) {
									}

								}
							});

						}

						Thread.sleep(50l);

					} catch (Exception e) {
					}
				}

			}
		}.start();

	}

	/**
	 * Fills the news texts and the heading from mNewCnc: 0 shows the app name, 1 the singular
	 * label, more than 1 the count with the plural label, and -1 leaves the heading unchanged.
	 * Because mCurTitle is static, a new screen shows the title it had before.
	 */
	private void updateNews() {

		final TextView tv = (TextView) findViewById(R.id.text_news);
		final TextView tvf = (TextView) findViewById(R.id.text_news_full);
		final TextView tnc = (TextView) findViewById(R.id.title_newcnc);
		final TextView days = (TextView) findViewById(R.id.cnc_days);
		// Even when called on the main thread, posting queues these updates after the work already
		// in the queue.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				try {
					tv.setText(mNews);
					tvf.setText(mNews);
					if (mNewCnc == 0)
						tnc.setText(R.string.app_name);
					if (mNewCnc == 1)
						tnc.setText(mNewCnc + " " + getString(R.string.NEW_CONTEST));
					if (mNewCnc > 1)
						tnc.setText(mNewCnc + " " + getString(R.string.NEW_CONTESTS));

					if (mCurTitle != -1 && mTitles != null) {
						mTitleCnc.setText(mTitles[mCurTitle]);
						mTitleCnc.startAnimation(AnimationUtils.loadAnimation(SwissContestsHome.this, R.anim.fade_in));
						if (mIsNewCnc[mCurTitle])
							days.setText(getString(R.string.NEW_CONTEST));
						else if (mDaysLeft[mCurTitle].equals("0"))
							days.setText(getString(R.string.DAY_LAST));
						else if (mDaysLeft[mCurTitle].equals("1"))
							days.setText(mDaysLeft[mCurTitle] + " " + getString(R.string.DAY_REMAINING));
						else
							days.setText(mDaysLeft[mCurTitle] + " " + getString(R.string.DAYS_REMAINING));
					}

					days.startAnimation(AnimationUtils.loadAnimation(SwissContestsHome.this, R.anim.fade_in));
					tv.startAnimation(AnimationUtils.loadAnimation(SwissContestsHome.this, R.anim.fade_in));

					tnc.startAnimation(AnimationUtils.loadAnimation(SwissContestsHome.this, R.anim.fade_in));
				} catch (Exception e) {
				}

			}
		});
	}

	/**
	 * Background load started from onStart. Lines starting with "OK:" only mark success; all other
	 * lines form the content. The content is split on the section sign: part 0 is the contest
	 * list, part 1 the news text. Any exception shows an error dialog whose button finishes with
	 * RESULT_CANCELED. The wait dialog is dismissed in every case, unless the screen was
	 * destroyed during the load.
	 */
	@Override
	public void run() {

		final StringBuffer content = new StringBuffer();
		// The query carries screen width and height, a device id from AppUtils, the OS name and
		// the app version code.
		String param = "w=" + this.getResources().getDisplayMetrics().widthPixels;
		param += "&h=" + this.getResources().getDisplayMetrics().heightPixels;

		param += "&deviceid=" + AppUtils.getInstance().getSimSerialNumber();
		String paramOS = param + "&os=android";
		paramOS = paramOS + "&vc=" + AppUtils.getInstance().getVersionCode();

		final String url = "https://service.example/webapps/nova/cmd-concours-infos.php";
		if (LOG)
			Log.e("IDMOBILE", "SwissContestsHome.run: load URL:" + url);

		boolean connectfailed = false;
		try {
			// A missing connection goes through the catch, which leads to the error dialog.
			if (!AppUtils.getInstance().checkForValidConnection()) {
				throw new Exception("no connection");
			}
			final InputStream input = HttpManager.request(url, paramOS, System.getProperty("http.agent"));

			// the response is only processed once an "OK:" line was received
			boolean responseOk = false;
			// A null stream leaves responseOk false, so nothing is parsed and no error dialog is
			// shown, but the wait dialog is still dismissed.
			if (input != null) {
				final BufferedReader reader = new BufferedReader(new InputStreamReader(input, "utf-8"));
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						if (line.startsWith("OK:")) {
							responseOk = true;

						} else {
							content.append(line).append('\n');
						}
					}
				} finally {
					reader.close();
				}

			}

			if (responseOk && content.length() > 0) {
				final String process = content.toString();
				// A response without a section sign has no data[1]; the index exception lands in
				// the catch and shows the error dialog.
				final String[] data = process.split("\u00A7");
				if (LOG)
					Log.e("IDMOBILE", "SwissContestsHome.run: NEWS:" + data[1]);
				mNews = data[1];
				// Runs on this background thread, so every download in processImageList happens
				// here as well.
				processImageList(data[0]);
			}
			if (LOG)
				Log.e("IDMOBILE", "SwissContestsHome.run: URL RESP=" + content.toString());
		} catch (Exception e) {
			connectfailed = true;
			if (LOG) {
				e.printStackTrace();
				Log.e("IDMOBILE", "URL err " + (e.getMessage() == null ? "null" : e.getMessage()));
			}

		} finally {
			// mHandler is null once clean ran, when the screen was destroyed during the load.
			if (mWaitDialog != null && mHandler != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mWaitDialog.dismiss();
						mWaitDialog = null;
					}
				});
			}
		}
		// Checked after the finally so that the wait dialog is queued for dismissal before the
		// error dialog is posted.
		if (connectfailed && mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					final AlertDialog.Builder alert = new AlertDialog.Builder(SwissContestsHome.this);
					alert.setIcon(R.drawable.icon);
					alert.setTitle(R.string.CONNEC_ERROR_TITLE);
					alert.setMessage(R.string.CONNEC_ERROR);
					alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int whichButton) {
							SwissContestsHome.this.setResult(RESULT_CANCELED);
							finish();
						}
					});
					final AlertDialog dialog = alert.create();
                         dialog.show();
				}
			});
		}

	}

	/**
	 * Takes the number between the last '_' and the last '.': "a_240.png" gives 240. With no '_'
	 * after position 0, or no '.' after the '_', imageSize is left unchanged.
	 */
	private void setImageSizeFromUrl(String url) {
		
		if (LOG)
			Log.d("IDMOBILE", "SwissContestsHome.setImageSizeFromUrl: url=" + url);

		int startIndex = url.lastIndexOf("_");
		int endIndex = url.lastIndexOf(".");

		if (startIndex > 0 && endIndex > 0 && endIndex > startIndex) {
			imageSize = Integer.parseInt(url.substring(startIndex + 1, endIndex));
		}
	}

	/**
	 * The first call creates a black square placeholder sized from the URL. A failed download puts
	 * that placeholder in the slot instead of leaving it empty, and a successful one also writes
	 * the bytes to the files directory under the hash name so that a later load can compare
	 * lengths.
	 */
	private void getImageBitmap(final String url, final int id, final String hash, final int size) {
		if (LOG)
			Log.e("IDMOBILE", "getImageBitmap start loading:" + url + " size=" + size + " mEmptyImg=" + mEmptyImg);

		if (mEmptyImg == null) {
			setImageSizeFromUrl(url);
			mEmptyImg = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
			final Canvas tmpCanvas = new Canvas(mEmptyImg);
			final Paint tmpPaint = new Paint();
			tmpPaint.setColor(Color.BLACK);
			tmpCanvas.drawRect(0, 0, imageSize, imageSize, tmpPaint);
		}
		DataInputStream in = null;
		FileOutputStream fos = null;
		try {
			// A negative size from the list fails at once and gets the placeholder; a size of 0
			// skips the read loop.
			if (size < 0)
				throw new IOException("invalid image size " + size);
			final URL url1 = new URL(url);
			in = new DataInputStream(url1.openStream());

			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final byte[] chunk = new byte[8192];
			int remaining = size;
			// Reads exactly the size given in the list, never more: for 20000 bytes with full
			// reads it takes 8192, 8192, then 3616. A stream that ends early throws EOFException.
			while (remaining > 0) {
				final int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
				if (n < 0)
					throw new EOFException();
				bytes.write(chunk, 0, n);
				remaining -= n;
			}
			final byte[] buffer = bytes.toByteArray();
			in.close();
			final Bitmap imagem = BitmapFactory.decodeByteArray(buffer, 0, size);

			mBitmap[id] = imagem;
			if (LOG)
				Log.e("IDMOBILE", "write file hashFile=" + hash);
			fos = new FileOutputStream(getFilesDir().getAbsolutePath() + "/" + hash);
			fos.write(buffer);
			fos.flush();
			if (LOG)
				Log.e("IDMOBILE", "write:" + (getFilesDir().getAbsolutePath() + "/" + hash) + " size=" + size);

		} catch (Exception e) {
			if (LOG)
				Log.e("IDMOBILE", "Error getting bitmap", e);
			mBitmap[id] = mEmptyImg;

		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (Exception ex) {

			}
			try {
				if (in != null)
					in.close();
			} catch (Exception ex) {

			}

		}
	}

	/**
	 * Each line holds fields separated by '|': id, days left, title, image URL, year, month, byte
	 * size. A line with fewer fields throws, and run() then shows the error dialog.
	 */
	private void processImageList(final String result) {
		final String[] list = result.split("\n");
		final int size = list.length;
		final String[] images = new String[size];
		mCncID = new String[size];
		mTitles = new String[size];
		mYear = new String[size];
		mMonth = new String[size];
		mDaysLeft = new String[size];
		mImagesSizes = new String[size];
		mIsNewCnc = new boolean[size];

		for (int i = 0; i < size; i++) {
			final String[] data = list[i].split("\\|");
			mCncID[i] = data[0];
			mDaysLeft[i] = data[1];
			mTitles[i] = data[2];
			images[i] = data[3];
			mYear[i] = data[4];
			mMonth[i] = data[5];
			mImagesSizes[i] = data[6];
		}

		// calcul contests new:
		if (mNewCnc == -1) {
			// IDs are wrapped in '$' so that "12" does not match "123". Stored "12#34#" gives
			// "$12$$34$", so contest 123 counts as new. An empty stored list gives "$$", so every
			// contest is new. The current list then replaces the stored one.
			final String[] tmp = mListCnc.split("#");
			String ids = "";
			for (int i = 0; i < tmp.length; i++)
				ids += "$" + tmp[i] + "$";
			mNewCnc = 0;
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < mCncID.length; i++) {
				mIsNewCnc[i] = false;
				if (!(ids.contains("$" + mCncID[i] + "$"))) {
					mNewCnc++;
					mIsNewCnc[i] = true;
				}
				buf.append(mCncID[i]).append("#");
			}

			mSettings.putString(PREF_CNC_LIST, buf.toString());
			mSettings.commit();

		}
		// The snapshot is taken once, so files written later in this load are not in it.
		if (mCachDir == null) {
			mCachDir = new HashMap<String, String>();

			final String dirPath = getFilesDir().getAbsolutePath();
			final String[] files = new File(dirPath).list();

			for (int i = 0; i < files.length; i++) {
				if (LOG)
					Log.e("IDMOBILE", "cache dire:" + files[i]);
				final File f = new File(getFilesDir().getAbsolutePath() + "/" + files[i]);

				mCachDir.put(files[i], String.valueOf(f.length()));
			}

		}

		mBitmap = new Bitmap[images.length];
		final HashMap<String, String> listImg = new HashMap<String, String>();
		for (int i = 0; i < size; i++) {
			// Progress is the share of images already handled: i = 3 of 12 gives 25%.
			if (mWaitDialog != null) {
				final int pct = (i * 100) / size;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mWaitDialog.setMessage(getString(R.string.WAIT) + " (" + pct + "%)");
					}
				});
			}
			// The cache file name is the absolute hash code of the URL in decimal; listImg keeps
			// every name in use for the cleanup thread.
			final String hashFile = String.valueOf(Math.abs(images[i].hashCode()));
			final long tmpSize = Long.parseLong(mImagesSizes[i]);
			listImg.put(hashFile, "");
			// An uncached image is downloaded; a cached file whose length matches the listed size
			// is decoded from disk; a cached file of another length is downloaded again and
			// overwritten.
			if (!mCachDir.containsKey(hashFile)) {
				getImageBitmap(images[i], i, hashFile, (int) tmpSize);
			} else {
				final boolean sameFile = String.valueOf(tmpSize).equals(mCachDir.get(hashFile));
				try {

					if (LOG)
						Log.e("IDMOBILE", "try to load file hashFile=" + hashFile);
					if (sameFile) {

						if (LOG)
							Log.e("IDMOBILE", "file exists same size load hashFile=" + hashFile);
						mBitmap[i] = BitmapFactory.decodeFile(getFilesDir().getAbsolutePath() + "/" + hashFile);
					} else {
						if (LOG)
							Log.e("IDMOBILE", "file exists NOT SAME SIZE reload hashFile=" + hashFile);
						getImageBitmap(images[i], i, hashFile, (int) tmpSize);
					}

				} catch (Exception e) {
					if (LOG)
						Log.e("IDMOBILE", "load file hashFile=" + hashFile + " ERROR" + e.getMessage());
				}

			}
		}

		// Checks every second for up to 10 s whether every slot is filled, then marks the data
		// ready, builds the gallery from this thread and advances the rating counter. If the time
		// runs out it stops without building the gallery.
		new Thread() {
			@Override
			public void run() {
				final long time = System.currentTimeMillis();
				while ((System.currentTimeMillis() - time) < 10000l) {
					boolean allLoaded = true;
					for (int i = 0; i < size; i++) {
						if (mBitmap[i] == null) {
							allLoaded = false;
							break;
						}
					}
					if (allLoaded) {
						mInit = true;
						refreshGallery();
						// The counter starts at 1 and goes up by one per complete load until it
						// reaches 8; at 8 the dialog is shown on each load until a button changes
						// the value, and 9 stops both.
						final int rating = mPrefs.getInt("rating", 1);
						if (rating == 8)
							showRateDial();
						else if (rating < 8)
							mPrefs.edit().putInt("rating", rating + 1).commit();

						return;
					}
					try {
						sleep(1000);
					} catch (Exception e) {
					}
				}
			}
		}.start();
		// Deletes files in the files directory that no current image uses, running alongside the
		// gallery setup.
		new Thread("deleteFilesNotInSet") {
			public void run() {
				final String dirPath = getFilesDir().getAbsolutePath();
				final String[] files = new File(dirPath).list();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						if (!listImg.containsKey(files[i])) {
							// only files with numeric names are cached images
							try {
								// Only numeric names are cache files, so other files in the
								// directory are kept.
								Long.parseLong(files[i]);
							} catch (Exception e) {
								continue;
							}
							if (!(new File(dirPath + "/" + files[i]).delete())) {
								if (LOG)
									Log.e("clear cache", "can't delete file cache:" + files[i]);
							}
						}
					}
				}
			}
		}.start();
	}

	private void showRateDial() {
		// Posted because the caller is the waiting background thread.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				new AlertDialog.Builder(SwissContestsHome.this).setTitle(R.string.rating_title).setIcon(R.drawable.icon)
						.setMessage(R.string.rating_text)
						.setPositiveButton(R.string.rating_accept, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Accepting stores 9, so the dialog never returns, then opens the
								// store page for this package; a failure to start it is ignored.
								mPrefs.edit().putInt("rating", 9).commit();
								try {
									final Intent myIntent = new Intent();
									String url = "market://details?id=" + getPackageName();
									myIntent.setAction(Intent.ACTION_VIEW);
									myIntent.addCategory(Intent.CATEGORY_BROWSABLE);
									myIntent.setData(Uri.parse(url));
									SwissContestsHome.this.startActivity(myIntent);
								} catch (Exception e) {
								}
							}
						}).setNeutralButton(R.string.rating_later, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// "Later" sets the counter back to 1, so the dialog comes back
								// after seven more complete loads.
								mPrefs.edit().putInt("rating", 1).commit();
							}
						}).setNegativeButton(R.string.rating_cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								mPrefs.edit().putInt("rating", 9).commit();
							}
						}).create().show();

			}
		});
	}

}
