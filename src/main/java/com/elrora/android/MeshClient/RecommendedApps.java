/*
 * Shows a fixed list of recommended apps and opens each app's store or link page when it is
 * tapped. onCreate builds AppEntry records in display order and hands them to ApplicationsAdapter.
 * The adapter binds each row's name, icon, description and an Installed or Free label. A click
 * reads the entry back through the adapter, sends an analytics event, and launches a view intent
 * for the entry's url. If no app can handle that url, a toast is shown.
 */
package com.elrora.android.MeshClient;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

public class RecommendedApps extends ListActivity
{
    void addApp(ArrayList<AppEntry> a, String pkg, String name, int icon, String desc, String url)
    {
        a.add(new AppEntry(pkg, name, icon, desc, url));
    }

    void addApp(ArrayList<AppEntry> a, String pkg, String name, int icon, String desc)
    {
        String rfr = "&referrer=utm_source%3Dopengarden%26utm_medium%3Dapp";
        addApp(a, pkg, name, icon, desc, "market://details?id=" + pkg + rfr);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            // getActionBar exists only from Honeycomb on. Older platforms throw NoSuchMethodError,
            // and a theme without an action bar returns null; in both cases the up arrow is simply
            // left off.
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        catch (NoSuchMethodError ignored)
        {}
        catch (NullPointerException npe)
        {}

        ArrayList<AppEntry> a = new ArrayList<AppEntry>();

        addApp(a, "com.textmeinc.textme", "Text Me! Free Texting & Call", R.drawable.textme_icon,
                "Free texting (Real SMS) to US Canada and 40 Countries. Free Voice & Video Calls "
                        + "Free Texting (real SMS messages) to any Phone number in the United States, Canada and...");

        addApp(a, "com.elrora.wifiopener", "WiFi Opener", R.drawable.wifiopener_icon,
                "WiFi Opener allows you to automatically connect to password protected networks shared " +
                        "with the community. WiFi Opener is especially useful in public spaces like parks, " +
                        "coffee shops and at large gatherings like conferences where the Wi-Fi network is " +
                        "meant to be open but is password protected. After installing WiFi Opener, you can " +
                        "choose to share the password of a WiFi network in range which allows other WiFI " +
                        "Opener users to automatically connect to that network when they're in range. And, " +
                        "like a can opener for WiFi, the sweet tasty internet is released from the cold " +
                        "oppressive metal of passwords.");

        addApp(a, "com.hsw.peeem", "PeeeM", R.drawable.peeem_icon,
                "PeeeM is the only cross platform mobile messenger that lets you send any type of file to " +
                        "your contacts. It is available on Android beta and soon to follow on BlackBerry " +
                        "and Windows phone. PeeeM is a full-featured messaging service created exclusively " +
                        "for mobiles and tablets.");

        // This entry uses the six-argument overload, so it opens the given web link instead of a
        // market URL.
        addApp(a, "com.kicksend.android", "Kicksend - Send & Print Photos", R.drawable.kicksend_icon,
                "Send and print photo albums from your phone to people you love. Now you can send prints " +
                        "to anyone's doorstep! Send photos printed on premium archival photo paper...",
                "http://hastrk2.com/serve?action=click&publisher_id=PUBLISHER_ID&site_id=SITE_ID&offer_id=OFFER_ID&sub_campaign=elrora"
                );

        addApp(a, "com.elrora.radiofreenet", "Radio Free Net: Music and Talk",
                R.drawable.radiofreenet_icon, "All the internet radio that you love in one app! Whether you " +
                        "can't get enough live talk radio or need some rock to get you through your " +
                        "evening commute, Radio Free Net has it!");

        ApplicationsAdapter aa = new ApplicationsAdapter(this, a);
        getListView().setAdapter(aa);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case android.R.id.home:
            // The up arrow enabled in onCreate arrives as android.R.id.home and returns to the
            // parent activity.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * One row of the list: the package name used for install checks and analytics, the drawable id
     * for the icon, and the url that a click opens.
     */
    static class AppEntry
    {
        String pkg;
        String name;
        int icon;
        String desc;
        String url;

        public AppEntry(String pkg, String name, int icon, String desc, String url)
        {
            this.pkg = pkg;
            this.name = name;
            this.icon = icon;
            this.desc = desc;
            this.url = url;
        }
    }

    /**
     * Adapts the entry list to apps_item rows, with each position indexing entries directly.
     */
    static class ApplicationsAdapter extends BaseAdapter
    {
        final Activity activity;
        final ArrayList<AppEntry> entries;

        public ApplicationsAdapter(Activity a, ArrayList<AppEntry> entries)
        {
            this.entries = entries;
            this.activity = a;
        }

        /**
         * Caches a row's child views in the row's tag, so rebinding a recycled row skips
         * findViewById.
         */
        public static class ViewHolder
        {
            public TextView name;
            public ImageView icon;
            public TextView desc;
            public TextView state;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view;
            // A null convertView means no recycled row is available, so a new row is inflated and
            // a holder is attached to it. Recycled rows already carry their holder.
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.apps_item, null);
                final ViewHolder holder = new ViewHolder();
                holder.name = (TextView)view.findViewById(R.id.app_name);
                holder.icon = (ImageView)view.findViewById(R.id.app_icon);
                holder.desc = (TextView)view.findViewById(R.id.app_desc);
                holder.state = (TextView)view.findViewById(R.id.app_state);
                view.setTag(holder);
            }
            else
            {
                view = convertView;
            }

            final ViewHolder holder = (ViewHolder)view.getTag();
            final AppEntry entry = entries.get(position);
            if (entry != null)
            {
                holder.name.setText(entry.name);
                holder.icon.setImageResource(entry.icon);
                holder.desc.setText(entry.desc);
                // Install state is checked on every bind, so the label changes when a row is
                // redrawn after an install.
                holder.state
                        .setText(
                                MeshClientApplication.singleton.isPackageInstalled(entry.pkg) ? "Installed" : "Free");
            }

            return view;
        }

        @Override
        public int getCount()
        {
            return entries.size();
        }

        @Override
        public Object getItem(int position)
        {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The id is the position itself. onListItemClick receives it and sends it as the
            // analytics value.
            return position;
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // The entry is read through the adapter, so the click maps to the same AppEntry that the
        // row displays.
        AppEntry a = (AppEntry)l.getAdapter().getItem(position);
        EasyTracker.getTracker().sendEvent("ui_action", "app_select", a.pkg, id);
        try
        {
            Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(a.url));
            startActivity(i);
        }
        catch (ActivityNotFoundException e)
        {
            // ActivityNotFoundException means no app handles the URI, for example a market: link
            // on a device without a store app. The user then sees a toast instead of a crash.
            Log.e("RecommendedApps", "", e);
            Toast.makeText(this, "No market app found", Toast.LENGTH_LONG).show();
        }
    }
}
