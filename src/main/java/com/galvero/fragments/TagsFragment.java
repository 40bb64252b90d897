/*
 * Runs a tag picker for one photo or for none. It lists recent tags, filters them as the user
 * types, and lets the user pick a tag or create a new one; the chosen tag goes to the host
 * TagsActivity. onCreate reads the photo and the more-than-one flag from the arguments.
 * onCreateView builds the views and the presenter and fills the list with recent tags. The
 * presenter watches tags only between onStart and onStop, and it also stops when a tag is chosen.
 * Separate sets of RelativeLayout rules place the results and the thumbnail for landscape and for
 * portrait.
 */
package com.galvero.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.galvero.GalveRo;
import com.galvero.R;
import com.galvero.activities.TagsActivity;
import com.galvero.data.GlobalEnums.Action;
import com.galvero.data.GlobalEnums.Category;
import com.galvero.data.GlobalEnums.ErrorType;
import com.galvero.data.GlobalEnums.Screen;
import com.galvero.data.GlobalEnums.SystemTags;
import com.galvero.managers.DBManager;
import com.galvero.managers.ImageManager;
import com.galvero.model.PMError;
import com.galvero.model.ddbb.Photo;
import com.galvero.model.ddbb.Tag;
import com.galvero.presenters.TagsPresenter;
import com.galvero.utils.AnalyticsWrapper;
import com.galvero.utils.KeyboardUtils;
import com.galvero.utils.NetworkUtils;
import com.galvero.utils.fonts.CustomFontEditText;
import com.galvero.utils.fonts.CustomFontTextView;
import com.galvero.utils.fonts.CustomTypeFaceSpan;
import com.galvero.views.IDialogView;

import java.util.ArrayList;

import org.apmem.tools.layouts.FlowLayout;

public class TagsFragment extends AuthBaseFragment implements IDialogView {

    /**
     * Argument keys written by newInstance and read back in onCreate; both sides must use the same
     * keys.
     */
    public static final String KEY_PHOTO = "KEY_PHOTO";
    public static final String KEY_MORE_THAN_ONE = "KEY_MORE_THAN_ONE";

    /**
     * Built in onCreateView, so onStart, onStop, onDetach and every view callback need the view to
     * exist first.
     */
    private TagsPresenter mPresenter;

    /**
     * A null photo means no thumbnail header is shown. It also changes where the layout rules
     * place the results and whether selection is delayed.
     */
    private Photo mPhoto;
    /**
     * Its only effect is to show the shadow behind the thumbnail.
     */
    private boolean mMoreThanOne;

    private FlowLayout flowLayout;

    private CustomFontTextView title, subtitle, tvOtherOptions;
    private CustomFontTextView tvTagAs;
    private FrameLayout thumbnail;
    private CustomFontEditText etSearch;
    private View clearEdit;

    private ScrollView scrollView;

    /**
     * photo may be null, which gives the title/subtitle header instead of a thumbnail. Photo goes
     * through putSerializable, so it must be Serializable.
     */
    public static TagsFragment newInstance(Photo photo, boolean moreThanOne) {

        Bundle args = new Bundle();
        args.putSerializable(KEY_PHOTO, photo);
        args.putBoolean(KEY_MORE_THAN_ONE, moreThanOne);
        TagsFragment fragment = new TagsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsWrapper
                .getAnalyticsWrapper(getActivity())
                .sendView(Screen.SEARCHTAG_SCREEN.getName());
        // getArguments() is only non-null when the fragment was built through newInstance.
        mPhoto = (Photo) getArguments().getSerializable(KEY_PHOTO);
        mMoreThanOne = getArguments().getBoolean(KEY_MORE_THAN_ONE);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tags, container, false);

        // Init Views
        flowLayout = (FlowLayout) view.findViewById(R.id.container_tags);
        title = (CustomFontTextView) view.findViewById(R.id.title);
        subtitle = (CustomFontTextView) view.findViewById(R.id.subtitle);
        tvTagAs = (CustomFontTextView) view.findViewById(R.id.label_tag_as);
        tvOtherOptions = (CustomFontTextView) view.findViewById(R.id.tv_other_options);
        scrollView = (ScrollView) view.findViewById(R.id.scroll);
        thumbnail = (FrameLayout) view.findViewById(R.id.thumbnail);
        etSearch = (CustomFontEditText) view.findViewById(R.id.et_search);
        // Runs before requestFocus below so the focus listener already exists. Taking focus then
        // hides the header and the other-options label and sends the typing analytics event.
        setUpEditSearch();

        // If a photo is passed fill the header view
        if(mPhoto != null) {
            // Both load callbacks are empty, so the thumbnail becomes visible whether or not the
            // image loads.
            ImageManager.setImage(getActivity(), (ImageView) thumbnail.findViewById(R.id.image), mPhoto, true, new ImageManager.OnImageLoaded() {
                @Override
                public void onSuccess(GlideDrawable resource) { }

                @Override
                public void onFailure(ErrorType errorType) { }
            });
            thumbnail.setVisibility(View.VISIBLE);
            // With a photo, the "tag as" label takes the place of the title and subtitle.
            title.setVisibility(View.GONE);
            subtitle.setVisibility(View.GONE);
            tvTagAs.setVisibility(View.VISIBLE);
            if (mMoreThanOne) {
                thumbnail.findViewById(R.id.thumbnail_shadow).setVisibility(View.VISIBLE);
            }
            etSearch.requestFocus();
        }

        ImageView imgBack = ((ImageView)view.findViewById(R.id.img_back));
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsWrapper
                        .getAnalyticsWrapper(getActivity())
                        .sendEvent(Category.SEARCH_CREATE_TAG.getName(), Action.SEARCH_TAG_BACK.getName());
                goBack();
            }
        });
        clearEdit = view.findViewById(R.id.btn_clear);
        // When the field has focus, clearing it fires the text watcher, which switches back to
        // recent tags. When it has no focus, a tap only focuses the field and opens the keyboard.
        clearEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (etSearch.hasFocus()) {
                    etSearch.setText("");
                } else {
                    etSearch.requestFocus();
                    KeyboardUtils.showKeyboard(getActivity());
                }
            }
        });

        // The presenter is created with the views, so callbacks from it can touch the views
        // inflated here. Tag updates are observed from onStart to onStop.
        mPresenter = new TagsPresenter(this);
        // Fills the list before any text is typed; later fills come from the text watcher and the
        // tag observation.
        mPresenter.getRecentTags();

        // onConfigurationChanged only reports later changes, so the first layout is chosen from
        // the current orientation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Both config methods read scrollView and thumbnail, which are assigned above, so this
            // must run after the views are found.
            setLandscapeConfig();
        } else {
            setPortraitConfig();
        }

        return view;
    }

    // Create the tag from the input from user
    private void createTag(final String tagName) {
        // The network check comes before validation, so empty or reserved names only raise an
        // error alert when a connection is available. Without one, only the no-connection dialog
        // appears.
        NetworkUtils.isNetworkAvailable(getActivity(), new NetworkUtils.OnNetworkCompleted() {
            @Override
            public void onSuccess() {
                // Trimming turns "  Beach  " into "Beach"; a name of only spaces becomes empty and
                // takes the empty-tag alert.
                String tag = tagName.trim();
                if(tag.isEmpty()) {
                    GalveRo
                        .getDialogManager()
                        .showAlertDialog(
                            getActivity(),
                            getString(R.string.title_error_empty_tag),
                            getString(R.string.msg_error_empty_tag)
                    );
                } else if (SystemTags.TRASH.toString().equalsIgnoreCase(tag)
                        || SystemTags.UNSORTED.toString().equalsIgnoreCase(tag)
                        || getString(R.string.unsorted_name).equalsIgnoreCase(tag)) {
                    GalveRo
                        .getDialogManager()
                        .showAlertDialog(
                            getActivity(),
                            getString(R.string.title_error_reserved_tag),
                            getString(R.string.msg_error_reserved_tag)
                    );
                } else {
                    // The waiting dialog is hidden in both callbacks. On failure nothing else
                    // happens, so the user stays on the screen with the text still typed.
                    GalveRo.getDialogManager().showWaitingDialog(getActivity());
                    mPresenter.createTag(tag, new DBManager.OnTagCompleted() {
                        @Override
                        public void onSuccess(Tag data) {
                            GalveRo.getDialogManager().hideWaitingDialog();
                            onTagSelected(data);
                        }
                        @Override
                        public void onFailure(PMError ddbError) {
                            GalveRo.getDialogManager().hideWaitingDialog();
                        }
                    });
                }

            }
            @Override
            public void onFailure() {
                GalveRo.getDialogManager().showNoInternetConnection(getActivity());
            }
        });
    }

    @Override
    public void hideHeader() {
        // Same visibility change as the photo header set in onCreateView, so typing with a photo
        // leaves the header as it was.
        title.setVisibility(View.GONE);
        subtitle.setVisibility(View.GONE);
        tvTagAs.setVisibility(View.VISIBLE);
    }

    @Override
    public void showHeader() {
        title.setVisibility(View.VISIBLE);
        subtitle.setVisibility(View.VISIBLE);
        tvTagAs.setVisibility(View.GONE);
    }

    @Override
    public void hideTagAsLabel() {
        tvTagAs.setVisibility(View.GONE);
    }

    @Override
    public void showTagAsLabel() {
        tvTagAs.setVisibility(View.VISIBLE);
    }

    @Override
    public void populateFlowLayoutWithTags(ArrayList<Tag> tags) {
        // These view callbacks may come after the fragment leaves its activity, when getActivity()
        // would be null; the list is then left as it was.
        if(isAdded()) {
            // Each fill replaces every previous button, including a create button left from an
            // earlier search.
            flowLayout.removeAllViewsInLayout();
            for(final Tag tag : tags) {
                // Inflating with a null parent drops the button's root layout params, so addView
                // gives it the flow layout's defaults.
                View view = getActivity().getLayoutInflater().inflate(R.layout.button_tag, null);
                TextView tv = (TextView) view.findViewById(R.id.tv_tag);
                tv.setText(tag.data.name);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onTagSelected(tag);
                    }
                });
                flowLayout.addView(view);
            }
        }
    }

    @Override
    public void populateFlowLayoutWithTagsAndCreate(ArrayList<Tag> tags, final String newTag) {
        // Builds the list for a typed query: one create button followed by the matching existing
        // tags.
        if(isAdded()) {
            LayoutInflater layoutInflater = getActivity().getLayoutInflater();

            // First button always is the create tag button
            View view = layoutInflater.inflate(R.layout.button_tag, null);
            TextView tv = (TextView) view.findViewById(R.id.tv_tag);
            String prefix = getResources().getString(R.string.prefix_create_tag) + " ";
            // The typed text is shown inside quotes, untrimmed.
            String text = prefix + "\"" + newTag + "\"";

            // Both typefaces are loaded from assets again on every keystroke that reaches this
            // method.
            Typeface gothamLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/GOTHAM-LIGHT.TTF");
            Typeface gothamBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/GOTHAM-BOLD.TTF");
            SpannableStringBuilder SS = new SpannableStringBuilder(text);
            // The light span ends one character short of the prefix, so the trailing space, the
            // quotes and the name are bold. For a prefix "Create " of length 7 and a tag beach,
            // the text has 14 characters: light covers 0–6 ("Create") and bold covers 6–14.
            SS.setSpan (new CustomTypeFaceSpan("" , gothamLight), 0, prefix.length() - 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            SS.setSpan (new CustomTypeFaceSpan("" , gothamBold), prefix.length() - 1, text.length() , Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            tv.setText(SS);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AnalyticsWrapper
                            .getAnalyticsWrapper(getActivity())
                            .sendEvent(Category.SEARCH_CREATE_TAG.getName(), Action.SEARCH_TAG_NEW.getName());
                    // The raw text is passed on; createTag trims it and checks it.
                    createTag(newTag);
                }
            });

            flowLayout.removeAllViewsInLayout();
            flowLayout.addView(view);

            // Add the rest of existing tags
            for(final Tag tag : tags) {
                view = layoutInflater.inflate(R.layout.button_tag, null);
                TextView tvTagItem = (TextView) view.findViewById(R.id.tv_tag);
                tvTagItem.setText(tag.data.name);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Unlike the buttons in populateFlowLayoutWithTags, search results also
                        // hide the keyboard and send a result analytics event before selecting.
                        KeyboardUtils.hideKeyboard(getView());
                        AnalyticsWrapper
                            .getAnalyticsWrapper(getActivity())
                            .sendEvent(Category.SEARCH_CREATE_TAG.getName(), Action.SEARCH_TAG_RESULT.getName());
                        onTagSelected(tag);
                    }
                });
                flowLayout.addView(view);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Tag observation is tied to visibility; onStop undoes it, and so do onDetach and
        // onTagSelected.
        mPresenter.observeTags();
    }

    @Override
    public void onStop() {
        super.onStop();
        mPresenter.removeCallbacks();
    }

    private void setUpEditSearch() {
        // No fullscreen extract editor in landscape, and the keyboard's action key is Done.
        etSearch.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_ACTION_DONE);
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Text of only spaces passes this length check and is rejected later in createTag.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (v.getText().toString().length() > 0) {
                        createTag(v.getText().toString());
                    }
                    // Done is always consumed, even when the field is empty, so it never falls
                    // through to the default action.
                    return true;
                }
                return false;
            }
        });
        etSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // While the field has focus the hint is cleared and the title header and
                // other-options label are hidden.
                if (hasFocus) {
                    AnalyticsWrapper
                            .getAnalyticsWrapper(getActivity())
                            .sendEvent(Category.SEARCH_CREATE_TAG.getName(), Action.SEARCH_TAG_TYPE.getName());

                    hideHeader();
                    tvOtherOptions.setVisibility(View.GONE);
                    etSearch.setHint("");
                } else {
                    // Losing focus always puts back the search icon, even when text remains; the
                    // next text change sets the icon again.
                    etSearch.setHint(getResources().getString(R.string.overlay_search_hint));
                    tvOtherOptions.setVisibility(View.VISIBLE);
                    KeyboardUtils.hideKeyboard(v);
                    etSearch.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.search_tag, 0);
                }
            }
        });
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int i1, int count) {
                // The data source is set before filtering, so an empty query filters the recent
                // tags and any other query filters all tags.
                if (charSequence.length() == 0) {
                    mPresenter.setDataSource(TagsPresenter.SOURCE_RECENT_TAGS);
                    etSearch.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.search_tag, 0);
                } else {
                    mPresenter.setDataSource(TagsPresenter.SOURCE_ALL_TAGS);
                    etSearch.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.clear_text, 0);
                }
                mPresenter.filterTagByName(charSequence.toString());
            }
            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // A back press while the keyboard is open only clears focus, which runs the focus-lost
        // branch above instead of leaving the screen.
        etSearch.setOnEditTextImeBackListener(new CustomFontEditText.EditTextImeBackListener() {
            @Override
            public void onImeBack(CustomFontEditText ctrl, String text) {
                etSearch.clearFocus();
            }
        });
    }

    @Override
    public void onDetach()
    {
        // Stops the presenter once more, for a detach that is not preceded by onStop.
        mPresenter.removeCallbacks();
        super.onDetach();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            setLandscapeConfig();
        } else{
            // In case it is portrait
            setPortraitConfig();
        }
    }

    private void setLandscapeConfig() {
        // Align scrollView to the top, right of the thumbnail if a photo is displayed, otherwise right of the back button
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
        // The same LayoutParams objects are changed in both orientations, so each method must
        // clear the other's rules: addRule with 0 removes a rule. Here ALIGN_PARENT_LEFT is
        // cleared, and the portrait method clears ALIGN_PARENT_TOP.
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        if (mPhoto != null) {
            params.addRule(RelativeLayout.RIGHT_OF, R.id.thumbnail);
        } else {
            params.addRule(RelativeLayout.RIGHT_OF, R.id.img_back);
        }
        scrollView.setLayoutParams(params);

        // Set thumbnail to the top of the screen, right of the back button.
        RelativeLayout.LayoutParams paramsThumbnail = (RelativeLayout.LayoutParams) thumbnail.getLayoutParams();
        // The thumbnail's rules are set even when no photo is shown, since the thumbnail view is
        // always in the layout.
        paramsThumbnail.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        paramsThumbnail.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        paramsThumbnail.addRule(RelativeLayout.RIGHT_OF, R.id.img_back);
        thumbnail.setLayoutParams(paramsThumbnail);
    }

    private void setPortraitConfig() {

        // Release scrollView from the top; place it right of the thumbnail if a photo is displayed, otherwise align it left
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
        // The portrait method removes the top alignment that landscape adds, for both the results
        // and the thumbnail.
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        if (mPhoto != null) {
            params.addRule(RelativeLayout.RIGHT_OF, R.id.thumbnail);
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }
        scrollView.setLayoutParams(params);

        // Align thumbnail to the left edge
        RelativeLayout.LayoutParams paramsThumbnail = (RelativeLayout.LayoutParams) thumbnail.getLayoutParams();
        paramsThumbnail.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        // The thumbnail goes back to the left edge.
        paramsThumbnail.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        thumbnail.setLayoutParams(paramsThumbnail);
    }

    private void goBack() {
        // The keyboard is hidden while the view still exists, before the back press can close the
        // screen.
        KeyboardUtils.hideKeyboard(getView());
        getActivity().onBackPressed();
    }

    private void onTagSelected(final Tag tag) {
        // Callbacks stop first so that tag updates no longer rebuild the list while the screen is
        // closing.
        mPresenter.removeCallbacks();
        // Shows the tag mark on the thumbnail; without a photo the thumbnail is not made visible,
        // so the mark stays unseen.
        thumbnail.findViewById(R.id.tag).setVisibility(View.VISIBLE);
        final Activity activity = getActivity();

        // The tag is passed on only when the host is a TagsActivity; in any other host the
        // selection only stops callbacks and shows the mark.
        if (activity != null && activity instanceof TagsActivity) {
            if (mPhoto != null) {
                // If a photo is being tagged, wait before closing the tags screen.
                Handler handler = new Handler();
                // The Handler runs on the looper of the thread that calls this method. The delay,
                // in milliseconds, comes from an integer resource, so the tag mark on the photo
                // stays visible before the activity acts on the tag.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        ((TagsActivity) activity).onTagSelected(tag);
                    }
                }, getResources().getInteger(R.integer.wait_tag_screen_tagged));
            } else{
                ((TagsActivity) activity).onTagSelected(tag);
            }
        }


    }

}
