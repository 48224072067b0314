package com.veldavik.mobile.pplibrary.slidemenu;

public interface SlideMenuInterface {

    /**
     * Gets the side menu's taps on an item that opens a screen.
     */
    interface OnSlideMenuItemClickListener {
        void onSlideMenuItemClick(MenuHelper.SlideMenuItem menuItem);

        void onFbInfoClick();
    }
}
