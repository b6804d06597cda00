/*
 * Swaps the text field inside the platform SearchView for a private QueryTextView and rebuilds the
 * widget's search behaviour around it, reading and writing SearchView's private fields and hidden
 * methods through ReflectionUtils. Construction finds the stock field, puts the replacement into
 * the same parent slot, copies its attributes and wires this class's listeners to it and to the
 * buttons. Key, click, editor and text events all lead into a few helpers (submitQuery,
 * launchSuggestionAt, clearOrClose, expandSearch), which update the superclass's private state and
 * then refresh button visibility through updateIconifiedViews. Each reflective accessor logs a
 * failure and returns null, false or 0, and callers carry on with that default.
 */
package com.solmetro.gd.widget;

import android.annotation.SuppressLint;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.solmetro.gd.ndkproxy.GDLog;
import com.solmetro.gd.utils.ReflectionUtils;

import java.util.WeakHashMap;

/**
 * Keeps no copy of the superclass's search state. It reads and writes SearchView's own fields, so
 * code in both classes sees the same flags, listeners and adapter.
 */
public class GDSearchView extends SearchView {

    /**
     * Prefix for every message written by the four log helpers at the bottom of the class.
     */
    private static final String TAG = GDSearchView.class.getSimpleName();

    /**
     * Zero means nothing was captured, so applyPendingAttributes skips it and a requested value of
     * zero is never replayed.
     */
    private int pendingImeOptions; // set during super(): an initializer would reset it

    /**
     * Filled by setInputType only while queryView is still null, and replayed by
     * applyPendingAttributes once the replacement field exists.
     */
    private int pendingInputType;

    /**
     * Kept as a single instance so that onDetachedFromWindow can cancel a posted update with
     * removeCallbacks.
     */
    private final Runnable focusStateRunnable = new Runnable() {
        @Override
        public void run() {
            updateFocusState();
        }
    };

    /**
     * Fires when the dropdown's highlighted row moves, for example by keyboard. selectSuggestion
     * then copies that row's text into the field without launching it.
     */
    private final AdapterView.OnItemSelectedListener suggestionSelectedListener =
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selectSuggestion(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };

    /**
     * One listener serves the four superclass buttons and the text field, and tells them apart by
     * identity. The button getters return null when reflection fails, and such a button simply
     * never matches. A click on the field re-runs AutoCompleteTextView's text-change hooks so the
     * suggestion list can reappear.
     */
    private final OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == getSearchButton()) {
                expandSearch();
            } else if (v == getCloseButton()) {
                clearOrClose();
            } else if (v == getSubmitButton()) {
                submitQuery();
            } else if (v == getVoiceButton()) {
                invokeOnVoiceClicked();
            } else if (v == queryView) {
                notifyTextChanged();
            }
        }
    };

    /**
     * Submits on any IME action, whatever the actionId. Returning true stops the default editor
     * action from running as well.
     */
    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            submitQuery();
            return true;
        }
    };

    /**
     * A tap on a dropdown row launches that row, unless the app's OnSuggestionListener consumes
     * it.
     */
    private final AdapterView.OnItemClickListener suggestionClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            launchSuggestionAt(position);
        }
    };

    /**
     * Only onTextChanged does any work. It hands the new text to onQueryTextChanged, which
     * refreshes the buttons and notifies the query listener.
     */
    private final TextWatcher queryTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            onQueryTextChanged(s);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Handles keys on the replacement field, and only when a SearchableInfo is set. Otherwise it
     * returns false and the key goes to the normal handling. A showing popup with a highlighted
     * row gets suggestion handling. Otherwise, for non-blank text and no modifiers, Enter starts a
     * query search and a configured action key starts a search that carries its message.
     */
    private final OnKeyListener keyListener = new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean result = false;

            if (getSearchable() == null) {
                return result;
            }

            // A highlighted row takes priority, so Enter launches that suggestion instead of
            // searching for the typed text.
            if (queryView.isPopupShowing() && queryView.getListSelection() != AdapterView.INVALID_POSITION) {
                result = handleSuggestionKey(keyCode, event);
            } else if (!queryView.isQueryEmpty() && event.hasNoModifiers()) {
                // Enter acts on key-up. cancelLongPress drops any long press still pending on the
                // view before the search is launched.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                    v.cancelLongPress();
                    invokeLaunchQuerySearch(KeyEvent.KEYCODE_UNKNOWN, null, queryView.getText().toString());
                    return true;
                }

                // Action keys act on key-down, and only when the searchable configuration gives
                // that key a query action message.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    Object actionKey = findActionKey(getSearchable(), keyCode);
                    if (actionKey != null && readQueryActionMsg(actionKey) != null) {
                        invokeLaunchQuerySearch(keyCode, readQueryActionMsg(actionKey),
                                queryView.getText().toString());
                        return true;
                    }
                }
            }

            return result;
        }
    };
    /**
     * Final and assigned only after super() returns, so it is null while the superclass
     * constructor runs. That is why setImeOptions, setInputType, their getters,
     * updateIconifiedViews and updateQueryHint all check it for null.
     */
    private final QueryTextView queryView;

    /**
     * The order matters here. setOwner must come before any focus callback, because QueryTextView
     * calls back into its owner. replaceSearchTextView copies the old field's settings first, and
     * applyPendingAttributes then overrides them with values captured during super().
     */
    public GDSearchView(@SuppressWarnings("NullableProblems") Context context) {
        super(context);
        queryView = new QueryTextView(context);
        queryView.setOwner(this);

        replaceSearchTextView();
        applyPendingAttributes();
    }

    /**
     * The same sequence as the one-argument constructor. The XML attributes also go to
     * QueryTextView, so they style the replacement field directly.
     */
    public GDSearchView(@SuppressWarnings("NullableProblems") Context context,
                        @SuppressWarnings("NullableProblems") AttributeSet attrs) {
        super(context, attrs);
        queryView = new QueryTextView(context, attrs);
        queryView.setOwner(this);

        replaceSearchTextView();
        applyPendingAttributes();
    }

    /**
     * Goes through the public overrides, which now forward to queryView because it is no longer
     * null.
     */
    private void applyPendingAttributes() {
        if (pendingImeOptions != 0) {
            setImeOptions(pendingImeOptions);
        }

        if (pendingInputType != 0) {
            setInputType(pendingInputType);
        }
    }

    /**
     * Does nothing when the stock field can't be found. In that case queryView is never attached
     * and the stock view stays in place. Otherwise the old field is hidden and detached, and the
     * replacement takes its exact slot in the same parent, so the layout order is unchanged.
     */
    private void replaceSearchTextView() {
        AutoCompleteTextView oldQueryTextView = findQueryTextView();
        if (oldQueryTextView != null) {
            oldQueryTextView.setVisibility(GONE);

            ViewGroup parent = (ViewGroup) oldQueryTextView.getParent();
            // The index is read before the view is removed, so that addView can put the
            // replacement at the same position.
            int position = parent.indexOfChild(oldQueryTextView);
            parent.removeView(oldQueryTextView);
            removeView(oldQueryTextView);

            // The attributes are copied before addView, so the copied layout params are in place
            // when the view joins its parent.
            copyViewAttributes(oldQueryTextView, queryView);

            parent.addView(queryView, position);
            // Calls made during super() skipped this refresh because queryView was null, so it is
            // replayed now that the field exists.
            updateIconifiedViews(isIconifiedByDefault());
            updateQueryHint();
        }
    }

    /**
     * Copies id, focus listener, layout params, padding and dropdown geometry from the stock
     * field. It then forces a single line and a transparent background, makes the widget iconified
     * by default, and points every button and field listener at this class's handlers. The
     * listeners go onto queryView, which is the same object as target.
     */
    private void copyViewAttributes(AutoCompleteTextView source, QueryTextView target) {
        target.setId(source.getId());
        target.setOnFocusChangeListener(source.getOnFocusChangeListener());
        target.setLayoutParams(source.getLayoutParams());
        target.setPadding(source.getPaddingLeft(), source.getPaddingTop(), source.getPaddingRight(),
                source.getPaddingBottom());

        // Always a single line, whatever the source field used.
        target.setSingleLine(true);
        target.setEllipsize(source.getEllipsize());
        target.setInputType(source.getInputType());
        target.setImeOptions(source.getImeOptions());
        target.setDropDownHeight(source.getDropDownHeight());
        target.setDropDownAnchor(source.getDropDownAnchor());
        target.setDropDownVerticalOffset(source.getDropDownVerticalOffset());
        target.setDropDownHorizontalOffset(source.getDropDownHorizontalOffset());
        target.setContentDescription(source.getContentDescription());

        //noinspection deprecation
        target.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        // Goes through the override below, which returns at once when the flag is already true and
        // otherwise refreshes the views and the hint.
        setIconifiedByDefault(true);
        // The superclass buttons are pointed at clickListener so that their clicks reach this
        // class's handlers, which work on queryView. Each button is null-checked because its
        // getter returns null when the field can't be read.
        if (getSearchButton() != null) {
            getSearchButton().setOnClickListener(clickListener);
        }

        if (getCloseButton() != null) {
            getCloseButton().setOnClickListener(clickListener);
        }

        if (getSubmitButton() != null) {
            getSubmitButton().setOnClickListener(clickListener);
        }

        if (getVoiceButton() != null) {
            getVoiceButton().setOnClickListener(clickListener);
        }

        queryView.setOnClickListener(clickListener);
        queryView.setOnKeyListener(keyListener);
        queryView.setOnItemClickListener(suggestionClickListener);
        queryView.addTextChangedListener(queryTextWatcher);
        queryView.setOnEditorActionListener(editorActionListener);
        queryView.setOnItemSelectedListener(suggestionSelectedListener);

        // The anchor is looked up by id within this view. Each time it is laid out again, the
        // dropdown width and offset are recomputed, so the list follows size and orientation
        // changes.
        View dropDownAnchorView = getDropDownAnchorView();
        if (dropDownAnchorView != null) {
            dropDownAnchorView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    updateDropDownWidth();
                }
            });
        }

    }

    /**
     * super runs first so that mSearchable is set. The same configuration is then applied to
     * queryView, since super only configured the hidden stock field. Voice handling either hands
     * the field to VoiceInputPolicy or sets the voice flag from whether an activity resolves. The
     * final refresh shows or hides the buttons to match.
     */
    @Override
    public void setSearchableInfo(SearchableInfo searchable) {
        super.setSearchableInfo(searchable);

        // With a null searchable the hint and field configuration are left as they were.
        if (searchable != null) {
            applySearchableInfo();
            updateQueryHint();
        }

        if (VoiceInputPolicy.getInstance().isVoiceInputBlocked()) {
            VoiceInputPolicy.getInstance().applyTo(queryView);
        } else {
            setVoiceButtonEnabled(isVoiceSearchAvailable());
        }

        updateIconifiedViews(isIconified());
    }

    /**
     * Forwards to the replacement field. Before that field exists, during super(), the value is
     * kept in pendingImeOptions.
     */
    @Override
    public void setImeOptions(int imeOptions) {
        if (queryView != null) {
            queryView.setImeOptions(imeOptions);
        } else {
            pendingImeOptions = imeOptions;
        }
    }

    /**
     * Returns 0 while queryView is still null.
     */
    @Override
    public int getImeOptions() {
        return queryView != null ? queryView.getImeOptions() : 0;
    }

    /**
     * Forwards to the replacement field, or keeps the value in pendingInputType while that field
     * does not exist yet.
     */
    @Override
    public void setInputType(int inputType) {
        if (queryView != null) {
            queryView.setInputType(inputType);
        } else {
            pendingInputType = inputType;
        }
    }

    /**
     * Returns 0 while queryView is still null.
     */
    @Override
    public int getInputType() {
        return queryView != null ? queryView.getInputType() : 0;
    }

    /**
     * Refuses focus while clearFocus is running, because clearFocus sets the superclass's clearing
     * flag for its whole body. When expanded, focus goes straight to the text field, and only on
     * success are the views refreshed as expanded. When iconified, the superclass decides.
     */
    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        if (isClearingFocus()) {
            return false;
        }

        if (!isFocusable()) {
            return false;
        }

        if (!isIconified()) {
            boolean result = queryView.requestFocus(direction, previouslyFocusedRect);
            if (result) {
                updateIconifiedViews(false);
            }
            return result;

        } else {
            return super.requestFocus(direction, previouslyFocusedRect);
        }
    }

    /**
     * The clearing flag is set first so that a requestFocus triggered inside super.clearFocus is
     * refused. The keyboard is hidden before focus leaves, and the flag is reset at the end. If
     * the flag field can't be written, requestFocus is not guarded.
     */
    @Override
    public void clearFocus() {
        setClearingFocus(true);
        setSoftInputVisible(false);

        super.clearFocus();
        queryView.clearFocus();

        setClearingFocus(false);
    }

    /**
     * Returns the replacement field's current Editable and not the hidden stock field's text.
     */
    @Override
    public CharSequence getQuery() {
        return queryView.getText();
    }

    /**
     * A null query leaves an empty field and skips the cursor and mUserQuery updates. submit
     * launches only for non-empty text, and submitQuery also ignores blank text. For example,
     * setQuery("  ", true) shows two spaces but launches nothing.
     */
    @Override
    public void setQuery(CharSequence query, boolean submit) {
        queryView.setText(query);
        if (query != null) {
            queryView.setSelection(queryView.length());
            setUserQuery(query);
        }

        if (submit && !TextUtils.isEmpty(query)) {
            submitQuery();
        }
    }

    /**
     * super stores the hint, and updateQueryHint rebuilds the decorated version on queryView.
     */
    @Override
    public void setQueryHint(CharSequence hint) {
        super.setQueryHint(hint);
        updateQueryHint();
    }

    /**
     * Stored in the superclass field as well, so getSuggestionsAdapter and handleSuggestionKey see
     * the same adapter that queryView displays.
     */
    @Override
    public void setSuggestionsAdapter(CursorAdapter adapter) {
        storeSuggestionsAdapter(adapter);
        queryView.setAdapter(adapter);
    }

    /**
     * Writes the flag directly, then refreshes the views so the submit button's visibility follows
     * at once.
     */
    @Override
    public void setSubmitButtonEnabled(boolean enabled) {
        setSubmitButtonFlag(enabled);
        updateIconifiedViews(isIconified());
    }


    /**
     * Returns early when the value is unchanged, so repeated calls don't reset button visibility
     * or rebuild the hint.
     */
    @Override
    public void setIconifiedByDefault(boolean iconified) {
        if (isIconifiedByDefault() == iconified) {
            return;
        }
        setIconifiedByDefaultFlag(iconified);
        updateIconifiedViews(iconified);
        updateQueryHint();
    }


    /**
     * Cancels any pending focus-state update, because that update touches view backgrounds. The
     * superclass's cursor-release runnable is posted, when it can be read, before the detach
     * completes.
     */
    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(focusStateRunnable);

        Runnable releaseCursorRunnable = getReleaseCursorRunnable();
        if (releaseCursorRunnable != null) {
            post(releaseCursorRunnable);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Returns false without calling super when there is no SearchableInfo. A key with a configured
     * query action message starts a search that carries that key and message. Every other key goes
     * to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (getSearchable() == null) {
            return false;
        }

        Object actionKey = findActionKey(getSearchable(), keyCode);
        if (actionKey != null && readQueryActionMsg(actionKey) != null) {
            invokeLaunchQuerySearch(keyCode, readQueryActionMsg(actionKey), queryView.getText().toString());
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Central visibility refresh, called after nearly every state change. It is skipped while
     * queryView is null, during super(). It stores the iconified flag, then swaps the search
     * button and the edit frame. The hint icon is hidden when iconified by default, because
     * buildHintText then draws the icon inside the hint text. The voice button is offered only for
     * empty text.
     */
    private void updateIconifiedViews(boolean isIconified) {
        if (queryView != null) {
            setIconifiedFlag(isIconified);

            int visibility = isIconified ? VISIBLE : GONE;
            boolean hasText = !TextUtils.isEmpty(queryView.getText());

            View searchButton = getSearchButton();
            if (searchButton != null) {
                searchButton.setVisibility(visibility);
            }

            invokeUpdateSubmitButton(hasText);

            View searchEditFrame = getSearchEditFrame();
            if (searchEditFrame != null) {
                searchEditFrame.setVisibility(isIconified ? GONE : VISIBLE);
            }

            ImageView searchHintIcon = getSearchHintIcon();
            if (searchHintIcon != null) {
                searchHintIcon.setVisibility(isIconifiedByDefault() ? GONE : VISIBLE);
            }

            updateCloseButton();
            invokeUpdateVoiceButton(!hasText);
            invokeUpdateSubmitArea();
        }
    }

    /**
     * Returns true only when the searchable enables voice search and the chosen intent resolves to
     * an activity. The web-search intent is checked before the recognizer intent. If neither
     * option is set, or the intent field is null, the result is false.
     */
    private boolean isVoiceSearchAvailable() {
        SearchableInfo searchableInfo = getSearchable();
        if (searchableInfo != null && searchableInfo.getVoiceSearchEnabled()) {
            Intent testIntent;
            if (searchableInfo.getVoiceSearchLaunchWebSearch()) {
                testIntent = getVoiceWebSearchIntent();
            } else if (searchableInfo.getVoiceSearchLaunchRecognizer()) {
                testIntent = getVoiceAppSearchIntent();
            } else {
                testIntent = null;
            }
            if (testIntent != null) {
                ResolveInfo ri = getContext().getPackageManager().
                        resolveActivity(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
                return ri != null;
            }
        }
        return false;
    }

    /**
     * The button shows when there is text, or when the widget is iconified by default and not
     * expanded as an action view, so it can collapse the field. Example: iconified by default,
     * empty text, not in an action view gives a visible button in the empty drawable state. Any
     * text gives the enabled state.
     */
    private void updateCloseButton() {
        ImageView close = getCloseButton();
        if (close != null) {
            boolean hasText = !TextUtils.isEmpty(queryView.getText());

            boolean showClose = hasText || (isIconifiedByDefault() && !isExpandedInActionView());
            close.setVisibility(showClose ? VISIBLE : GONE);
            close.getDrawable().setState(hasText ? ENABLED_STATE_SET : EMPTY_STATE_SET);
        }
    }

    /**
     * Posted to the message queue instead of run at once, so queryView.hasFocus() is read after
     * the current focus change has finished.
     */
    private void postFocusUpdate() {
        post(focusStateRunnable);
    }

    /**
     * Switches the search plate and submit area backgrounds between the focused and empty state
     * sets, then redraws.
     */
    private void updateFocusState() {
        boolean hasFocus = queryView.hasFocus();
        View searchPlate = getSearchPlate();
        if (searchPlate != null) {
            searchPlate.getBackground().setState(hasFocus ? FOCUSED_STATE_SET : EMPTY_STATE_SET);
        }

        View submitArea = getSubmitArea();
        if (submitArea != null) {
            submitArea.getBackground().setState(hasFocus ? FOCUSED_STATE_SET : EMPTY_STATE_SET);
        }

        invalidate();
    }

    /**
     * Showing posts the superclass's own show-keyboard runnable. Hiding first cancels that
     * runnable, so a show still in the queue can't reopen the keyboard, and then hides it at once.
     * If the runnable can't be read, this method neither shows nor hides the keyboard.
     */
    private void setSoftInputVisible(boolean visible) {
        Runnable showImeRunnable = getShowImeRunnable();
        if (showImeRunnable == null) {
            return;
        }

        if (visible) {
            post(showImeRunnable);
        } else {
            removeCallbacks(showImeRunnable);
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        }
    }

    /**
     * Handles keys while a dropdown row is highlighted, and only key-down without modifiers.
     * Enter, Search and Tab launch the row. Left and right put the cursor at the text edge and
     * leave the list. Up on the first row returns false, so default handling can take it. Any
     * other key launches the row only if it is an action key whose suggestion message or column
     * gives non-empty text for that row.
     */
    private boolean handleSuggestionKey(int keyCode, KeyEvent event) {
        if (getSearchable() != null && getSuggestionsAdapter() != null) {

            if (event.getAction() == KeyEvent.ACTION_DOWN && event.hasNoModifiers()) {

                if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH
                        || keyCode == KeyEvent.KEYCODE_TAB) {
                    return launchSuggestionAt(queryView.getListSelection());
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {

                    // Left moves the cursor to 0 and right to the end. For the text "cat", right
                    // gives position 3.
                    int selPoint = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? 0 : queryView.length();
                    queryView.setSelection(selPoint);
                    // The highlight is moved to row 0 and then cleared, so no row stays selected
                    // while the cursor is back in the text.
                    queryView.setListSelection(0);
                    queryView.clearListSelection();

                    queryView.ensureImeVisibleOnFocus();
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP && queryView.getListSelection() == 0) {
                    return false;
                }

                Object actionKey = findActionKey(getSearchable(), keyCode);
                if (actionKey != null && (readSuggestActionMsg(actionKey) != null || readSuggestActionMsgColumn(actionKey) != null)) {
                    int position = queryView.getListSelection();

                    if (position != AdapterView.INVALID_POSITION) {
                        // The cursor comes from the superclass's adapter field. moveToPosition
                        // returns false for an out-of-range row, and then nothing is launched.
                        Cursor c = getSuggestionsAdapterField().getCursor();
                        if (c != null && c.moveToPosition(position)) {
                            String actionText = getSuggestionText(c, actionKey);
                            //noinspection SimplifiableIfStatement
                            if (actionText != null && actionText.length() > 0) {
                                return launchSuggestionAt(position);
                            }
                        }
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * If the app's OnSuggestionListener returns true, it has consumed the click. This method then
     * does nothing and returns false. Otherwise the superclass launches the row with no action
     * key, the keyboard is hidden, the dropdown closes and the result is true.
     */
    private boolean launchSuggestionAt(int position) {
        OnSuggestionListener listener = getOnSuggestionListener();
        //noinspection SimplifiableIfStatement
        if (listener == null || !listener.onSuggestionClick(position)) {
            invokeLaunchSuggestion(position);

            setSoftInputVisible(false);
            dismissSuggestions();
            return true;
        } else {
            return false;
        }
    }

    /**
     * A per-row value from the action's column is preferred. When the column is not configured or
     * the row holds null there, the key's fixed suggestion message is used instead.
     */
    private static String getSuggestionText(Cursor c, Object actionKey) {
        String text = null;
        String actionMsgColumn = readSuggestActionMsgColumn(actionKey);
        if (actionMsgColumn != null) {
            text = getColumnText(c, actionMsgColumn);
        }
        return text == null ? readSuggestActionMsg(actionKey) : text;
    }

    /**
     * Changes the hint only when the widget is iconified by default. It then prefixes three spaces
     * and, when a search icon id is available, draws that icon as a square 1.25 times the text
     * size. For example, 16px text gives a 20px icon, and 15px text gives 18.75, truncated to 18.
     */
    private CharSequence buildHintText(CharSequence hintText) {

        if (isIconifiedByDefault()) {
            SpannableStringBuilder ssb = new SpannableStringBuilder("   ");
            ssb.append(hintText);

            if (getSearchIconId() != 0) {
                // the leading spaces leave room for the search icon, placed over the second one
                Drawable icon = getContext().getResources().getDrawable(getSearchIconId());
                int size = (int) (queryView.getTextSize() * 1.25);
                icon.setBounds(0, 0, size, size);

                ssb.setSpan(new ImageSpan(icon), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            hintText = ssb;
        }

        return hintText;
    }

    /**
     * Picks the hint in this order: the explicit query hint, used only on Jelly Bean or later;
     * then the searchable's hint resource; and with no searchable, an empty hint. A searchable
     * without a hint id leaves the current hint unchanged. Even an empty hint gets the spaces and
     * icon when the widget is iconified by default.
     */
    @SuppressLint("NewApi")
    private void updateQueryHint() {
        if (queryView == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && getQueryHint() != null) {
            queryView.setHint(buildHintText(getQueryHint()));
        } else if (getSearchable() != null) { // use string from resource
            CharSequence hintText = null;
            int searchHintId = getSearchable().getHintId();
            if (searchHintId != 0) {
                hintText = getContext().getString(searchHintId);
            }

            if (hintText != null) {
                queryView.setHint(buildHintText(hintText));
            }
        } else {
            queryView.setHint(buildHintText(""));
        }
    }

    /**
     * Mirrors the searchable configuration onto queryView, since super applied it only to the
     * hidden stock field. The old adapter's cursor is released with changeCursor(null) before any
     * new adapter is built. A suggestions adapter is created only when the searchable names a
     * suggestion authority.
     */
    private void applySearchableInfo() {
        if (getSearchable() != null) {
            queryView.setDropDownAnimationNone();
            queryView.setThreshold(getSearchable().getSuggestThreshold());
            queryView.setImeOptions(getSearchable().getImeOptions());

            int inputType = getSearchable().getInputType();

            // Only text-class input types are changed. For example, a plain-text type with the
            // auto-complete flag and no authority loses the flag. With an authority it gets
            // auto-complete plus no-suggestions, so the keyboard does not show its own
            // suggestions. Number and other classes pass through unchanged.
            if ((inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT) {
                inputType &= ~InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE;
                if (getSearchable().getSuggestAuthority() != null) {
                    inputType |= InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE
                            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                }
            }
            queryView.setInputType(inputType);

            if (getSuggestionsAdapter() != null) {
                getSuggestionsAdapter().changeCursor(null);
            }

            if (getSearchable().getSuggestAuthority() != null) {
                Object suggestionsAdapter = createSuggestionsAdapter();
                if (suggestionsAdapter != null) {
                    storeSuggestionsAdapter((CursorAdapter) suggestionsAdapter);
                    queryView.setAdapter((CursorAdapter) suggestionsAdapter);
                    // Refine-all is used when query refinement is on, and refine-by-entry
                    // otherwise. If either constant can't be read, it comes out as 0.
                    int refinementMode =
                            isQueryRefinementEnabled() ? getRefineAll(suggestionsAdapter) : getRefineByEntry(suggestionsAdapter);
                    applyQueryRefinement(suggestionsAdapter, refinementMode);
                }
            }
        }
    }

    /**
     * Button state is refreshed from the field's text on every change. The query listener is
     * called only when the new text differs from mOldQueryText. For example, going from "ab" to
     * "abc" notifies it, while setting "abc" again does not. The old text is updated whether or
     * not a listener exists.
     */
    private void onQueryTextChanged(CharSequence newText) {
        Editable text = queryView.getText();
        setUserQuery(text);
        boolean hasText = !TextUtils.isEmpty(text);
        invokeUpdateSubmitButton(hasText);
        invokeUpdateVoiceButton(!hasText);
        updateCloseButton();
        invokeUpdateSubmitArea();

        if (getOnQueryChangeListener() != null && !TextUtils.equals(newText, getOldQueryText())) {
            getOnQueryChangeListener().onQueryTextChange(newText.toString());
        }
        setOldQueryText(newText.toString());
    }

    /**
     * Blank or whitespace-only text is ignored. If the query listener returns true, it has handled
     * the submit: no search is launched and the dropdown stays open. Otherwise a search is
     * launched when a searchable exists, and the dropdown closes either way.
     */
    private void submitQuery() {
        CharSequence query = queryView.getText();

        if (query != null && TextUtils.getTrimmedLength(query) > 0) {

            if (getOnQueryChangeListener() == null || !getOnQueryChangeListener().onQueryTextSubmit(query.toString())) {
                if (getSearchable() != null) {
                    invokeLaunchQuerySearch(KeyEvent.KEYCODE_UNKNOWN, null, query.toString());
                    setSoftInputVisible(false);
                }

                dismissSuggestions();
            }
        }
    }

    private void dismissSuggestions() {
        queryView.dismissDropDown();
    }

    /**
     * Works in two stages. With text, it clears the text and keeps the field focused with the
     * keyboard shown. With empty text and iconified by default, it collapses unless a close
     * listener returns true. So setIconified(true) on a field with text only clears it, and a
     * second call collapses it. With empty text and not iconified by default, nothing happens.
     */
    private void clearOrClose() {
        if (!TextUtils.isEmpty(queryView.getText())) {
            queryView.setText("");
            queryView.requestFocus();
            setSoftInputVisible(true);

        } else if (isIconifiedByDefault()
                && (getOnCloseListener() == null || !getOnCloseListener().onClose())) {
            clearFocus();
            updateIconifiedViews(true);

        }
    }

    /**
     * The views are shown first, because a view that is GONE can't take focus. Only then does the
     * field request focus and the keyboard open. The app's search-click listener is told last.
     */
    private void expandSearch() {
        updateIconifiedViews(false);
        queryView.requestFocus();
        setSoftInputVisible(true);

        if (getOnSearchClickListener() != null) {
            getOnSearchClickListener().onClick(this);
        }
    }

    /**
     * Called from QueryTextView.onFocusChanged. When the field gains focus, the text-change hooks
     * are re-run so the suggestions for the current text can show again.
     */
    private void onSearchFocusChanged() {
        updateIconifiedViews(isIconified());
        postFocusUpdate();

        if (queryView.hasFocus()) {
            notifyTextChanged();
        }
    }

    /**
     * Window focus also changes how the backgrounds look, so the same deferred update is
     * scheduled.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        postFocusUpdate();
    }

    /**
     * The text is cleared without submitting, and before the refresh, so the views collapse in
     * their empty state. The IME options saved by onActionViewExpanded are then restored.
     */
    @Override
    public void onActionViewCollapsed() {
        setQuery("", false);
        clearFocus();
        updateIconifiedViews(true);
        queryView.setImeOptions(getCollapsedImeOptions());
        setExpandedInActionView(false);
    }

    /**
     * Guarded so that a repeated expand does not overwrite the saved IME options with ones that
     * already include the no-fullscreen flag.
     */
    @Override
    public void onActionViewExpanded() {
        if (isExpandedInActionView()) {
            return;
        }

        setExpandedInActionView(true);
        setCollapsedImeOptions(queryView.getImeOptions());
        // The no-fullscreen flag keeps the keyboard from taking over the screen while the field is
        // open as an action view.
        queryView.setImeOptions(getCollapsedImeOptions() | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        queryView.setText("");
        setIconified(false);
    }

    /**
     * true goes through clearOrClose, so a field with text is cleared before it can be collapsed.
     * false expands and focuses the field.
     */
    @Override
    public void setIconified(boolean iconify) {
        if (iconify) {
            clearOrClose();
        } else {
            expandSearch();
        }
    }

    /**
     * Widens the dropdown past the anchor so that it lines up under the icon and the background
     * padding. Nothing happens while the anchor is 1px wide or less. Example at density 2,
     * iconified by default, anchor 500, padding 8 on each side, plate padding 12: icons take
     * 64+16=80, the LTR offset is 12-(8+80)=-76, and the width is 500+80+8+8-12=584. In RTL the
     * offset is -8 and the width is the same.
     */
    private void updateDropDownWidth() {
        View anchorView = getDropDownAnchorView();
        if (anchorView.getWidth() <= 1) {
            return;
        }

        int searchPlateOffset = 0;
        if (getSearchPlate() != null) {
            searchPlateOffset = getSearchPlate().getPaddingLeft();
        }

        Rect backgroundRect = new Rect();
        boolean isLayoutRtl = checkLayoutRtl();
        int iconsWidth = 0;
        if (isIconifiedByDefault()) {
            int searchIconWidth = dpToPx(32);
            int searchIconMargin = dpToPx(8);

            iconsWidth = searchIconWidth + searchIconMargin;
        }

        Drawable dropDownBackground = queryView.getDropDownBackground();
        dropDownBackground.getPadding(backgroundRect);
        int dropDownHorizontalOffset;
        if (isLayoutRtl) {
            dropDownHorizontalOffset = -backgroundRect.left;
        } else {
            dropDownHorizontalOffset = searchPlateOffset - (backgroundRect.left + iconsWidth);
        }
        queryView.setDropDownHorizontalOffset(dropDownHorizontalOffset);

        int dropDownWidth = anchorView.getWidth() + iconsWidth + backgroundRect.left + backgroundRect.right - searchPlateOffset;
        queryView.setDropDownWidth(dropDownWidth);
    }

    /**
     * The result is truncated. For example, 32dp at density 1.33 gives 42.56, which becomes 42px.
     */
    private int dpToPx(int dp) {
        return (int) (dp * getContext().getResources().getDisplayMetrics().density);
    }

    /**
     * Searches only this view's subtree, and returns null when no view there has the anchor id.
     */
    private View getDropDownAnchorView() {
        int id = queryView.getDropDownAnchor();
        return findViewById(id);
    }

    /**
     * Forwards the layout direction to the replacement field. setLayoutDirection is only called on
     * API 17 and later.
     */
    @SuppressLint("NewApi")
    @Override
    public void onRtlPropertiesChanged(int layoutDirection) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            queryView.setLayoutDirection(layoutDirection);
        }
    }

    /**
     * An autocomplete field that never writes a suggestion into itself, since replaceText and
     * performCompletion are empty. Suggestion text arrives only through the owner's setQueryText.
     * It keeps its own threshold copy so that enoughToFilter can allow filtering of empty text. It
     * calls the owner on focus, window-focus and Back events, so setOwner must run first.
     */
    private static final class QueryTextView extends GDAutoCompleteTextView {
        /**
         * Set by setOwner right after construction. onFocusChanged, onWindowFocusChanged and
         * onKeyPreIme use it without a null check.
         */
        private GDSearchView owner;

        /**
         * Mirrors the threshold passed to setThreshold, and is read from getThreshold at
         * construction, so enoughToFilter can check it without calling the superclass.
         */
        private int threshold;

        private QueryTextView(Context context) {
            super(context);
            threshold = getThreshold();
        }

        private QueryTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
            threshold = getThreshold();
        }

        private void setOwner(GDSearchView searchView) {
            owner = searchView;
        }

        @Override
        public void setThreshold(int threshold) {
            super.setThreshold(threshold);
            this.threshold = threshold;
        }

        /**
         * Whitespace counts as empty. For example, "   " has a trimmed length of 0.
         */
        private boolean isQueryEmpty() {
            return TextUtils.getTrimmedLength(getText()) == 0;
        }

        /**
         * Left empty so that choosing a suggestion never replaces the typed text through
         * AutoCompleteTextView's own path.
         */
        @Override
        protected void replaceText(CharSequence text) {
        }

        /**
         * Left empty, so the completion step never changes the field's text.
         */
        @Override
        public void performCompletion() {
        }

        /**
         * When the window regains focus while the owner is focused and this field is visible, the
         * keyboard is requested again. In landscape, the hidden ensureImeVisible call is also
         * made.
         */
        @Override
        public void onWindowFocusChanged(boolean hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);

            if (hasWindowFocus && owner.hasFocus() && getVisibility() == VISIBLE) {
                InputMethodManager imm = (InputMethodManager) getContext().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(this, 0);

                if (isLandscape()) {
                    ensureImeVisibleOnFocus();
                }
            }
        }

        private boolean isLandscape() {
            return getContext().getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE;
        }

        /**
         * Calls AutoCompleteTextView's hidden ensureImeVisible(true). If the call fails, it is
         * only logged and nothing else changes.
         */
        private void ensureImeVisibleOnFocus() {
            try {
                ReflectionUtils.invokeMethod(AutoCompleteTextView.class, this, "ensureImeVisible", new Class[]{boolean.class}, true);
            } catch (Exception e) {
                logMethodAccessError("ensureImeVisible(..)");
            }
        }

        /**
         * super runs first so that hasFocus() already shows the new state when the owner refreshes
         * its views.
         */
        @Override
        protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
            owner.onSearchFocusChanged();
        }

        /**
         * A threshold of 0 or less allows filtering for any text, even empty. For example,
         * threshold 0 with "" gives true. With a threshold of 2, the superclass decides, so "a"
         * does not filter.
         */
        @Override
        public boolean enoughToFilter() {
            return threshold <= 0 || super.enoughToFilter();
        }


        /**
         * Handles Back before the keyboard sees it. The first key-down, with no repeat, starts
         * tracking and is consumed. A tracked, uncanceled key-up clears the owner's focus and
         * hides the keyboard. Repeated downs and untracked ups go to super.
         */
        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {

            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    KeyEvent.DispatcherState state = getKeyDispatcherState();
                    if (state != null) {
                        state.startTracking(event, this);
                    }
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    KeyEvent.DispatcherState state = getKeyDispatcherState();
                    if (state != null) {
                        state.handleUpEvent(event);
                    }
                    if (event.isTracking() && !event.isCanceled()) {
                        owner.clearFocus();
                        owner.setSoftInputVisible(false);
                        return true;
                    }
                }
            }
            return super.onKeyPreIme(keyCode, event);
        }

        /**
         * Calls the hidden setDropDownAnimationStyle with 0. If the call fails, it is only logged.
         */
        private void setDropDownAnimationNone() {
            try {
                ReflectionUtils.invokeMethod(AutoCompleteTextView.class, this, "setDropDownAnimationStyle", new Class[]{Integer.class}, 0);
            } catch (Exception e) {
                logMethodAccessError("setDropDownAnimationStyle(..)");
            }
        }

        /**
         * Calls AutoCompleteTextView's hidden before-text-changed hook. notifyTextChanged pairs it
         * with the after hook.
         */
        private void notifyBeforeTextChanged() {
            try {
                ReflectionUtils.invokeMethod(AutoCompleteTextView.class, this, "doBeforeTextChanged", null);
            } catch (Exception e) {
                logMethodAccessError("doBeforeTextChanged()");
            }
        }

        /**
         * Calls the hidden after-text-changed hook, the step that can start filtering and show the
         * dropdown for the current text.
         */
        private void notifyAfterTextChanged() {
            try {
                ReflectionUtils.invokeMethod(AutoCompleteTextView.class, this, "doAfterTextChanged", null);
            } catch (Exception e) {
                logMethodAccessError("doAfterTextChanged()");
            }
        }
    }

    /**
     * Puts the highlighted row's text into the field. When the row is out of range or converts to
     * null, the current text is written back instead, which still moves the cursor to the end. A
     * null cursor leaves the field as it is.
     */
    private void onSuggestionSelected(int position) {
        Editable text = queryView.getText();
        Cursor cursor = getSuggestionsAdapter().getCursor();
        if (cursor == null) {
            return;
        }
        if (cursor.moveToPosition(position)) {
            CharSequence newQuery = getSuggestionsAdapter().convertToString(cursor);
            if (newQuery != null) {
                setQueryText(newQuery);
            } else {
                setQueryText(text);
            }
        } else {
            setQueryText(text);
        }
    }

    /**
     * If the app's listener returns true, it has handled the selection and the field is not
     * touched. The return value is ignored by suggestionSelectedListener.
     */
    private boolean selectSuggestion(int position) {
        OnSuggestionListener listener = getOnSuggestionListener();
        if (listener != null && listener.onSuggestionSelect(position)) {
            return false;
        }
        onSuggestionSelected(position);
        return true;
    }

    /**
     * On API 17 and later this uses setText(text, true), which keeps filtering on. Older versions
     * use plain setText. The cursor then goes to the end, or to 0 for null or empty text.
     */
    @SuppressLint("NewApi")
    private void setQueryText(CharSequence text) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            queryView.setText(text);
        } else {
            queryView.setText(text, true);
        }
        queryView.setSelection(TextUtils.isEmpty(text) ? 0 : text.length());
    }

    /**
     * The before hook must run before the after hook, matching a real edit, so the field can
     * compare states and refilter.
     */
    private void notifyTextChanged() {
        queryView.notifyBeforeTextChanged();
        queryView.notifyAfterTextChanged();
    }

    /**
     * Looks up the searchable's action key for a key code through the hidden findActionKey. It
     * returns null when no key matches or the call fails. Every caller here checks first that info
     * is non-null.
     */
    private static Object findActionKey(SearchableInfo info, int keyCode) {
        Object actionKey = null;
        try {
            actionKey = ReflectionUtils.invokeMethod(SearchableInfo.class, info, "findActionKey", new Class[]{Integer.class}, keyCode);
        } catch (Exception e) {
            logMethodAccessError("findActionKey(..)");
        }
        return actionKey;
    }

    /**
     * The action key's type is hidden, so its getter is called on its runtime class. The result is
     * null when no query message is set or the call fails.
     */
    private static String readQueryActionMsg(Object actionKey) {
        String queryActionMsg = null;
        try {
            queryActionMsg = (String) ReflectionUtils.invokeMethod(actionKey.getClass(), actionKey, "getQueryActionMsg", null,
                    new Object[0]);
        } catch (Exception e) {
            logMethodAccessError("getQueryActionMsg()");
        }
        return queryActionMsg;

    }

    /**
     * Reads the action key's fixed message for suggestions, or returns null when it is absent or
     * the call fails.
     */
    private static String readSuggestActionMsg(Object actionKey) {
        String suggestActionMsg = null;
        try {
            suggestActionMsg = (String) ReflectionUtils.invokeMethod(actionKey.getClass(), actionKey, "getSuggestActionMsg",
                    null, new Object[0]);
        } catch (Exception e) {
            logMethodAccessError("getSuggestActionMsg()");
        }
        return suggestActionMsg;
    }

    /**
     * Reads the name of the cursor column that holds a per-row message, or returns null when it is
     * absent or the call fails.
     */
    private static String readSuggestActionMsgColumn(Object actionKey) {
        String suggestActionMsgColumn = null;
        try {
            suggestActionMsgColumn = (String) ReflectionUtils.invokeMethod(actionKey.getClass(), actionKey,
                    "getSuggestActionMsgColumn", null, new Object[0]);
        } catch (Exception e) {
            logMethodAccessError("getSuggestActionMsgColumn()");
        }
        return suggestActionMsgColumn;
    }

    /**
     * Builds the hidden SuggestionsAdapter with the superclass's own drawable cache. It returns
     * null when the searchable or the cache is missing, or when construction fails.
     * applySearchableInfo then leaves the field with no new adapter.
     */
    private Object createSuggestionsAdapter() {
        Object adapter = null;
        if (getSearchable() != null && getOutsideDrawablesCache() != null) {
            try {
                adapter = ReflectionUtils.newInstance("android.widget.SuggestionsAdapter", new Class[]{Context.class, SearchView.class,
                        SearchableInfo.class, WeakHashMap.class}, getContext(), this, getSearchable(), getOutsideDrawablesCache());
            } catch (Exception e) {
                logConstructorAccessError("android.widget.SuggestionsAdapter");
            }
        }
        return adapter;
    }

    /**
     * Calls SuggestionsAdapter's static getColumnString, passing null as the receiver. The
     * parameter type comes from the column name's runtime class, which is String here. If the
     * class can't be found, the result is null at once.
     */
    private static String getColumnText(Cursor cursor, Object columnName) {
        String text = null;
        Class clazz;
        try {
            clazz = ReflectionUtils.findClass("android.widget.SuggestionsAdapter");
        } catch (Exception e) {
            logClassAccessError("android.widget.SuggestionsAdapter");
            return text;
        }
        try {
            text = (String) ReflectionUtils.invokeMethod(clazz, null, "getColumnString", new Class[]{Cursor.class, columnName.getClass()}, cursor, columnName);
        } catch (Exception e) {
            logMethodAccessError("getColumnString(..)");
        }

        return text;
    }

    /**
     * Sets the refinement mode on the adapter through its runtime class. A failure is only logged.
     */
    private static void applyQueryRefinement(Object adapter, int refineMode) {
        try {
            ReflectionUtils.invokeMethod(adapter.getClass(), adapter, "setQueryRefinement", new Class[]{Integer.class}, refineMode);
        } catch (Exception e) {
            logMethodAccessError("setQueryRefinement(..)");
        }
    }

    /**
     * Reads a static constant, so null is passed as the instance. The result is 0 on failure.
     */
    private static int getRefineByEntry(Object adapter) {
        int value = 0;
        try {
            value = (Integer) ReflectionUtils.getField(adapter.getClass(), null, "REFINE_BY_ENTRY");
        } catch (Exception e) {
            logFieldAccessError("REFINE_BY_ENTRY");
        }
        return value;
    }

    /**
     * Reads a static constant the same way, and returns 0 on failure.
     */
    private static int getRefineAll(Object adapter) {
        int value = 0;
        try {
            value = (Integer) ReflectionUtils.getField(adapter.getClass(), null, "REFINE_ALL");
        } catch (Exception e) {
            logFieldAccessError("REFINE_ALL");
        }
        return value;
    }

    /**
     * The stock field's name depends on the API level: mQueryTextView below Lollipop MR1, and
     * mSearchSrcTextView from then on. field holds the name being tried, so the log names the one
     * that failed.
     */
    private AutoCompleteTextView findQueryTextView() {
        AutoCompleteTextView queryTextView = null;
        String field = "";
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                field = "mQueryTextView";
                queryTextView = (AutoCompleteTextView) ReflectionUtils.getField(SearchView.class, this, field);
            } else {
                field = "mSearchSrcTextView";
                queryTextView = (AutoCompleteTextView) ReflectionUtils.getField(SearchView.class, this, field);
            }

        } catch (Exception e) {
            logFieldAccessError(field);
        }
        return queryTextView;
    }

    /**
     * Reads the superclass's refinement flag, and returns false when it can't be read.
     */
    public boolean isQueryRefinementEnabled() {
        boolean value = false;
        try {
            value = (Boolean) ReflectionUtils.getField(SearchView.class, this, "mQueryRefinement");
        } catch (Exception e) {
            logFieldAccessError("mQueryRefinement");
        }
        return value;
    }

    /**
     * The cast is unchecked. The cache is passed on to SuggestionsAdapter unchanged.
     */
    private WeakHashMap<String, Drawable.ConstantState> getOutsideDrawablesCache() {
        WeakHashMap<String, Drawable.ConstantState> outsideDrawablesCache = null;
        try {
            outsideDrawablesCache = (WeakHashMap<String, Drawable.ConstantState>) ReflectionUtils.getField(SearchView.class, this, "mOutsideDrawablesCache");
        } catch (Exception e) {
            logFieldAccessError("mOutsideDrawablesCache");
        }
        return outsideDrawablesCache;
    }

    /**
     * Writes the superclass's adapter field, so getSuggestionsAdapter returns the adapter this
     * class installed.
     */
    private void storeSuggestionsAdapter(CursorAdapter adapter) {
        try {
            ReflectionUtils.setField(SearchView.class, this, "mSuggestionsAdapter", adapter);
        } catch (Exception e) {
            logFieldAccessError("mSuggestionsAdapter");
        }
    }

    /**
     * Reads the adapter field directly. handleSuggestionKey uses it to reach the cursor.
     */
    private CursorAdapter getSuggestionsAdapterField() {
        CursorAdapter adapter = null;
        try {
            adapter = (CursorAdapter) ReflectionUtils.getField(SearchView.class, this, "mSuggestionsAdapter");
        } catch (Exception e) {
            logFieldAccessError("mSuggestionsAdapter");
        }
        return adapter;
    }

    /**
     * Writes only the flag. The voice button's visibility changes at the next
     * updateIconifiedViews, which setSearchableInfo calls right after.
     */
    private void setVoiceButtonEnabled(boolean enabled) {
        try {
            ReflectionUtils.setField(SearchView.class, this, "mVoiceButtonEnabled", enabled);
        } catch (Exception e) {
            logFieldAccessError("mVoiceButtonEnabled");
        }
    }

    /**
     * True only while clearFocus is running, and false when the field can't be read.
     */
    private boolean isClearingFocus() {
        boolean value = false;
        try {
            value = (Boolean) ReflectionUtils.getField(SearchView.class, this, "mClearingFocus");
        } catch (Exception e) {
            logFieldAccessError("mClearingFocus");
        }
        return value;
    }

    /**
     * Set and reset only by clearFocus, around its body.
     */
    private void setClearingFocus(boolean value) {
        try {
            ReflectionUtils.setField(SearchView.class, this, "mClearingFocus", value);
        } catch (Exception e) {
            logFieldAccessError("mClearingFocus");
        }
    }

    /**
     * Keeps the superclass's record of the user's own text in step with the replacement field.
     */
    private void setUserQuery(CharSequence query) {
        try {
            ReflectionUtils.setField(SearchView.class, this, "mUserQuery", query);
        } catch (Exception e) {
            logFieldAccessError("mUserQuery");
        }
    }

    /**
     * Writes the flag only, without any refresh. setSubmitButtonEnabled refreshes right after.
     */
    private void setSubmitButtonFlag(boolean enabled) {
        try {
            ReflectionUtils.setField(SearchView.class, this, "mSubmitButtonEnabled", enabled);
        } catch (Exception e) {
            logFieldAccessError("mSubmitButtonEnabled");
        }
    }

    /**
     * Writes the flag only. setIconifiedByDefault does the view and hint refresh around it.
     */
    private void setIconifiedByDefaultFlag(boolean iconifiedByDefault) {
        try {
            ReflectionUtils.setField(SearchView.class, this, "mIconifiedByDefault", iconifiedByDefault);
        } catch (Exception e) {
            logFieldAccessError("mIconifiedByDefault");
        }
    }

    /**
     * Written only by updateIconifiedViews, so the flag matches whatever that method last showed.
     */
    private void setIconifiedFlag(boolean iconified) {
        try {
            ReflectionUtils.setField(SearchView.class, this, "mIconified", iconified);
        } catch (Exception e) {
            logFieldAccessError("mIconified");
        }
    }

    /**
     * Returns null when the field can't be read. Every caller null-checks it, or compares it by
     * identity only.
     */
    private View getSearchButton() {
        View searchButton = null;
        try {
            searchButton = (View) ReflectionUtils.getField(SearchView.class, this, "mSearchButton");
        } catch (Exception e) {
            logFieldAccessError("mSearchButton");
        }
        return searchButton;
    }

    /**
     * Lets the superclass decide the submit button's visibility from whether the field has text.
     */
    private void invokeUpdateSubmitButton(boolean hasText) {
        try {
            ReflectionUtils.invokeMethod(SearchView.class, this, "updateSubmitButton", new Class[]{boolean.class}, hasText);
        } catch (Exception e) {
            logMethodAccessError("updateSubmitButton(..)");
        }
    }

    /**
     * Returns null on failure, in which case updateIconifiedViews leaves the edit frame alone.
     */
    private View getSearchEditFrame() {
        View searchEditFrame = null;
        try {
            searchEditFrame = (View) ReflectionUtils.getField(SearchView.class, this, "mSearchEditFrame");
        } catch (Exception e) {
            logFieldAccessError("mSearchEditFrame");
        }
        return searchEditFrame;
    }

    /**
     * Returns null on failure, in which case the hint icon's visibility is left unchanged.
     */
    private ImageView getSearchHintIcon() {
        ImageView searchHintIcon = null;
        try {
            searchHintIcon = (ImageView) ReflectionUtils.getField(SearchView.class, this, "mSearchHintIcon");
        } catch (Exception e) {
            logFieldAccessError("mSearchHintIcon");
        }
        return searchHintIcon;
    }

    /**
     * Reads the flag straight from the superclass, and returns false when it can't be read.
     */
    public boolean isIconifiedByDefault() {
        boolean value = false;
        try {
            value = (Boolean) ReflectionUtils.getField(SearchView.class, this, "mIconifiedByDefault");
        } catch (Exception e) {
            logFieldAccessError("mIconifiedByDefault");
        }
        return value;
    }

    /**
     * The argument is true when the field is empty, and the voice button can only show then.
     */
    private void invokeUpdateVoiceButton(boolean empty) {
        try {
            ReflectionUtils.invokeMethod(SearchView.class, this, "updateVoiceButton", new Class[]{boolean.class}, empty);
        } catch (Exception e) {
            logMethodAccessError("updateVoiceButton");
        }
    }

    /**
     * Lets the superclass show or hide the submit area from the current submit and voice button
     * state.
     */
    private void invokeUpdateSubmitArea() {
        try {
            ReflectionUtils.invokeMethod(SearchView.class, this, "updateSubmitArea", null);
        } catch (Exception e) {
            logMethodAccessError("updateSubmitArea");
        }
    }

    /**
     * Returns null on failure, which the key handlers, voice check and hint code all treat as
     * having no searchable.
     */
    private SearchableInfo getSearchable() {
        SearchableInfo searchable = null;
        try {
            searchable = (SearchableInfo) ReflectionUtils.getField(SearchView.class, this, "mSearchable");
        } catch (Exception e) {
            logFieldAccessError("mSearchable");
        }
        return searchable;
    }

    /**
     * Used only when the searchable asks for voice web search, to test whether any activity
     * handles it.
     */
    private Intent getVoiceWebSearchIntent() {
        Intent voiceWebSearchIntent = null;
        try {
            voiceWebSearchIntent = (Intent) ReflectionUtils.getField(SearchView.class, this, "mVoiceWebSearchIntent");
        } catch (Exception e) {
            logFieldAccessError("mVoiceWebSearchIntent");
        }
        return voiceWebSearchIntent;
    }

    /**
     * Used only when the searchable asks for the voice recognizer, to test whether any activity
     * handles it.
     */
    private Intent getVoiceAppSearchIntent() {
        Intent voiceAppSearchIntent = null;
        try {
            voiceAppSearchIntent = (Intent) ReflectionUtils.getField(SearchView.class, this, "mVoiceAppSearchIntent");
        } catch (Exception e) {
            logFieldAccessError("mVoiceAppSearchIntent");
        }
        return voiceAppSearchIntent;
    }

    /**
     * Set true by onActionViewExpanded and false by onActionViewCollapsed.
     */
    private void setExpandedInActionView(boolean expandedInActionView) {
        try {
            ReflectionUtils.setField(SearchView.class, this, "mExpandedInActionView", expandedInActionView);
        } catch (Exception e) {
            logFieldAccessError("mExpandedInActionView");
        }
    }

    /**
     * Read by updateCloseButton and onActionViewExpanded, and false when it can't be read.
     */
    private boolean isExpandedInActionView() {
        boolean value = false;
        try {
            value = (Boolean) ReflectionUtils.getField(SearchView.class, this, "mExpandedInActionView");
        } catch (Exception e) {
            logFieldAccessError("mExpandedInActionView");
        }
        return value;
    }

    /**
     * The close button. It is wired to clearOrClose, and its drawable state follows whether the
     * field has text.
     */
    private ImageView getCloseButton() {
        ImageView closeButton = null;
        try {
            closeButton = (ImageView) ReflectionUtils.getField(SearchView.class, this, "mCloseButton");
        } catch (Exception e) {
            logFieldAccessError("mCloseButton");
        }
        return closeButton;
    }

    /**
     * The plate whose left padding feeds the dropdown offset, and whose background follows focus.
     */
    private View getSearchPlate() {
        View searchPlate = null;
        try {
            searchPlate = (View) ReflectionUtils.getField(SearchView.class, this, "mSearchPlate");
        } catch (Exception e) {
            logFieldAccessError("mSearchPlate");
        }
        return searchPlate;
    }

    /**
     * Its background follows focus in updateFocusState.
     */
    private View getSubmitArea() {
        View submitArea = null;
        try {
            submitArea = (View) ReflectionUtils.getField(SearchView.class, this, "mSubmitArea");
        } catch (Exception e) {
            logFieldAccessError("mSubmitArea");
        }
        return submitArea;
    }

    /**
     * The superclass's cursor-release runnable, posted on detach when it can be read.
     */
    private Runnable getReleaseCursorRunnable() {
        Runnable runnable = null;
        try {
            runnable = (Runnable) ReflectionUtils.getField(SearchView.class, this, "mReleaseCursorRunnable");
        } catch (Exception e) {
            logFieldAccessError("mReleaseCursorRunnable");
        }
        return runnable;
    }

    /**
     * Runs the superclass's voice handling for a click on the voice button.
     */
    private void invokeOnVoiceClicked() {
        try {
            ReflectionUtils.invokeMethod(SearchView.class, this, "onVoiceClicked", null);
        } catch (Exception e) {
            logMethodAccessError("onVoiceClicked()");
        }
    }

    /**
     * Returns null on failure. It is compared by identity in clickListener.
     */
    private View getSubmitButton() {
        View submitButton = null;
        try {
            submitButton = (View) ReflectionUtils.getField(SearchView.class, this, "mSubmitButton");
        } catch (Exception e) {
            logFieldAccessError("mSubmitButton");
        }
        return submitButton;
    }

    /**
     * Returns null on failure, in which case no voice click handler is wired.
     */
    private View getVoiceButton() {
        View voiceButton = null;
        try {
            voiceButton = (View) ReflectionUtils.getField(SearchView.class, this, "mVoiceButton");
        } catch (Exception e) {
            logFieldAccessError("mVoiceButton");
        }
        return voiceButton;
    }

    /**
     * The app's suggestion listener. Returning true from it consumes the click or selection.
     */
    private OnSuggestionListener getOnSuggestionListener() {
        OnSuggestionListener onSuggestionListener = null;
        try {
            onSuggestionListener = (OnSuggestionListener) ReflectionUtils.getField(SearchView.class, this, "mOnSuggestionListener");
        } catch (Exception e) {
            logFieldAccessError("mOnSuggestionListener");
        }
        return onSuggestionListener;
    }

    /**
     * Passes action key 0 and a null message, so a tap launches the row as a plain suggestion.
     */
    private void invokeLaunchSuggestion(int position) {
        try {
            ReflectionUtils.invokeMethod(SearchView.class, this, "launchSuggestion", new Class[]{Integer.class, Integer.class, String.class},
                    position, 0, null);
        } catch (Exception e) {
            logMethodAccessError("launchSuggestion(..)");
        }
    }

    /**
     * Returns 0 on failure, in which case buildHintText adds the spaces but no icon.
     */
    private int getSearchIconId() {
        int searchIconId = 0;

        try {
            searchIconId = (Integer) ReflectionUtils.invokeMethod(SearchView.class, this, "getSearchIconId", null, new Object[0]);
        } catch (Exception e) {
            logMethodAccessError("getSearchIconId()");
        }
        return searchIconId;
    }

    /**
     * The last text reported to the query listener, compared against in onQueryTextChanged.
     */
    private CharSequence getOldQueryText() {
        CharSequence oldQueryText = null;
        try {
            oldQueryText = (CharSequence) ReflectionUtils.getField(SearchView.class, this, "mOldQueryText");
        } catch (Exception e) {
            logFieldAccessError("mOldQueryText");
        }

        return oldQueryText;
    }

    /**
     * Updated after every change, whether or not a listener was notified.
     */
    private void setOldQueryText(CharSequence value) {
        try {
            ReflectionUtils.setField(SearchView.class, this, "mOldQueryText", value);
        } catch (Exception e) {
            logFieldAccessError("mOldQueryText");
        }
    }

    /**
     * Plain submits pass KEYCODE_UNKNOWN with a null message. Action keys pass their code and
     * configured message.
     */
    private void invokeLaunchQuerySearch(int actionKeyCode, String actionMsg, String query) {
        try {
            ReflectionUtils.invokeMethod(SearchView.class, this, "launchQuerySearch", new Class[]{Integer.class,
                            String.class, String.class}, actionKeyCode, actionMsg, query);
        } catch (Exception e) {
            logMethodAccessError("launchQuerySearch(..)");
        }
    }

    /**
     * The app's query listener. Returning true from onQueryTextSubmit stops the built-in search
     * launch.
     */
    private OnQueryTextListener getOnQueryChangeListener() {
        OnQueryTextListener onQueryTextListener = null;
        try {
            onQueryTextListener = (OnQueryTextListener) ReflectionUtils.getField(SearchView.class, this, "mOnQueryChangeListener");
        } catch (Exception e) {
            logFieldAccessError("mOnQueryChangeListener");
        }
        return onQueryTextListener;
    }

    /**
     * Notified by expandSearch after the field has opened.
     */
    private OnClickListener getOnSearchClickListener() {
        OnClickListener onSearchClickListener = null;
        try {
            onSearchClickListener = (OnClickListener) ReflectionUtils.getField(SearchView.class, this, "mOnSearchClickListener");
        } catch (Exception e) {
            logFieldAccessError("mOnSearchClickListener");
        }
        return onSearchClickListener;
    }

    /**
     * Returning true from its onClose keeps clearOrClose from collapsing the field.
     */
    private OnCloseListener getOnCloseListener() {
        OnCloseListener onCloseListener = null;
        try {
            onCloseListener = (OnCloseListener) ReflectionUtils.getField(SearchView.class, this, "mOnCloseListener");
        } catch (Exception e) {
            logFieldAccessError("mOnCloseListener");
        }
        return onCloseListener;
    }

    /**
     * Returns 0 on failure, and then collapsing restores IME options of 0.
     */
    private int getCollapsedImeOptions() {
        int collapsedImeOptions = 0;
        try {
            collapsedImeOptions = (Integer) ReflectionUtils.getField(SearchView.class, this, "mCollapsedImeOptions");
        } catch (Exception e) {
            logFieldAccessError("mCollapsedImeOptions");
        }

        return collapsedImeOptions;
    }

    /**
     * Set by onActionViewExpanded to the options in use before expansion.
     */
    private void setCollapsedImeOptions(int imeOptions) {
        try {
            ReflectionUtils.setField(SearchView.class, this, "mCollapsedImeOptions", imeOptions);
        } catch (Exception e) {
            logFieldAccessError("mCollapsedImeOptions");
        }
    }

    /**
     * Calls View's hidden isLayoutRtl. When the call fails the result is false, and
     * updateDropDownWidth uses the left-to-right offset.
     */
    private boolean checkLayoutRtl() {
        boolean isRtl = false;
        try {
            isRtl = (Boolean) ReflectionUtils.invokeMethod(View.class, this, "isLayoutRtl", null, new Object[0]);
        } catch (Exception e) {
            logMethodAccessError("isLayoutRtl()");
        }
        return isRtl;
    }

    /**
     * Returns null on failure, in which case setSoftInputVisible neither shows nor hides the
     * keyboard.
     */
    private Runnable getShowImeRunnable() {
        Runnable showImeRunnable = null;
        try {
            showImeRunnable = (Runnable) ReflectionUtils.getField(SearchView.class, this, "mShowImeRunnable");
        } catch (Exception e) {
            logFieldAccessError("mShowImeRunnable");
        }
        return showImeRunnable;
    }

    /**
     * Reflection failures are only logged, and the calling accessor goes on with its default
     * value.
     */
    private static void logFieldAccessError(String fieldName) {
        GDLog.log(12, TAG + ": Can't access "
                + fieldName
                + " field. Make sure that field exists and given type and actual field types are the same");
    }

    /**
     * Logs a failed hidden-method call, naming the method as the caller wrote it.
     */
    private static void logMethodAccessError(String methodName) {
        GDLog.log(12, TAG + ": Can't access "
                + methodName
                + " method. Make sure that method name exists and parameter and return types are valid.");
    }

    /**
     * Logs a class that could not be found, for getColumnText.
     */
    private static void logClassAccessError(String className) {
        GDLog.log(12, TAG + ": Can't access "
                + className
                + " class. Make sure that class exists ");
    }

    /**
     * Logs a constructor that could not be called, for createSuggestionsAdapter.
     */
    private static void logConstructorAccessError(String constructorName) {
        GDLog.log(12, TAG + ": Can't access "
                + constructorName
                + " class. Make sure that class exists and constructor name and parameters are valid.");
    }
}
