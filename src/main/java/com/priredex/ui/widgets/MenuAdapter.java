/*
 * Backs the main menu list. It picks which menu string ids to show, inflates one row per item,
 * and, once every position has a row, chains focus and click or key handling across the rows and
 * the activity's close button. A row's action is chosen from the string id kept in its holder,
 * which calls back into MainActivity or opens a browser. The list view's own key listener moves
 * the selection with the D-pad.
 */
package com.priredex.ui.widgets;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.collect.Maps;
import com.priredex.App;
import com.priredex.R;
import com.priredex.common.utils.Storage;
import com.priredex.ui.activities.main.MainActivity;

import de.blinkt.openvpn.logging.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rx.Emitter;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class MenuAdapter extends BaseAdapter {

    /**
     * The full menu in display order; populateMenuItems copies it and drops only the upgrade entry
     * when the user is premium.
     */
    private static int[] fullMenu = new int[]{
            R.string.menu_halp_me,
            R.string.menu_upgrade,
            R.string.menu_my_acc,
            R.string.menu_preferences,
            R.string.menu_sign_out
    };

    private final MainActivity mainActivity;
    private final ListView listView;
    /**
     * Row views keyed by list position as getView returns them; entries are replaced but never
     * removed, and the focus chain is built only once it holds as many entries as the menu.
     */
    private Map<Integer, View> mappedViews = Maps.newHashMap();

    /**
     * String resource ids of the shown items in display order; the count, each row's text and each
     * row's action all come from this list.
     */
    private List<Integer> menu = new ArrayList<>();
    private final int itemsCount;
    private boolean isPremium = false;
    private Typeface mediumFace;

    public MenuAdapter(MainActivity parent, boolean isPremium, ListView listView) {
        super();

        this.mainActivity = parent;
        this.mediumFace = Typeface.createFromAsset(parent.getAssets(), "fonts/Lato-Medium.ttf");

        this.isPremium = isPremium;
        this.itemsCount = populateMenuItems();

        this.listView = listView;

        // D-pad up and down move the selection by one and clamp it to the list: with four items,
        // down at position 3 stays at 3 and up at 0 stays at 0.
        listView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            int i = listView.getSelectedItemPosition();
                            if (i < menu.size() - 1)
                                ++i;
                            listView.setSelection(i);
                            break;
                        case KeyEvent.KEYCODE_DPAD_UP:
                            i = listView.getSelectedItemPosition();
                            if (i > 0)
                                --i;
                            listView.setSelection(i);
                            break;
                    }
                }
                // Only up and down are consumed; other keys go on to the rows and the activity.
                return keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP;
            }
        });
    }

    @Override
    public int getCount() {
        return menu.size();
    }

    @Override
    public Object getItem(int i) {
        return menu.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0; rows are told apart by position and by the text id in their
        // holder.
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        final int text = menu.get(i);
        ViewHolder viewHolder;
        // A new row gets a holder stored as its view tag, which doActionByView reads later to pick
        // the action; a recycled row reuses the holder it already has.
        if (convertView == null) {
            final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ws_main_menu_item, viewGroup, false);

            viewHolder = new ViewHolder();
            viewHolder.textView = (TextView) view.findViewById(android.R.id.text1);
            viewHolder.textView.setTypeface(this.mediumFace);
            view.setTag(viewHolder);
            convertView = view;
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.textView.setText(text);
        // doActionByView dispatches on textId, so a reused view takes the new item's one.
        viewHolder.textId = text;

        // Because the row is recorded and the chain retried on every bind, the links are rebuilt
        // on each bind after all positions are known.
        mappedViews.put(i, convertView);
        checkIfPossibleSetNextClickListener();

        return convertView;
    }

    /**
     * Links each recorded row to its neighbours and to the close button. On Android TV it attaches
     * a key listener, elsewhere a click listener. Returns early until every menu position has a
     * recorded view.
     */
    private void checkIfPossibleSetNextClickListener() {
        if (mappedViews.size() < menu.size()) {
            LogUtil.logDebug("checkIfPossibleSetNextClickListener exited because *** that's why (we are binding keys only when the whole view will be visible, sorry for that, but I already spent few hours to make this correct on smaller screens)");
            return;
        }
        LogUtil.logDebug("checkIfPossibleSetNextClickListener called and we can bind listeners");

        // Emits one link per row plus one for the close button. With four items this gives five
        // links: row 0 (prev close, next row 1) through row 3 (prev row 2, next close), then close
        // (prev row 3, next row 0). The links are built and applied on the main thread, which
        // alone fills mappedViews and owns the views.
        Observable.<MenuFocusData>create(new Action1<Emitter<MenuFocusData>>() {
            @Override
            public void call(Emitter<MenuFocusData> emitter) {
                View closeMenuButton = mainActivity.findViewById(R.id.menuButtonCloseIt);
                for (int i = 0; i < mappedViews.size(); i++) {
                    View current = mappedViews.get(i);
                    Object tag = current.getTag();
                    // A row without its holder tag gives doActionByView nothing to dispatch on, so
                    // the chain is abandoned and the exception goes to the error callback.
                    if (tag == null) {
                        throw new RuntimeException("some problem with your menu, it not going to be clickable");
                    }
                    // from here working with next view
                    View next = mappedViews.get(i + 1);
                    // Only the last row may lack a next view, and its next becomes the close
                    // button; a gap earlier means some position was never bound.
                    if (next == null) {
                        if (i < menu.size() - 1)
                            throw new RuntimeException("some problem with your menu, it not going to be clickable");
                        next = closeMenuButton;
                    }
                    View previous;
                    if (i == 0) {
                        previous = closeMenuButton;
                    } else {
                        previous = mappedViews.get(i - 1);
                    }

                    emitter.onNext(new MenuFocusData(
                            MenuAdapter.this,
                            current,
                            next,
                            previous
                    ));
                }
                // This closes the loop: from the close button, down goes to the first row and up
                // goes to the last.
                emitter.onNext(new MenuFocusData(
                        MenuAdapter.this,
                        closeMenuButton,
                        mappedViews.get(0),
                        mappedViews.get(mappedViews.size() - 1)
                ));

                emitter.onCompleted();
            }
        }, Emitter.BackpressureMode.NONE)
        .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<MenuFocusData>() {
                    @Override
                    public void call(final MenuFocusData data) {
                        // Each link also sets next's up focus back to current, so the pair can be
                        // walked in both directions.
                        data.current.setNextFocusDownId(data.next.getId());
                        data.current.setNextFocusForwardId(data.next.getId());

                        data.next.setNextFocusUpId(data.current.getId());

                        // On TV the row handles keys itself: back, menu or escape close the menu,
                        // up and down move focus along the chain, and center runs the row's
                        // action. The listener returns true, so every key event on the row is
                        // consumed.
                        if (App.runningOnAndroidTV()) {
                            data.current.setOnKeyListener(new View.OnKeyListener() {
                                @Override
                                public boolean onKey(View v, int keyCode, KeyEvent event) {
                                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                        switch (keyCode) {
                                            case KeyEvent.KEYCODE_BACK:
                                            case KeyEvent.KEYCODE_MENU:
                                            case KeyEvent.KEYCODE_ESCAPE:
                                                mainActivity.onMenuCloseClick(null);
                                                break;
                                            case KeyEvent.KEYCODE_DPAD_DOWN:
                                                data.next.requestFocus();
                                                break;
                                            case KeyEvent.KEYCODE_DPAD_UP:
                                                data.previos.requestFocus();
                                                break;
                                            case KeyEvent.KEYCODE_DPAD_CENTER:
                                                doActionByView(data.current);
                                                break;

                                        }
                                    }
                                    return true;
                                }
                            });
                        } else {
                            data.current.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    doActionByView(data.current);
                                }
                            });
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Errors from building the chain, such as a missing tag or an unbound row,
                        // only reach this log.
                        Log.e("MENUBUTTONS", "42", throwable);
                    }
                });
    }

    /**
     * A view with no tag, or with a tag that is not a ViewHolder, closes the menu. Otherwise the
     * row's string id picks the action, and an id with no case does nothing.
     */
    private void doActionByView(View view) {
        Object rawTag = view.getTag();
        if (rawTag == null) {
            mainActivity.onMenuCloseClick(null);
            return;
        }
        if (!ViewHolder.class.isInstance(rawTag)) {
            mainActivity.onMenuCloseClick(null);
            return;
        }

        ViewHolder tag = (ViewHolder) rawTag;
        switch (tag.textId) {
            case R.string.menu_upgrade:
                mainActivity.onUpgradeClick(view);
                break;
            case R.string.menu_halp_me:
                navigateToUrl(mainActivity.getResources().getString(R.string.url_help));
                break;
            case R.string.menu_my_acc:
                // With a browser installed, the account page opens with the stored session hash
                // appended to its address; otherwise a fixed address opens.
                if (App.getInstance().isBrowserInstalled()) {
                    String session = Storage.session_auth_hash.get();
                    navigateToUrl(mainActivity.getResources().getString(R.string.url_my_account) + session);
                } else {
                    navigateToUrl("https://vpnservice.example");
                }
                break;
            case R.string.menu_preferences:
                // The menu is closed before moving to preferences.
                mainActivity.onMenuCloseClick(null);
                mainActivity.goToPreferences();
                break;
            case R.string.menu_sign_out:
                mainActivity.doLogout(null);
                break;
        }
    }

    private void navigateToUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));

        mainActivity.startActivity(intent);
    }

    /**
     * Rebuilds menu from fullMenu and returns how many items were kept: five for a free user and
     * four for a premium one, since only the upgrade entry is filtered out.
     */
    private int populateMenuItems() {
        int itemCount = 0;
        menu.clear();
        for (int id : fullMenu) {
            if (!isPremium || id != R.string.menu_upgrade) {
                itemCount++;
                menu.add(id);
            }
        }
        return itemCount;
    }

    /**
     * Row tag holding the text view to fill and the string id that doActionByView dispatches on.
     */
    private static class ViewHolder {
        TextView textView;
        int textId;
    }
}
