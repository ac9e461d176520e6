/*
 * Runs a contest web app as a stack of WebAppClient pages held in a ViewFlipper, with a separate
 * home activity in front. onCreate checks the stored privacy acceptance: if it is set, setup runs;
 * if not, the privacy activity runs first, and setup waits until acceptance is stored. setup shows
 * a progress dialog and starts login request 1. WebAppLoader results come back through
 * postProcess, keyed by request id: 1 is login, 2 is a page load, 3 is the participation notice
 * and 4 is a background load. These lead to showHomePage or showPage. The home activity returns a
 * page id that showView opens; the back key pops pages through goBackView.
 */
package com.ixdalio.contests;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.ixdalio.android.util.LogUtil;
import com.ixdalio.android.util.PrivacyActivity;
import com.ixdalio.android.util.PrivacyDao;
import com.ixdalio.common.utils.AppUtils;
import com.ixdalio.common.webapp.IWebApp;
import com.ixdalio.common.webapp.ImagesCache;
import com.ixdalio.common.webapp.WebAppLoader;

import java.util.HashMap;
import java.util.Iterator;

public class SwissContests extends Activity implements WebAppLoader.IMogoWebappHttpLoader, IWebApp {

	public static final String TAG = "EXAMPLECO";
	/**
	 * Set to true by SwissContestsApplication.onCreate on some devices; every log call in this
	 * class checks it first.
	 */
	public static boolean LOG = false;

	/**
	 * Set in setup and cleared in onDestroy, so getInstance returns null before setup and after
	 * destroy.
	 */
	public static SwissContests mNovaInstance = null;

	private static final String HOME_PAGE_NAME = "home";
	/**
	 * A page id with a comma is normally neither cached in mViews nor written by saveFile; this id
	 * is the one comma id that is treated like a plain page.
	 */
	private static final String CONTEST_PAGE_NAME = "concours,nocheck";

	public static final String APP_API_ID = "YOUR_APP_API_ID";

	public final static int MENU_HOME			= 	Menu.FIRST;
	public final static int MENU_SET_SERVICE	=	Menu.FIRST + 1;
	public final static int MENU_QUIT			=	Menu.FIRST + 8;

	public static final String SWISSCONTESTS_HOST = "webapp-host.example";

	private static final boolean SHOW_THANKS_ON_EXIT = false;

	private ViewFlipper mVFlipper;
	/**
	 * Page views keyed by page id, kept even when they leave the flipper; goBackView does not
	 * destroy these, and onDestroy does.
	 */
	private HashMap<String, WebAppClient> mViews;
	private static boolean mPause;

	private ProgressDialog mProgressDial;
	private String mLoadingMessage = "";
	private Toast m_toast;

	private Handler mHandler;

	/**
	 * Id of the last requested page; showView ignores a second request for the same id, and
	 * goBackView resets it to "" so that page can be opened again.
	 */
	private String mLastShowView = "";
	/**
	 * When true, showPage drops the page just under the new one, so the stack does not grow.
	 */
	private boolean mFlatMode;

	/**
	 * Set by setParticipationContestId and cleared by participateSuccess.
	 */
	private String contestId = null;
	private boolean hasParticipated = false;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash);

        // The privacy flag decides whether the app starts now or only after the policy activity
        // returns with request code 13380.
        PrivacyDao privacyDao = new PrivacyDao(this);
        boolean accept = privacyDao.getAcceptPrivacy();
		if (LOG) Log.e(TAG, "SwissContests.onCreate: accept=" + accept);

		if(accept) {
			setup();
		} else {
			showPrivacyPolicy();
		}
	}

	public void showPrivacyPolicy() {
		Intent intent = new Intent(this, PrivacyActivity.class);
		startActivityForResult(intent, 13380);
	}

	/**
	 * Must run before showView, showPage, showMessage or postProcess, because it creates mViews,
	 * mHandler, the toast and the first progress dialog.
	 */
	private void setup() {
		mNovaInstance = this;
		mPause = false;

		// Errors from setting the pixel format are swallowed, so startup goes on without it.
		try {
			getWindow().setFormat(PixelFormat.RGBA_8888);
		}
		catch(Exception e) {}

		WebAppLoader.setWebAppURL("https://webapp-host.example/webapps/nova/");

		if(LOG) LogUtil.logMemory();

		ImagesCache.initInstance(getApplicationContext());

		mViews = new HashMap<String, WebAppClient>();

		mLoadingMessage = getResources().getString(R.string.WAIT);

		AppUtils.setContext(getApplicationContext());
		AppUtils.getInstance().readVersionCode("com.ixdalio.contests");
		mProgressDial = ProgressDialog.show(this, "", mLoadingMessage, true);
		mProgressDial.show();
		mHandler = new Handler();
		m_toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
		// request 1: login, then the home page is shown
		new WebAppLoader(this).doLogin(1);
	}

	/**
	 * The token is fetched asynchronously and sent from the listener; on failure nothing is sent.
	 * The force flag is only logged.
	 */
	private void registerPushToken(boolean force) {
		if (LOG) Log.i(TAG, this + ".registerPushToken: forceRenew=" + force);

		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
					@Override
					public void onComplete(Task<InstanceIdResult> task) {
						if (!task.isSuccessful()) {
							if (LOG) Log.e(TAG, this + ".registerPushToken.onComplete: getInstanceId failed", task.getException());
							return;
						}

						String id = task.getResult().getId();
						String pushToken = task.getResult().getToken();

						// A null or empty token is still sent, with hasToken false, together with
						// the SIM serial number.
						boolean hasToken = pushToken != null && pushToken.length() > 0;
						if (LOG) Log.d(TAG, this + ".registerPushToken.onComplete: id=" + id + " hasPushToken=" + hasToken);

						String simNumber = AppUtils.getInstance(SwissContests.this).getSimSerialNumber();

						// Send it to our server
						PushTokenSender.send(simNumber, pushToken, hasToken);
					}
				});
	}

	@Override
	public void onStart() {
		 if(LOG) Log.e(TAG, "SwissContests.onStart");
		super.onStart();

		if(mPause) {
			mPause = false;
		}
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Any error is swallowed, for example when no page has been shown yet and mVFlipper is
		// still null.
		try {
			String deg = getCurrentOrientationDeg();

			WebAppClient view = (WebAppClient)mVFlipper.getCurrentView();
			view.setOrientationChanged(deg);
		}
		catch(Exception e) {}
	}

	/**
	 * Maps display rotation 0 to "0" and any other rotation to "90"; for example, rotation 2 also
	 * gives "90". If reading the display fails, the result is "0".
	 */
	public String getCurrentOrientationDeg()
	{
		String deg = "0";
		try	{
			Display display = getWindowManager().getDefaultDisplay();
			int orientationNumber = display.getOrientation();
			if(orientationNumber == 0)
				deg = "0";
			else
				deg = "90";			
		}
		catch(Exception e) {}
		return deg;
	}

	public static SwissContests getInstance() { return mNovaInstance; }


	/**
	 * With pages in the flipper, goes back one page and removes the top page. For example, a stack
	 * [A, B] shows A and removes B. A stack [A] removes A, leaving none, so the home activity is
	 * launched again.
	 */
	public void goBackView() {
		try {
			if(mVFlipper == null && mLastShowView != HOME_PAGE_NAME) {
				showHomePage();
				return;
			}
			else if(mVFlipper == null && mLastShowView == HOME_PAGE_NAME) {
				cleanAndExit();
				return;
			}

			if(LOG) Log.e(TAG, "SwissContests.goBackView: mVpages.size=" + mVFlipper.getChildCount());

			if(mVFlipper != null) {
				WebView currentView = (WebView)mVFlipper.getCurrentView();
				if(mVFlipper.getChildCount() > 1) {
					mVFlipper.showPrevious();
					((WebAppClient)mVFlipper.getCurrentView()).showWebPage(true);
				}

				// showPage appends each new page and shows it, so the last child is the page being
				// left.
				mVFlipper.removeViewAt(mVFlipper.getChildCount() - 1);
				// A page that is not kept in mViews is not shown again.
				if(!mViews.containsValue(currentView))
					currentView.destroy();
				// Clearing this lets showView reopen the page just left.
				mLastShowView = "";
			}

			if(mVFlipper.getChildCount() == 0) {
				showHomePage();
			}
		}
		catch(Exception e) {}
	}

	/**
	 * Only finishes the activity; the shared caches and views are released in onDestroy.
	 */
	public void cleanAndExit() {
		if(LOG) Log.e(TAG, "SwissContests.cleanAndExit: hasParticipated=" + hasParticipated);
		
		finish();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The stored flag is read again here, and the result code is not used, so the choice made
		// in the policy activity decides between setup and finish.
		if(requestCode == 13380) {
			PrivacyDao privacyDao = new PrivacyDao(this);
			boolean accept = privacyDao.getAcceptPrivacy();
			if(LOG) Log.d(TAG, this + ".onActivityResult: coming back from privacy dialog, accept=" + accept);
			if(accept) {
				setup();
			} else {
				finish();
			}
		} else {

			super.onActivityResult(requestCode, resultCode, intent);

			// A cancelled result from any other activity, such as backing out of the home
			// activity, ends the app.
			if (resultCode == Activity.RESULT_CANCELED) {
				cleanAndExit();
				return;
			}

			// Request 1 is the home activity: its "cnc" extra is the page id and "title" is the
			// page title. The page opens without flat mode, so it stacks on top.
			if(requestCode == 1 && resultCode != Activity.RESULT_CANCELED) {
				Bundle extra = intent.getExtras();
				if(extra != null) {
					String cnc = extra.getString("cnc");
					String title = extra.getString("title");

					if (LOG) Log.d(TAG, "SwissContests.onActivityResult: page=" + cnc + " title:" + title);
					showView(cnc, title, false);
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mPause = true;
		if(LOG) Log.e(TAG, "SwissContests.onPause");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if(LOG) Log.e(TAG, "SwissContests.onDestroy");
		
		// Releases the static helpers first, then the flipper and the cached views; cached views
		// are destroyed here because goBackView leaves them alone.
		SwissContestsHome.cleanAll();

		WebAppLoader.clean();
		AppUtils.clean();

		if(ImagesCache.getInstance() != null)
			ImagesCache.getInstance().clear();

		if(mVFlipper != null) {
			mVFlipper.removeAllViews();
			mVFlipper = null;
		}

		if(mViews != null) {
			Iterator<WebAppClient> it = mViews.values().iterator();
			while(it.hasNext()) {
				WebView view = it.next();
				view.destroy();
			}

			mViews.clear();
		}

		mProgressDial = null;
		m_toast = null;
		mHandler = null;
		mViews = null;

		mNovaInstance = null;
	}

	/**
	 * Removes the pages from the flipper without destroying them, then launches the home activity;
	 * its result returns through onActivityResult with request code 1.
	 */
	public void showHomePage() {
		if(mVFlipper != null) {
			mVFlipper.removeAllViews();
		}
		mLastShowView = HOME_PAGE_NAME;
		Intent intent = new Intent(this, SwissContestsHome.class);
		startActivityForResult(intent, 1);
	}

	public void showErrorMessage(String title, String message) {
		AlertDialog alert = new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			// Confirming the error also leaves the current page.
			public void onClick(DialogInterface dialog, int whichButton) {
				goBackView();
			}
		})
		.create();
		alert.show();
	}

	@Override
	public void postProcess(final int reqId, Exception e, final String id, final String title, final String result) {
		if(e != null) {
			if (LOG) Log.e(TAG, "SwissContests.postProcess: exception, " + e.getMessage());

			runOnUiThread(new Runnable() {
				public void run() {
					if(mProgressDial != null) {
						if (LOG) Log.e(TAG, "SwissContests.postProcess: closing progress dialog");
						mProgressDial.dismiss();
						mProgressDial = null;
					}
					AlertDialog alert = new AlertDialog.Builder(SwissContests.this)
					.setTitle(getResources().getString(R.string.CONNEC_ERROR_TITLE))
					.setMessage(getResources().getString(R.string.CONNEC_ERROR))
					.setPositiveButton("RETRY", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if (reqId == 1)
								new WebAppLoader(SwissContests.this).doLogin(1);
							else
								new WebAppLoader(SwissContests.this).loadPage(reqId, id, title);
						}
					})
					.setNegativeButton(getResources().getString(R.string.EXIT), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							cleanAndExit();
						}
					})
					.create();
					alert.show();
				}
			});
		}
		else {
			if (LOG) Log.v(TAG, "SwissContests.postProcess: reqId=" + reqId);
			switch (reqId) {
			case 3: // participation notified
				if (LOG) Log.e(TAG, "SwissContests.postProcess: retour notificatin participation");
				break;
			case 1: // login
				if (LOG) Log.d(TAG, "SwissContests.postProcess: return from login");
				try {
					// The login reply is read as fields split on "|": the first two set the
					// session, and a third equal to "rt" starts push registration. For example,
					// "s|k|rt" calls setSession("s", "k") and then registers. With fewer than
					// three fields an exception is caught, and the home page is still shown below.
					String d[] = result.split("\\|");
					WebAppLoader.setSession(d[0], d[1]);
					if(LOG) Log.d(TAG, "SwissContests.postProcess: d[2]=" + d[2]);
					if(d[2].trim().equals("rt")) {
						if(LOG) Log.v(TAG, "SwissContests.postProcess: calling registerPushToken");
						registerPushToken(true);
					}
				}
				catch(Exception er) {
					if(LOG) Log.e(TAG, "SwissContests.postProcess: Exception, message" + er.getMessage());
				}
				// Runs even when parsing the reply failed, so the progress dialog always closes
				// and the home page opens.
				if (mHandler != null) {
					mHandler.post(new Runnable() {
						public void run() {
							if (mProgressDial != null) {
								if (LOG) Log.d(TAG, "SwissContests.postProcess: closing progress dialog");
								mProgressDial.dismiss();
								mProgressDial = null;
							}
							showHomePage();
						}
					});
				}
				break;
			case 2: // page loaded
				if (LOG) Log.e(TAG, "SwissContests.postProcess: return from page loading, showing page id=" + id + " title: " + title);

				// A reply containing "</html>" is a full page; it is shown, and it is saved unless
				// its id has a comma and is not the contest page. For example, "home" and
				// "concours,nocheck" are saved, while "a,b" is not. Any other reply shows the
				// loader's cached copy.
				if(result.indexOf("</html>") != -1) {
					showPage(id, title, result, false);
					if((id.contains(",") && !id.equals(CONTEST_PAGE_NAME)) == false) {
						if(LOG) Log.e(TAG, "SwissContests.postProcess: save file before show page id=" + id);
						AppUtils.saveFile(id, result.getBytes());
					}
				}
				else {
					if(LOG) Log.e(TAG, "SwissContests.postProcess: Same MD5 show page id=" + id);
					showPage(id, title, WebAppLoader.getCachePage(id), false);
				}
				break;
			case 4: // page loaded in background
				if (LOG) Log.e(TAG, "SwissContests.postProcess: return from page loading in background, id=" + id);

				// Every full page loaded in the background is saved, whatever its id. Only the
				// home page is then built, with buildOnly set, so it goes into mViews without
				// being shown.
				if(result.indexOf("</html>") != -1) {
					if(LOG) Log.e(TAG, "SwissContests.postProcess: save file retour backgroud id=" + id);
					AppUtils.saveFile(id, result.getBytes());
				}

				if(id.equals(HOME_PAGE_NAME) == true)
					showPage(HOME_PAGE_NAME, title, WebAppLoader.getCachePage(HOME_PAGE_NAME), true);

				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Needs setup to have run, because mHandler and the toast are created there.
	 */
	public void showMessage(final String mess) {
		mHandler.post(new Runnable() {
			public void run() {
				m_toast.setText(mess);
				m_toast.show();
			}
		});
	}

	@Override
	public void notifyLoadingStatus(final int status) {
	}

	/**
	 * Opens a page by id. If WebAppLoader already holds it, the page is shown without a request.
	 * If not, a progress dialog opens on the UI thread and request 2 loads the page; postProcess
	 * case 2 then shows it.
	 */
	public synchronized void showView(final String name, final String title, final boolean flatMode) {
		if (LOG) Log.d(TAG, "SwissContest.showView: name=" + name + " title: " + title + " flatMode=" + flatMode);

		if(name.equals(mLastShowView)) {
			if(LOG) Log.e(TAG, "SwissContests.showView: prevent double click skip");
			return;
		}

		mLastShowView = name;
		mFlatMode = flatMode;

		if(WebAppLoader.checkExists(name)) {
			showPage(name, title, WebAppLoader.getCachePage(name), false);
		}
		else {
			runOnUiThread(new Runnable() {
				public void run() {
					mProgressDial = ProgressDialog.show(SwissContests.this, "", mLoadingMessage, true);
					mProgressDial.show();
				}
			});

			new WebAppLoader(this).loadPage(2, name, title);
		}
	}
	
	/**
	 * The progress dialog is dismissed, and set to null, inside the posted task. Only the "home"
	 * id leads to a page being shown.
	 */
	public synchronized void notifyWebPageReady(String idPage) {
		if(mProgressDial != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					if(LOG) Log.e(TAG, "SwissContests.notifyWebPageReady: closing progress dialog");
					mProgressDial.dismiss();
					mProgressDial = null;
				}
			});
		}

		if(idPage.equals("home"))
			showPage(idPage, null, WebAppLoader.getCachePage(idPage), false);
	}

	/**
	 * mLastShowView is updated at once, while the view work is posted to mHandler. The first call
	 * that is not buildOnly replaces the splash layout with the flipper layout. A buildOnly call
	 * leaves the flipper alone, so it can run before the flipper exists. Errors inside the task
	 * are swallowed.
	 */
	private synchronized void showPage(final String idPage, final String title, final String html, final boolean buildOnly) {
		if (LOG) Log.d(TAG, "SwissContests.showPage: idPage=" + idPage + " title:" + title);
		mLastShowView = idPage;

		mHandler.post(new Runnable() {
			public void run() {
				if (LOG) Log.d(TAG, "SwissContests.showPage: idPage=" + idPage + " title:" + title);
				try {
					if(!buildOnly && mVFlipper == null) {
						setContentView(R.layout.main);
						mVFlipper = (ViewFlipper)findViewById(R.id.flipper);

						mVFlipper.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
						mVFlipper.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out));
					}

					if(!buildOnly && mVFlipper != null) {
						mVFlipper.getInAnimation().reset();
						mVFlipper.getOutAnimation().reset();
						mVFlipper.getInAnimation().setDuration(400);
						mVFlipper.getOutAnimation().setDuration(400);
						mVFlipper.setFocusable(true);
					}

					// A cached view is moved to the top of the flipper, not rebuilt. In flat mode
					// the child at count-2 is removed: [A, B] plus C becomes [A, B, C] and then
					// [A, C].
					if(!buildOnly && mViews.containsKey(idPage)) {

						if(LOG) Log.e(TAG, "SwissContests.showPage: use same view, idPage=" + idPage);

						WebAppClient view = mViews.get(idPage);

						if(LOG) Log.e(TAG, "SwissContests.showPage: show view from cache, idPage=" + idPage);
							view.setFocusableInTouchMode(true);

						view.showWebPage(true);

						// A page still lower in the stack moves to the top.
						mVFlipper.removeView(view);
						mVFlipper.addView(view);
						mVFlipper.showNext();

						if(mFlatMode) {
							mVFlipper.removeViewAt(mVFlipper.getChildCount() - 2);
						}
					}
					else {

						if(LOG) Log.e(TAG, "SwissContests.showPage: View not exists: create new view, idPage=" + idPage + " title: " + title);

						WebAppClient view = new WebAppClient(SwissContests.this, idPage, title, html);

						// For a background build of a cacheable id, the view is only cached, and
						// only when no view is cached under that id yet; otherwise the new view is
						// not kept.
						if(buildOnly && (!idPage.contains(",") || idPage.equals(CONTEST_PAGE_NAME))) {
							if(!mViews.containsKey(idPage)) {
								if(LOG) Log.e(TAG, "SwissContests.showPage: set to cache view, idPage=" + idPage);
								mViews.put(idPage, view);
							}
						}
						else {
							view.setFocusableInTouchMode(true);

							view.showWebPage(false);

							mVFlipper.addView(view);
							mVFlipper.showNext();

							if(mFlatMode) {
								mVFlipper.removeViewAt(mVFlipper.getChildCount() - 2);
							}

							if(LOG) Log.e(TAG, "SwissContests.showPage: setContentView, idPage=" + idPage);

							// A cacheable id is stored on first display only, so the first view
							// stays the one that is reused.
							if((idPage.contains(",") && !idPage.equals(CONTEST_PAGE_NAME)) == false) {
								if(!mViews.containsKey(idPage)) {
									if(LOG) Log.e(TAG, "SwissContests.showPage: set to cache view, idPage=" + idPage);
									mViews.put(idPage, view);
								}
							}
						}
					}
				}
				catch(Exception e) {}
			}
		});
	}

        /**
         * Must be called before participateSuccess, which reads and then clears this id.
         */
        public void setParticipationContestId(String id) {
		if (LOG) Log.d(TAG, "SwissContests.setParticipationContestId: contestId=" + id);
                contestId = id;
        }

        /**
         * Sends request 3, whose reply postProcess only logs. The URL carries the contest id, the
         * session string and, when AppUtils has an instance, the SIM serial and UID. Without a
         * prior setParticipationContestId, the cnc value is the text "null".
         */
        public void participateSuccess() {
		if (LOG) Log.d(TAG, "SwissContests.participateSuccess: contestId=" + contestId);

		String url = WebAppLoader.MAIN_URL + "cmd-go-realsmsdone.php?cnc=" + contestId + "&" + WebAppLoader.getSessionString();

		AppUtils appUtils = AppUtils.getInstance();
		if(appUtils != null) {
		        url += "&uid=" + appUtils.getSimSerialNumber() + "&seed=" + appUtils.getUID();
		}

                new WebAppLoader(SwissContests.getInstance()).fetchUrl(3, url);

		contestId = null;
		hasParticipated = true;
        }

        /**
         * The view intent runs in a new task, so the app can finish right after starting it.
         */
        public void exitAndOpenUrl(String url) {
		if (LOG) Log.d(TAG, "SwissContests.exitAndOpenUrl: url=" + url);

		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setData(Uri.parse(url));
		startActivity(i);

		cleanAndExit();
	}
	
	
	/**
	 * Back is always consumed and goes to goBackView; other keys get the default handling.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(LOG) Log.e(TAG, "SwissContests.onKeyDown: KEYCODE_BACK");
			goBackView();
			return true;
		}
		return super.onKeyDown(keyCode, event);
    }
}
