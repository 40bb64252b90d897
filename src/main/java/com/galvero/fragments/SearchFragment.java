/*
 * Runs a search screen in which typed text drives a SearchPresenter and the ISearchView callbacks
 * show the results. An empty field asks the presenter for recent tags, and any other text is sent
 * to filterByWord. populateSearchList fills a vertical list. Tapping a Tag there opens a
 * GridFragment, while tapping any other result shows its photos in an inline grid through
 * populateSearchGrid. The presenter's stage is set to tags, list or grid each time the visible
 * panel changes, and its observers are registered in onResume and removed in onPause.
 */
package com.galvero.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvero.R;
import com.galvero.adapters.GridSearchAdapter;
import com.galvero.adapters.ListSearchAdapter;
import com.galvero.data.GlobalEnums;
import com.galvero.eventbus.SwitchEvent;
import com.galvero.listeners.RecyclerItemClickListener;
import com.galvero.managers.ScreenManager;
import com.galvero.model.PMResult;
import com.galvero.model.ddbb.Tag;
import com.galvero.presenters.SearchPresenter;
import com.galvero.utils.AnalyticsWrapper;
import com.galvero.utils.KeyboardUtils;
import com.galvero.utils.decorators.SpacesItemDecoration;
import com.galvero.utils.fonts.CustomFontEditText;
import com.galvero.utils.fonts.CustomTypeFaceSpan;
import com.galvero.views.ISearchView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class SearchFragment extends AuthBaseFragment implements ISearchView {

    private LinearLayout mEmptyView;
    private RecyclerView mSearchList;
    private RecyclerView mGridView;
    private TextView mTagsTitle;
    /**
     * Created in onCreateView, so it is null before the view exists.
     */
    private SearchPresenter mPresenter;
    /**
     * Replaced on every non-empty list, and the list click handler reads from whichever adapter is
     * current when the tap happens.
     */
    private ListSearchAdapter mAdapter;
    /**
     * Kept so the previous grid touch listener can be detached before a new one is attached, which
     * stops taps from firing several handlers.
     */
    private RecyclerItemClickListener recyclerItemClickListener;
    /**
     * Same role as the grid listener, but for the result list.
     */
    private RecyclerItemClickListener searchListItemClickListener;
    private CustomFontEditText mEdit;
    private ImageView back;



    public SearchFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onOptionsItemSelected receives the toolbar home item.
        setHasOptionsMenu(true);
        AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendView(GlobalEnums.Screen.SEARCH_SCREEN.getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        mSearchList = (RecyclerView) view.findViewById(R.id.search_list);
        mSearchList.setLayoutManager(new LinearLayoutManager(getActivity()));
        mSearchList.setItemAnimator(new DefaultItemAnimator());

        mGridView = (RecyclerView) view.findViewById(R.id.grid_view);
        // The column count comes from a resource, so it can differ per screen configuration.
        mGridView.setLayoutManager(new GridLayoutManager(getActivity(),
                getResources().getInteger(R.integer.grid_columns_search)));
        mGridView.addItemDecoration(new SpacesItemDecoration(
                getResources().getDimensionPixelSize(R.dimen.spacing_grid_view)));

        mTagsTitle = (TextView)view.findViewById(R.id.title_tags);

        mEmptyView = (LinearLayout) view.findViewById(R.id.empty_view);


        mEdit = (CustomFontEditText) view.findViewById(R.id.et_search);

        back = (ImageView) view.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        View clear = view.findViewById(R.id.btn_clear);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the text watcher with an empty string, which reloads the
                // recent tags.
                mEdit.setText("");
            }
        });

        // The text watcher set up here reads mPresenter only when it fires, so the presenter
        // assigned just below must exist before the field's text first changes.
        setupEdit();

        mPresenter = new SearchPresenter(getActivity(), this);

        return view;
    }

    private void setupEdit() {
        // Shows a Done action and keeps the keyboard from switching to the full-screen extracted
        // editor.
        mEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_DONE);
        mEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard is hidden for any editor action. Only Done is reported as handled,
                // so other actions fall through to the default behaviour.
                KeyboardUtils.hideKeyboard(getView());
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    return true;
                }
                return false;
            }
        });

        mEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.SEARCH.getName(),
                            GlobalEnums.Action.SEARCH_TYPE.getName());
                    // The clear icon appears on focus only when there is text to clear.
                    if (mEdit.getText().toString().length() > 0) {
                        mEdit.setCompoundDrawablesWithIntrinsicBounds(0,
                                0, R.drawable.clear_text, 0);
                    }
                }

                else {
                    // Losing focus always hides the keyboard and removes the clear icon.
                    KeyboardUtils.hideKeyboard(v);
                    mEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }

            }
        });

        mEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // Any edit leaves grid mode, so the screen returns to the list or tags view.
                mGridView.setVisibility(View.GONE);
                // An empty field restores the tags title and asks for the locally stored recent
                // tags instead of filtering.
                if (s.length() == 0) {
                    mEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    mTagsTitle.setVisibility(View.VISIBLE);
                    mTagsTitle.setText(getString(R.string.title_tags));
                    mPresenter.getRecentTagsLocal();
                }
                else {
                    // The icon is shown only while focused, which keeps it consistent with the
                    // focus listener.
                    if (mEdit.hasFocus())
                        mEdit.setCompoundDrawablesWithIntrinsicBounds(0,
                                    0, R.drawable.clear_text, 0);

                    mPresenter.filterByWord(s.toString());
                    mTagsTitle.setVisibility(View.GONE);
                }


            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Clearing focus on IME back triggers the focus listener, which hides the keyboard and the
        // clear icon.
        mEdit.setOnEditTextImeBackListener(new CustomFontEditText.EditTextImeBackListener() {
            @Override
            public void onImeBack(CustomFontEditText ctrl, String text) {
                mEdit.clearFocus();
            }
        });
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.SEARCH.getName(),
                        GlobalEnums.Action.SEARCH_BACK.getName());
                getActivity().onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void populateSearchList(ArrayList<PMResult> searches, boolean isRecentTags) {
        // Case one: recent tags were requested and none exist, so every panel is hidden but the
        // stage still becomes tags. A null list skips this case and falls to the empty view.
        if (isRecentTags && searches != null && searches.size() == 0) {
            mTagsTitle.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.GONE);
            mSearchList.setVisibility(View.GONE);
            mGridView.setVisibility(View.GONE);
            mPresenter.setStage(SearchPresenter.STAGE_TAGS);
        }
        else if (searches != null && searches.size() > 0) {
            mEmptyView.setVisibility(View.GONE);
            mSearchList.setVisibility(View.VISIBLE);
            if (isRecentTags) {
                mTagsTitle.setVisibility(View.VISIBLE);
                mPresenter.setStage(SearchPresenter.STAGE_TAGS);
            }
            else {
                mPresenter.setStage(SearchPresenter.STAGE_LIST);
            }
            mAdapter = new ListSearchAdapter(getActivity(), searches, isRecentTags);
            mSearchList.setAdapter(mAdapter);
            // The old listener is detached before a new one is built, so only one handler stays
            // attached to the list.
            mSearchList.removeOnItemTouchListener(searchListItemClickListener);
            searchListItemClickListener = new RecyclerItemClickListener(getActivity(), mSearchList,
                    new RecyclerItemClickListener.OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            mEdit.clearFocus();
                            PMResult result = mAdapter.getItemAt(position);
                            // Tags open a separate grid screen. Every other result records its
                            // text on the presenter and is shown in this fragment's grid.
                            if (result instanceof Tag) {
                                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.SEARCH.getName(),
                                        GlobalEnums.Action.SEARCH_RECENT.getName());
                                ScreenManager.navigateToFragment(getActivity(), GridFragment.newInstance(null, (Tag) result,
                                        false, true, null));
                            }
                            else {
                                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.SEARCH.getName(),
                                        GlobalEnums.Action.SEARCH_RESULT.getName());
                                mPresenter.setResult(result.toString());
                                populateSearchGrid(result);
                            }
                        }

                        @Override
                        public void onLongItemClick(View view, int position) {}
                    });
            mSearchList.addOnItemTouchListener(searchListItemClickListener);
        }
        else {
            mSearchList.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void populateSearchGrid(final PMResult result) {
        mPresenter.setStage(SearchPresenter.STAGE_GRID);
        // The title is the prefix, a space, and then the result text in quotes.
        String prefix = getString(R.string.prefix_search_result) + " ";
        String postfix = "\"" + result.toString() + "\"";
        String text = prefix + postfix;

        // Both typefaces are loaded from the assets on every call.
        final Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/GOTHAM-LIGHT.TTF");
        final Typeface font2 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/GOTHAM-BOLD.TTF");

        SpannableStringBuilder SS = new SpannableStringBuilder(text);
        // The light span covers the prefix without its trailing space, the bold span runs from
        // that space to the end. For example, if the prefix string were "Results", prefix would be
        // "Results " with length 8, giving light on 0 to 7 and bold from 7 onward.
        SS.setSpan(new CustomTypeFaceSpan("", font), 0, prefix.length() - 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        SS.setSpan(new CustomTypeFaceSpan("", font2), prefix.length()-1, text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        mTagsTitle.setText(SS);
        mTagsTitle.setVisibility(View.VISIBLE);
        mSearchList.setVisibility(View.GONE);
        mGridView.setVisibility(View.VISIBLE);

        mGridView.setAdapter(new GridSearchAdapter(getActivity(), result.getPhotosInArray()));
        // Drops the grid listener from any earlier result before attaching one bound to this
        // result.
        mGridView.removeOnItemTouchListener(recyclerItemClickListener);
        recyclerItemClickListener = new RecyclerItemClickListener(getActivity(), mSearchList, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.SEARCH.getName(),
                        GlobalEnums.Action.SEARCH_PICRESULT.getName());
                // Opens the detail view with this result's photo array and the tapped index.
                ScreenManager.navigateToDetail(SearchFragment.this, null, result.getPhotosInArray(), position, false);

            }

            @Override
            public void onLongItemClick(View view, int position) {

            }
        });
        mGridView.addOnItemTouchListener(recyclerItemClickListener);
    }


    @Override
    public void clearGridView() {
        // Swaps in an empty adapter, so the grid shows nothing but stays configured.
        mGridView.setAdapter(new GridSearchAdapter(getActivity(), new ArrayList<>()));
    }

    private void onBackPressed() {
        // Back works in two steps. If the grid is visible it returns to the list; otherwise it
        // leaves the screen.
        if (mGridView.isShown()) {
            AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.SEARCH.getName(),
                    GlobalEnums.Action.SEARCH_RETURN.getName());
            mGridView.setVisibility(View.GONE);
            mSearchList.setVisibility(View.VISIBLE);
            mTagsTitle.setVisibility(View.GONE);
        }
        else {
            // When hosted inside HomeFragment, the screen posts a switch event instead of popping
            // the activity back stack.
            Fragment parent = getParentFragment();
            if (parent != null && parent instanceof HomeFragment) {
                KeyboardUtils.hideKeyboard(getView());
                EventBus.getDefault().post(new SwitchEvent(2));
            }
            else {
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.SEARCH.getName(),
                        GlobalEnums.Action.SEARCH_BACK.getName());
                getActivity().onBackPressed();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The root view must be focusable and focused for its key listener to receive the hardware
        // back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                // Only key-down is handled, so a single press does not run onBackPressed a second
                // time on key-up.
                if( event.getAction() == KeyEvent.ACTION_DOWN) {
                    if( keyCode == KeyEvent.KEYCODE_BACK ) {
                        onBackPressed();
                        return true;
                    }
                }
                return false;
            }
        });
        // Loads the tag, date and location lists first, then registers observers, which onPause
        // removes. This keeps observation limited to the resumed state.
        mPresenter.getTags();
        mPresenter.getDateList();
        mPresenter.getLocationList();

        mPresenter.observeTags();
        mPresenter.observeDates();
        mPresenter.observeLocations();
    }

    @Override
    public void onPause() {
        super.onPause();
        mPresenter.removeObservers();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fullscreen mode is turned off every time the fragment becomes visible.
        ScreenManager.hideFullscreen(getActivity());
    }
}
