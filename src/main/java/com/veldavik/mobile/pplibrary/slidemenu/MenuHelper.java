/*
 * Builds the side menu's list once, when it is constructed, and routes its taps. The constructor
 * takes the items from PSlideMenuItems.initSlideMenuItems and wraps them in SlideMenuAdapter,
 * which draws headers and entries with separate layouts. The list's click listener hands the
 * tapped item to onItemClick. onItemClick closes the menu and then picks a single action in a
 * fixed order: link, callback, then activity. An entry with none of these only closes the menu.
 */
package com.veldavik.mobile.pplibrary.slidemenu;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.veldavik.mobile.pplibrary.R;

import java.util.ArrayList;

/**
 * Fills the side menu's list from PSlideMenuItems and acts on its taps: items with an activity go
 * to the listener, callback items run their callback and links open in the browser.
 */
public class MenuHelper {

    /**
     * Matched against SlideMenuItem.menuType; ITEM is never compared here, so any value other than
     * HEADER or LINK is handled as an ordinary entry.
     */
    public static class MenuTypes {
        public static final int HEADER = 0;
        public static final int ITEM = 1;
        public static final int LINK = 2;
    }

    public static class SlideMenuItem {
        /**
         * A header's section id, or the entry id of a parking session row.
         */
        public int id;
        public String label;
        public int menuType;
        public int parentId;
        public Class<?> activityToOpen;
        public Drawable icon;
        public Runnable callback;
        public String url;
        public PSlideMenuItems.ClickType clickType;
        public String ticketsPurchaseId;

        @Override
        public String toString() {
            // The label is what the item shows wherever it is turned into text.
            return label;
        }
    }

    private final SlidingMenu slidingMenu;
    private final Activity activity;
    private final SlideMenuInterface.OnSlideMenuItemClickListener listener;
    private final Context context;

    public MenuHelper(SlidingMenu slidingMenu, Activity activity, SlideMenuInterface.OnSlideMenuItemClickListener listener, Context context) {
        this.slidingMenu = slidingMenu;
        this.activity = activity;
        this.listener = listener;
        this.context = context;

        // The menu is built anew each time, so it follows the login state and settings of now.
        ListView menuList = (ListView) slidingMenu.findViewById(R.id.slideMenuList);
        menuList.setAdapter(new SlideMenuAdapter(PSlideMenuItems.initSlideMenuItems()));
        menuList.setOnItemClickListener((parent, view, position, id) -> onItemClick((SlideMenuItem) parent.getItemAtPosition(position)));
    }

    private void onItemClick(SlideMenuItem item) {
        // Headers are already disabled in the adapter; this guard keeps them inert should a click
        // still arrive.
        if (item.menuType == MenuTypes.HEADER) {
            return;
        }

        // Every non-header tap closes the menu first, even when the action after it fails or does
        // nothing.
        slidingMenu.showContent();

        if (item.menuType == MenuTypes.LINK) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.url)));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        } else if (item.callback != null) {
            item.callback.run();
        } else if (item.activityToOpen != null) {
            listener.onSlideMenuItemClick(item);
        }
    }

    private class SlideMenuAdapter extends ArrayAdapter<SlideMenuItem> {

        SlideMenuAdapter(ArrayList<SlideMenuItem> items) {
            // The layout passed here is not used for drawing, because getView inflates its own
            // layouts.
            super(context, R.layout.slide_menu_item, items);
        }

        @Override
        public int getViewTypeCount() {
            // Two view types let the ListView hand each row a recycled view of the matching
            // layout; getItemViewType must stay within 0 and 1.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // For example, a header row gets type 0 and any link or entry row gets type 1.
            return getItem(position).menuType == MenuTypes.HEADER ? 0 : 1;
        }

        @Override
        public boolean isEnabled(int position) {
            // Section headers are not tappable.
            return getItem(position).menuType != MenuTypes.HEADER;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Tells the ListView that some rows are disabled, so that it consults isEnabled for
            // each one.
            return false;
        }

        @Override
        public View getView(int position, View itemView, ViewGroup parent) {
            SlideMenuItem item = getItem(position);

            if (item.menuType == MenuTypes.HEADER) {
                // Because of the view types, a recycled view here is always a header view, and
                // only needs its label updated.
                if (itemView == null) {
                    itemView = LayoutInflater.from(context).inflate(R.layout.slide_menu_header, parent, false);
                }
                ((TextView) itemView.findViewById(R.id.slideMenuHeaderLabel)).setText(item.label);
            } else {
                if (itemView == null) {
                    itemView = LayoutInflater.from(context).inflate(R.layout.slide_menu_item, parent, false);
                }
                ((ImageView) itemView.findViewById(R.id.slideMenuItemIcon)).setImageDrawable(item.icon);
                ((TextView) itemView.findViewById(R.id.slideMenuItemLabel)).setText(item.label);
            }

            return itemView;
        }
    }
}
