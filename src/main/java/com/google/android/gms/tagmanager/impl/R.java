package com.google.android.gms.tagmanager.impl;

public final class R {

    public static final class string {
        private string() {
        }

        public static final int tagmanager_preview_dialog_button = 2131820977;
        public static final int tagmanager_preview_dialog_message = 2131820978;
        public static final int tagmanager_preview_dialog_title = 2131820979;
    }

    private R() {
    }
}
