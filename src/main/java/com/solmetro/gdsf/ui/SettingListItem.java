/*
 * Row model for the settings list, where each row is fixed at construction as a divider or not.
 * Nested subclasses cover plain action rows, section dividers, rows with a free-text title, check
 * boxes and text fields; only Divider passes true for the divider flag and every validate body is
 * empty. Unlike the base class default, the check-box and text-field rows start enabled with an
 * empty description.
 */
package com.solmetro.gdsf.ui;

import com.solmetro.gdsf.security.AppPolicyManager;

public class SettingListItem extends AbstractListItem {
    private final boolean mDivider;

    public SettingListItem(int titleResource, boolean isDivider) {
        super(titleResource);
        mDivider = isDivider;
    }

    public boolean isDivider() {
        return mDivider;
    }

    @Override
    public void validate() {}

    public static class Item extends SettingListItem {
        public Item(int titleResource, String description, boolean enabled) {
            // Action -1 matches none of the codes SettingsActivity switches on, so clicking such a
            // row does nothing there.
            this(titleResource, description, enabled, (byte) -1);
        }

        public Item(int titleResource, boolean enabled, byte action) {
            this(titleResource, null, enabled, action);
        }

        public Item(int titleResource, String description, boolean enabled, byte action) {
            super(titleResource, false);

            setDescription(description);
            setEnabled(enabled);
            setAction(action);
        }

        @Override
        public void validate() {}
    }

    public static class Divider extends SettingListItem {
        public Divider(int titleResource) {
            super(titleResource, true);
        }

        /**
         * Writes the protected base field directly, since AbstractListItem has no setter for the
         * title resource.
         */
        public void setTitleResource(int titleResource) {
            mTitleResource = titleResource;
        }

        @Override
        public void validate() {}
    }

    public static class Info extends SettingListItem {
        private String title;

        public Info() {
            // Passes 0 as the title resource; this row's text is held in title instead.
            super(0, false);
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitle() {
            return this.title;
        }

        @Override
        public void validate() {}
    }
    
    public static class SettingCheckBox extends SettingListItem {

        private boolean checked;
        
        private String setting; 
        
        public SettingCheckBox(int titleResource, boolean checked, String setting) {
            super(titleResource, false);
            setDescription("");
            setEnabled(true);
            // Assigned directly rather than via setChecked, so building a row does not touch
            // AppPolicyManager.
            this.checked = checked;
            this.setting = setting;
        }
        
        public SettingCheckBox(int titleResource, boolean checked, String setting, byte action) {
            this(titleResource, checked, setting);
            setAction(action);
        }
        
        public void setChecked(boolean checked) {
            this.checked = checked;
            // Every check-box row writes its state to AppPolicyManager's cache-enabled flag, so a
            // toggle takes effect on that policy at once.
            AppPolicyManager.getInstance().setCacheEnabled(checked);
        }
        
        public boolean getChecked() {
            return this.checked;
        }
        
        @Override
        public void validate() {}
    };
    
    public static class SettingEditText extends SettingListItem {
        
        protected String text;
        /**
         * Kept as an int and returned unchanged by getHint.
         */
        private int hint;
        private String setting; 
        
        public SettingEditText(int titleResource, int hint, String text, String setting) {
            super(titleResource, false);
            setDescription("");
            setEnabled(true);
            this.text = text;
            this.hint = hint;
            this.setting = setting;
        }
        
        public void setText(String text) {
            String old = this.text;
            
            this.text = text;
        }
        
        public String getText() {
            return this.text;
        }
        
        public int getHint() {
            return this.hint;
        }
        
        @Override
        public void validate() {}
    };
}
