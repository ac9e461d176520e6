/*
 * Shares a URL and text either through one chosen social network or through a dialog that lists
 * every app able to receive a plain-text send. With no network, share fills the dialog through the
 * nested adapter. When the user taps an app, Facebook and messaging apps go to the dedicated
 * helpers and any other app gets an explicit send intent. With a network, share first tries that
 * network's installed app, then its web share link, and finally falls back to the dialog. The
 * adapter field is assigned before the dialog is shown and is read by the click listener, so these
 * two steps must stay in that order.
 */
package com.ixdalio.android.social;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdalio.android.util.ViewUtil;
import com.ixdalio.contests.R;

import java.util.List;

public class Sharer {

    private static final boolean LOG = false;

    /**
     * Adapter behind the chooser dialog. share assigns it before showing the dialog, and the
     * item-click listener reads it to map a tapped position back to its ResolveInfo.
     */
    private AppAdapter adapter = null;

    /**
     * True for PINTEREST, FACEBOOK, LINKEDIN, XING and QZONE, and false for any other value, null
     * included. The non-short-circuit | still gives the plain OR of the five comparisons.
     */
    public boolean forceShareApp(SocialNetwork network) {
        return network == SocialNetwork.PINTEREST | network == SocialNetwork.FACEBOOK | network == SocialNetwork.LINKEDIN
                | network == SocialNetwork.XING | network == SocialNetwork.QZONE;
    }

    public void share(final Activity activity, SocialNetwork network, final String url, final String text, final String title, final String fbId) {

        // The dialog is built on every call but shown only on the chooser path. A null or empty
        // title falls back to the string resource.
        final Dialog dialog = new Dialog(activity);
        if (title != null && !title.equals("")) {
            dialog.setTitle(title);
        } else {
            dialog.setTitle(R.string.share_list_dialog_title);
        }

        // Text and URL joined by one space, so "Hi" and "u" give "Hi u". Only the chooser path
        // uses this joined form.
        String message = text + " " + url;

        // Set only when the network's own app received the send, which skips the web fallback
        // below.
        boolean sharedOk = false;

        if (network == null) {
            // Build app list and show it as a chooser
            ListView listView = new ListView(activity);

            // Uses the same ACTION_SEND text/plain query that a send would resolve against, so the
            // list holds only apps that can take the text.
            Intent intent = new Intent(Intent.ACTION_SEND, null);
            intent.setType("text/plain");
            final PackageManager packageManager = activity.getPackageManager();
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    ResolveInfo resolveInfo = (ResolveInfo) adapter.getItem(position);

                    ActivityInfo activityInfo = resolveInfo.activityInfo;

                    boolean done = false;

                    // Routes by a substring of the chosen activity's class name. Facebook
                    // activities go to shareUrlViaFacebook with only the URL, and messaging
                    // activities go to shareTextViaSMS with a length-limited body.
                    if (resolveInfo.activityInfo.name.indexOf("com.facebook.") != -1) {
                        // FACEBOOK
                        shareUrlViaFacebook(activity, url, fbId);
                        done = true;
                    } else if (resolveInfo.activityInfo.name.indexOf("com.android.mms.") != -1
                            || resolveInfo.activityInfo.name.indexOf("com.google.android.apps.messaging.") != -1) {
                        // SMS
                        if (message.length() > 160) {
                            // Trims the text so the SMS is 159 chars. For example, text 150 and
                            // url 20 give message 171, missing 11, textlen 135, and 135 + "... " +
                            // 20 = 159. A URL too long for that leaves no text before "... ".
                            int missingCharsCount = message.length() - 160;
                            int textlen = Math.max(0, text.length() - missingCharsCount - 4);
                            String txt2Send = text.substring(0, textlen) + "... " + url;
                            shareTextViaSMS(activity, txt2Send);
                            done = true;
                        } else {
                            shareTextViaSMS(activity, message);
                            done = true;
                        }
                    }

                    // Any other app gets an explicit send intent aimed at the exact package and
                    // activity the user tapped, so no second chooser appears.
                    if (!done) {

                        ComponentName name = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                        Intent i = new Intent(Intent.ACTION_SEND, null);
                        i.setType("text/plain");

                        if (title != null) {
                            i.putExtra(Intent.EXTRA_SUBJECT, title);
                        }
                        // Sends the joined message when text is non-empty, else the URL alone.
                        i.putExtra(Intent.EXTRA_TEXT, text != null && text.length() > 0 ? message : url);

                        i.setComponent(name);
                        parent.getContext().startActivity(i);
                    }

                    // Runs after whichever branch handled the tap, so the dialog closes on every
                    // selection.
                    dialog.dismiss();
                }
            });

            // Assigned after the listener is attached but before show, so no tap can reach the
            // listener while the field is still unset.
            adapter = new AppAdapter(activity, list);
            listView.setAdapter(adapter);
            dialog.setContentView(listView);
            dialog.show();
        } else if (network == SocialNetwork.FACEBOOK) {
            // FACEBOOK
            shareUrlViaFacebook(activity, url, fbId);
        } else if (network == SocialNetwork.SMS) {
            // SMS
            shareTextViaSMS(activity, text);
        } else {
            // Sends directly to the network's app component. The extra here is the bare text
            // without the URL, unlike the chooser path.
            if (network.isInstalled(activity)) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                if (title != null) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, title);
                }
                intent.putExtra(Intent.EXTRA_TEXT, text != null && text.length() > 0 ? text : url);
                intent.setComponent(network.getComponentName());
                activity.startActivity(intent);
                sharedOk = true;
            }
            
            if (sharedOk == false) {
                // Falls back to the network's share URL, opened as a view intent. A null URL
                // re-enters share with a null network, which shows the chooser and does not
                // recurse again.
                String shareUrl = network.getShareUrl(url, title, text, null, fbId);
                if (shareUrl == null) {
                    share(activity, null, url, text, title, fbId);
                } else {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(shareUrl)));
                }
            }
        }
    }
    
    /**
     * Swaps six lowercase accented letters (the circumflex vowels and c-cedilla) for their plain
     * forms, so "ça" becomes "ca". Uppercase letters and other accents pass through unchanged.
     * Each pattern is a single literal character, so replaceAll's regex handling changes nothing
     * here.
     */
    private String replaceISOChar(String s) {
        s = s.replaceAll("â", "a");
        s = s.replaceAll("ê", "e");
        s = s.replaceAll("î", "i");
        s = s.replaceAll("ô", "o");
        s = s.replaceAll("û", "u");
        s = s.replaceAll("ç", "c");
        return s;
    }
    
    /**
     * Prefers an explicit send to the SMS network's component. When that app is absent, it opens
     * an sms: URI carrying the text in the sms_body extra and no recipient.
     */
    public void shareTextViaSMS(Context context, String text) {
        text = replaceISOChar(text);
        boolean sharedOk = false;
        if (SocialNetwork.SMS.isInstalled(context)) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.setComponent(SocialNetwork.SMS.getComponentName());
            context.startActivity(intent);
            sharedOk = true;
        } 
        
        if (sharedOk == false) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
            intent.putExtra("sms_body", text);
            context.startActivity(intent);
        }

    }
    
    /**
     * Sends the bare URL to the installed Facebook app. Otherwise it opens the web share URL built
     * with the given app id. Either intent is started through the passed context.
     */
    public void shareUrlViaFacebook(Context context, String url, String facebookAppId) {
        Intent intent = null;
        if (SocialNetwork.FACEBOOK.isInstalled(context)) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, url);
            intent.setComponent(SocialNetwork.FACEBOOK.getComponentName());
        } else {
            String shareUrl = SocialNetwork.FACEBOOK.getShareUrl(url, null, null, null, facebookAppId);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(shareUrl));
        }
        context.startActivity(intent);
    }

    /**
     * Lists resolved activities with their icon and label. The list is kept as passed in.
     */
    private static class AppAdapter extends BaseAdapter {
        private List<ResolveInfo> apps;

        public AppAdapter(Context context, List<ResolveInfo> apps) {
            this.apps = apps;
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, since the list has no stable ids of its own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ImageView iconView;
            TextView textView;
            // A new row is a RelativeLayout whose child 0 is the icon and child 1 is the label.
            // The recycle branch below depends on that order.
            if (convertView == null) {

                // build if no view to reuse
                int iconWidth = parent.getResources().getDimensionPixelSize(R.dimen.share_list_icon_width);
                int padding = parent.getResources().getDimensionPixelSize(R.dimen.share_list_padding);

                RelativeLayout layout = new RelativeLayout(parent.getContext());
                convertView = layout;

                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);

                layout.setLayoutParams(layoutParams);
                layout.setPadding(padding, padding, padding, padding);

                // A generated id lets the label's RIGHT_OF and ALIGN rules point at the icon.
                int iconId = ViewUtil.generateViewId();
                iconView = new ImageView(parent.getContext());
                iconView.setId(iconId);
                iconView.setLayoutParams(new RelativeLayout.LayoutParams(iconWidth, iconWidth));
                layout.addView(iconView);

                textView = new TextView(parent.getContext());
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Placed right of the icon and stretched to its top and bottom, so with vertical
                // centre gravity the label sits level with the icon's middle.
                params.addRule(RelativeLayout.RIGHT_OF, iconId);
                params.addRule(RelativeLayout.ALIGN_TOP, iconId);
                params.addRule(RelativeLayout.ALIGN_BOTTOM, iconId);
                params.leftMargin = padding;
                textView.setLayoutParams(params);

                // getDimension already returns pixels, so the size is set in px units to avoid
                // scaling it a second time.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, parent.getResources().getDimension(R.dimen.share_list_text));
                textView.setGravity(Gravity.CENTER_VERTICAL);
                layout.addView(textView);

            } else {
                iconView = (ImageView) ((RelativeLayout) convertView).getChildAt(0);
                textView = (TextView) ((RelativeLayout) convertView).getChildAt(1);
            }

            // Label and icon are reloaded on every bind, recycled rows included, so a reused row
            // never keeps another app's data.
            PackageManager pm = parent.getContext().getPackageManager();
            ResolveInfo resolveInfo = (ResolveInfo) this.getItem(position);
            textView.setText(resolveInfo.loadLabel(pm));
            iconView.setImageDrawable(resolveInfo.loadIcon(pm));

            return convertView;
        }

    }
}
