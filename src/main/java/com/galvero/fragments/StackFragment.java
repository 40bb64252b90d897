/*
 * Runs a card-stack screen for sorting photos: swiping the front card left or right moves through
 * the stack, up deletes the photo, down tags it, and a tap opens a detail screen. Moves on the
 * front image start a drag whose listener is given this fragment. The onSwipe methods animate the
 * cards and then pass the action to StackPresenter, which holds this fragment as its IStackView.
 * Navigation takes two steps: a handler stores a NavigateTo value and calls applyChanges, and the
 * EndApplyingChanges handler later opens that destination. While mIsLockedUI is set, deleting,
 * tagging, tag-row and menu actions are ignored.
 */
package com.galvero.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.CardView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.galvero.GalveRo;
import com.galvero.R;
import com.galvero.activities.HomeActivity;
import com.galvero.activities.TagsActivity;
import com.galvero.data.GlobalEnums;
import com.galvero.data.GlobalEnums.Category;
import com.galvero.data.GlobalEnums.ErrorType;
import com.galvero.data.GlobalEnums.Screen;
import com.galvero.data.GlobalEnums.SystemTags;
import com.galvero.eventbus.EndApplyingChanges;
import com.galvero.eventbus.EndBackupPhotoEvent;
import com.galvero.listeners.DragListenerHorizontal;
import com.galvero.listeners.DragListenerVertical;
import com.galvero.managers.DBManager;
import com.galvero.managers.ImageManager;
import com.galvero.managers.ScreenManager;
import com.galvero.model.Action;
import com.galvero.model.PMError;
import com.galvero.model.ddbb.Photo;
import com.galvero.model.ddbb.Tag;
import com.galvero.presenters.StackPresenter;
import com.galvero.services.ServiceManager;
import com.galvero.utils.AnalyticsWrapper;
import com.galvero.utils.ImageUtils;
import com.galvero.utils.Logger;
import com.galvero.utils.MathUtils;
import com.galvero.utils.NetworkUtils;
import com.galvero.utils.fonts.CustomTypeFaceSpan;
import com.galvero.views.IStackView;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class StackFragment extends BackupBaseFragment implements IStackView {

    private static final String TAG = "StackFragment";
    private static final String KEY_COME_FROM_HOME = "KEY_COME_FROM_HOME";
    /**
     * Argument key for the Tag passed to newInstance; a null value here marks a stack opened from
     * the camera, as onCreate decides.
     */
    private static final String KEY_TAG = "KEY_TAG";

    /**
     * The three cards: front is the photo in view, back is the next photo, faded in by alpha as
     * the front leaves, and previous sits one screen width off to the left so a right swipe can
     * slide it in.
     */
    private CardView mFrontCard;
    private CardView mBackCard;
    private CardView mPreviousCard;
    private MenuItem mMenuItemUndo;
    private StackPresenter mPresenter;
    private GestureDetector mGestureDetector;
    /**
     * Set by lockUI and unlockUI; while true, vertical swipes snap back and the create-tag button,
     * tag buttons and menu items do nothing.
     */
    private boolean mIsLockedUI = false;
    private DBManager dbManager;
    private HorizontalScrollView mScroll;
    private LinearLayout tagRow1;
    private View overlayOverBlur;
    private ImageView imgBackground;
    private ImageView imgCreateTag;
    private TextView txtCreateTag;
    private ImageView mFrontCardIcon;
    private ImageView mFrontCardImage;
    /**
     * True when no Tag argument was given; it selects the camera-stack analytics names and is
     * passed to every canEdit call.
     */
    private boolean comeFromCamera;
    /**
     * Touch-down position on the front image; ACTION_MOVE measures the drag from here.
     */
    private float downX;
    private float downY;
    private FrameLayout btnCreateTag;
    private FrameLayout deleteArea;
    private FrameLayout tagArea1;
    private FrameLayout tagArea2;
    private TextView txtTagArea;
    /**
     * Swipe animation lengths in milliseconds, read from integer resources in onCreate; they also
     * bound the play-time range used when scaling card alpha.
     */
    private int duration;
    private int duration_swipe_vertical;
    /**
     * Direction of the last completed swipe; setCard uses it to choose whether the back card's or
     * the previous card's drawable can be reused for the new front card.
     */
    private boolean mIsGoingForward;
    /**
     * Mirrors the presenter's search state through setFindingPictures; onStart keeps the waiting
     * dialog up while it is true.
     */
    private boolean mIsFindingUnsortedPictures = false;
    /**
     * Set when returning from tag search or the detail screen; it forces the next setCard to load
     * the image through ImageManager instead of reusing a neighbour's drawable, and setCard clears
     * it there.
     */
    private boolean mIsComingFromDetail = false;
    /**
     * Destination to open once the presenter's changes are applied; read by the EndApplyingChanges
     * handler and by onCreateView for jump-to.
     */
    private NavigateTo mNavigateTo = NavigateTo.NOWHERE;
    /**
     * Tag-row button whose background was last set to pressed, so a click on another tag can reset
     * it.
     */
    private View mLastTagSelected = null;

    /**
     * Pass null to open the stack of camera photos; any Tag opens that tag's stack. The Tag is
     * stored in the arguments as a Serializable and read again in onCreate, onCreateView and
     * onActivityResult.
     */
    public static StackFragment newInstance(Tag tag) {

        StackFragment myFragment = new StackFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_TAG, tag);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        this.setHasOptionsMenu(true);
        comeFromCamera = getArguments().getSerializable(KEY_TAG) == null;
        if (comeFromCamera) {
            AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendView(Screen.CAMSTACK_SCREEN.getName());
        } else {
            AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendView(Screen.STACK_SCREEN.getName());
        }

        duration = getResources().getInteger(R.integer.wait_swipe_completed_horizontal);
        duration_swipe_vertical = getResources().getInteger(R.integer.wait_swipe_completed_vertical);

        dbManager = new DBManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_stack, container, false);
        setUpToolbar(view);

        imgBackground = (ImageView) view.findViewById(R.id.background_img);
        tagRow1 = (LinearLayout) view.findViewById(R.id.tags_row_1);

        btnCreateTag = (FrameLayout) view.findViewById(R.id.btn_create_tag);
        btnCreateTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The search screen opens only after canEdit succeeds. The lock is checked inside
                // the callback, so it reflects the state when canEdit answers, not when the button
                // was tapped.
                mPresenter.canEdit(getActivity(), comeFromCamera, new NetworkUtils.OnNetworkCompleted() {
                    @Override
                    public void onSuccess() {
                        if (!mIsLockedUI) {
                            mPresenter.navigateToSearchTag();
                        }
                    }

                    @Override
                    public void onFailure() {
                        GalveRo.getDialogManager().showNoInternetConnection(getActivity());
                    }
                });


            }
        });
        txtCreateTag = (TextView) view.findViewById(R.id.text_search);
        imgCreateTag = (ImageView) view.findViewById(R.id.image_search);
        overlayOverBlur = view.findViewById(R.id.overlay_over_blur);

        mFrontCard = (CardView) view.findViewById(R.id.front);
        mFrontCardImage = (ImageView) mFrontCard.findViewById(R.id.image);
        mFrontCardIcon = (ImageView) mFrontCard.findViewById(R.id.icon);
        mBackCard = (CardView) view.findViewById(R.id.back);
        mPreviousCard = (CardView) view.findViewById(R.id.previous);
        // Parks the previous card one screen width to the left, fully off screen, until a right
        // swipe slides it back to x = 0.
        mPreviousCard.setX(-GalveRo.getScreenWidth());
        deleteArea = (FrameLayout) view.findViewById(R.id.delete_area);
        tagArea1 = (FrameLayout) view.findViewById(R.id.tag_area_1);
        tagArea2 = (FrameLayout) view.findViewById(R.id.tag_area_2);
        txtTagArea = (TextView) tagArea2.findViewById(R.id.txt_tag_area);

        this.mScroll = (HorizontalScrollView) view.findViewById(R.id.scrollView);

        // SingleTapConfirm answers true only for a single tap, which lets the touch listener tell
        // taps from drags.
        mGestureDetector = new GestureDetector(getActivity(), new SingleTapConfirm());

        setConfiguration(view);
        // The starting index comes from HomeActivity only when this view is rebuilt after a
        // jump-to navigation. mNavigateTo still holds SCREEN_JUMP_TO then because the field lives
        // with the fragment instance, and the cast requires the host to be HomeActivity in that
        // case.
        int jumpToIndex = 0;
        if (mNavigateTo == NavigateTo.SCREEN_JUMP_TO) {
            jumpToIndex = ((HomeActivity)getActivity()).index;
        }
        // A new presenter is built on each view creation, starting at jumpToIndex, which is 0
        // unless returning from jump-to.
        mPresenter = new StackPresenter(getActivity(), dbManager, (Tag) getArguments().getSerializable(KEY_TAG), this, jumpToIndex);

        return view;
    }

    /**
     * Installs touch handling on the front card image. The drag listener is set on the whole root
     * view, so a drag can end anywhere on screen.
     */
    private void setConfiguration(final View view) {

        mFrontCard.findViewById(R.id.image).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // A single tap opens the photo detail; otherwise the movement decides the drag direction
                if (mGestureDetector.onTouchEvent(ev)) {
                    // Taps on the end-of-stack card, where the index equals the photo count, are
                    // consumed but open nothing.
                    if (mPresenter.getIndex() < mPresenter.getPhotosSize()) {
                        if (comeFromCamera) {
                            AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(Category.CAMERA_STACK.getName(), GlobalEnums.Action.CAM_STACK_PHOTO.getName());
                        } else {
                            AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(Category.UNSORTED_STACK.getName(), GlobalEnums.Action.UNSORTED_PHOTO.getName());
                        }
                        // Navigation is deferred: the detail screen opens from the
                        // EndApplyingChanges handler once the changes are applied.
                        mNavigateTo = NavigateTo.SCREEN_DETAIL;
                        mPresenter.applyChanges();
                    }
                    return true;
                } else {
                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            Logger.debug("MotionEvent.ACTION_DOWN");
                            // Returning true for ACTION_DOWN keeps the following ACTION_MOVE
                            // events coming to this listener.
                            downX = ev.getX();
                            downY = ev.getY();
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            Logger.debug("MotionEvent.ACTION_MOVE");
                            // Deltas are start minus current, so a positive currentX means the
                            // finger moved left. Example: down at x = 500 and now at x = 380 gives
                            // currentX = 120; if the vertical delta is smaller and 120 exceeds
                            // minDeltaRequired, a leftward drag starts.
                            float currentX = downX - ev.getX();
                            float currentY = downY - ev.getY();
                            int minDeltaRequired = getResources().getInteger(R.integer.min_delta_horizonta_vertical);
                            // The larger of the two deltas picks the axis, and nothing starts
                            // until that delta passes the resource threshold.
                            if (Math.abs(currentX) > Math.abs(currentY)) {
                                if (Math.abs(currentX) > minDeltaRequired) {
                                    // Finger moved right: a TO_RIGHT drag always starts here, and
                                    // canSwipeRight is passed to the listener rather than checked
                                    // in this method.
                                    if (currentX < 0) {
                                        view.setOnDragListener(new DragListenerHorizontal(getActivity(), mFrontCard, mBackCard, mPreviousCard, DragListenerHorizontal.TO_RIGHT, StackFragment.this, mPresenter.canSwipeRight()));
                                        // The drag carries empty clip data and a shadow built from
                                        // a new blank View instead of the card; the listener is
                                        // given the card views themselves.
                                        ClipData data = ClipData.newPlainText("", "");
                                        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(new View(getActivity()));
                                        view.startDrag(data, shadowBuilder, view, 0);
                                    } else if (currentX > 0) {
                                        // A leftward drag starts only when canSwipeVertical
                                        // returns true, the same check that gates up and down
                                        // drags.
                                        if (mPresenter.canSwipeVertical()) {
                                            view.setOnDragListener(new DragListenerHorizontal(getActivity(), mFrontCard, mBackCard, mPreviousCard, DragListenerHorizontal.TO_LEFT, StackFragment.this, mPresenter.canSwipeRight()));
                                            ClipData data = ClipData.newPlainText("", "");
                                            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(new View(getActivity()));
                                            view.startDrag(data, shadowBuilder, view, 0);
                                        }
                                    }
                                }
                            } else {
                                if (Math.abs(currentY) > minDeltaRequired) {
                                    if (mPresenter.canSwipeVertical()) {
                                        view.setOnDragListener(new DragListenerVertical(getActivity(), mFrontCard, mBackCard, StackFragment.this));
                                        ClipData data = ClipData.newPlainText("", "");
                                        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(new View(getActivity()));
                                        view.startDrag(data, shadowBuilder, view, 0);
                                    }
                                }
                            }
                            // A move that starts no drag falls through to return false.
                            break;
                    }
                }

                return false;
            }
        });
    }

    /**
     * Fills one card view with a photo. For the front card after a swipe, the drawable already
     * shown on the back card (forward) or the previous card (backward) is reused; undo, the first
     * load after returning from another screen, and the other cards go through ImageManager. The
     * tag label is then set up in a separate lookup. Each callback checks isAdded because it can
     * arrive after the fragment is detached.
     */
    public void setCard(final CardView card, final Photo photo, final boolean fromUndo) {
        if (isAdded()) {
            final View frameTag = card.findViewById(R.id.layout_tag);
            final ImageView imageRemove = (ImageView) card.findViewById(R.id.img_remove_tag);
            final TextView tagName = (TextView) card.findViewById(R.id.tv_tag_name);
            final ImageView notBackedUp = (ImageView) card.findViewById(R.id.not_backed_up);

            // The spinner stays until updateCardStatus or the failure branch hides it.
            card.findViewById(R.id.stack_progress_bar).setVisibility(View.VISIBLE);

            // The neighbour cards' drawables are captured so one of them can be shown on the front
            // card without a reload.
            Drawable backCardDrawable = ((ImageView) mBackCard.findViewById(R.id.image)).getDrawable();
            Drawable previousCardDrawable = ((ImageView) mPreviousCard.findViewById(R.id.image)).getDrawable();

            // Puts the cards back at rest after a swipe animation: front at 0,0 and opaque, back
            // transparent, previous off screen, drag overlays cleared.
            relocateCards();

            // Example: after a left swipe mIsGoingForward is true, so the new front photo, already
            // drawn on the back card, is shown from that drawable at once.
            if (card == mFrontCard && backCardDrawable != null && !mIsComingFromDetail && mIsGoingForward && !fromUndo) {
                ((ImageView) mFrontCard.findViewById(R.id.image)).setImageDrawable(backCardDrawable);
                updateCardStatus(card, photo, notBackedUp, backCardDrawable, frameTag);
            } else if (card == mFrontCard && previousCardDrawable != null && !mIsComingFromDetail && !mIsGoingForward && !fromUndo) {
                ((ImageView) mFrontCard.findViewById(R.id.image)).setImageDrawable(previousCardDrawable);
                updateCardStatus(card, photo, notBackedUp, previousCardDrawable, frameTag);
            } else {
                // Cleared here so only one load after returning from another screen bypasses the
                // reuse.
                mIsComingFromDetail = false;

                ImageManager.setImage(getActivity(), (ImageView) card.findViewById(R.id.image), photo, false, new ImageManager.OnImageLoaded() {

                    @Override
                    public void onSuccess(GlideDrawable resource) {

                        if (isAdded()) {
                            updateCardStatus(card, photo, notBackedUp, resource, frameTag);
                        }
                    }

                    @Override
                    public void onFailure(ErrorType errorType) {
                        if (isAdded()) {
                            // Without a drawable the badge is placed at the card's corner offset
                            // rather than at the image's corner.
                            card.findViewById(R.id.stack_progress_bar).setVisibility(View.GONE);
                            if (!photo.data.backedUp) {
                                notBackedUp.setVisibility(View.VISIBLE);
                            } else {
                                notBackedUp.setVisibility(View.GONE);
                            }
                            int offset = getResources().getDimensionPixelOffset(R.dimen.spacing_small);
                            notBackedUp.setX(offset);
                            notBackedUp.setY(offset);

                            int iconId;
                            int titleId;
                            int subtitleId;
                            // NOT_BACKED_UP and NO_INTERNET get their own messages; every other
                            // error type shows the deleted-photo message.
                            switch (errorType) {
                                case NOT_BACKED_UP:
                                    iconId = R.drawable.cant_find;
                                    titleId = R.string.title_no_cloud;
                                    subtitleId = R.string.subtitle_no_cloud;
                                    break;
                                case NO_INTERNET:
                                    iconId = R.drawable.alert;
                                    titleId = R.string.title_no_internet;
                                    subtitleId = R.string.subtitle_no_internet;
                                    break;
                                default:
                                    iconId = R.drawable.cant_find;
                                    titleId = R.string.title_deleted;
                                    subtitleId = R.string.subtitle_deleted;
                                    break;
                            }

                            // The special card covers the image area with the icon and texts
                            // chosen above, on the special-card background colour.
                            card.findViewById(R.id.special_card).setVisibility(View.VISIBLE);
                            card.findViewById(R.id.image).setBackgroundColor(getResources().getColor(R.color.background_special_card));
                            ((ImageView) card.findViewById(R.id.image_special)).setImageResource(iconId);
                            ((TextView) card.findViewById(R.id.title)).setText(titleId);
                            ((TextView) card.findViewById(R.id.subtitle)).setText(subtitleId);
                        }
                    }
                });
            }

            // The tag label shows only when the photo has tags and its active tag is not UNSORTED;
            // otherwise it is hidden at once.
            HashMap<String, Boolean> tags = photo.getTagsIds();
            if (tags != null && tags.size() > 0 && !photo.getActiveTagId().equals(SystemTags.UNSORTED.toString())) {
                DBManager dbManager = new DBManager();
                // A failed lookup hides the label, which may still show an earlier photo's tag.
                dbManager.getTagById(photo.getActiveTagId(), new DBManager.OnTagCompleted() {
                    @Override
                    public void onSuccess(final Tag tag) {
                        if (isAdded()) {
                            // The label and its remove button appear only if canEdit succeeds; on
                            // failure the no-connection dialog is shown and the label keeps
                            // whatever visibility it had.
                            mPresenter.canEdit(getActivity(), comeFromCamera, new NetworkUtils.OnNetworkCompleted() {
                                @Override
                                public void onSuccess() {

                                    tagName.setText(tag.data.name);
                                    frameTag.setVisibility(View.VISIBLE);

                                    // Removing the tag hides the label at once and retags the
                                    // photo with a Tag built for UNSORTED, whose tagId is set to
                                    // the same string as its name.
                                    imageRemove.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(Category.CAMERA_STACK.getName(), GlobalEnums.Action.CAM_STACK_UNTAG.getName());
                                            frameTag.setVisibility(View.GONE);
                                            Tag tagUnsorted = new Tag(GlobalEnums.SystemTags.UNSORTED.toString());
                                            tagUnsorted.tagId = GlobalEnums.SystemTags.UNSORTED.toString();
                                            mPresenter.tagPicture(tagUnsorted, true);
                                        }
                                    });
                                }

                                @Override
                                public void onFailure() {
                                    GalveRo.getDialogManager().showNoInternetConnection(getActivity());
                                }
                            });



                        }
                    }

                    @Override
                    public void onFailure(PMError pmError) {
                        frameTag.setVisibility(View.GONE);
                    }

                });
            } else {
                frameTag.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears a card's loading and error state and places its overlays around the drawn image,
     * assuming the drawable sits centred in the card at its intrinsic size. The tag label is
     * capped at the image width minus the paddings_sizes dimension.
     */
    private void updateCardStatus(CardView card, Photo photo, ImageView notBackedUp, Drawable resource, View frameTag) {
        card.findViewById(R.id.stack_progress_bar).setVisibility(View.GONE);
        card.findViewById(R.id.special_card).setVisibility(View.GONE);
        card.findViewById(R.id.image).setBackgroundColor(Color.TRANSPARENT);

        int cardWidth = card.getWidth();
        int cardHeight = card.getHeight();
        // Integer division happens before the float conversion: a 1080-pixel-wide card with a
        // 901-pixel drawable gives (1080 - 901) / 2 = 89, so startX is 89.0.
        float startX = (cardWidth - resource.getIntrinsicWidth()) / 2;
        float startY = (cardHeight - resource.getIntrinsicHeight()) / 2;
        int offset = getResources().getDimensionPixelOffset(R.dimen.spacing_small);
        // The not-backed-up badge sits spacing_small in from the image's top-left corner, not the
        // card's.
        notBackedUp.setX(offset + startX);
        notBackedUp.setY(offset + startY);

        if (!photo.data.backedUp) {
            notBackedUp.setVisibility(View.VISIBLE);
        } else {
            notBackedUp.setVisibility(View.GONE);
        }

        // Set the tag width
        int paddingsSize = getResources().getDimensionPixelOffset(R.dimen.paddings_sizes);
        ((TextView) frameTag.findViewById(R.id.tv_tag_name)).setMaxWidth(resource.getIntrinsicWidth() - paddingsSize);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) frameTag.getLayoutParams();
        // Bottom margin is the gap below the centred image plus spacing_small; for example a
        // 1600-pixel card with a 1200-pixel drawable gives 200 plus spacing_small.
        params.bottomMargin = ((card.getHeight() - resource.getIntrinsicHeight()) / 2 + (int) getResources().getDimension(R.dimen.spacing_small));
        frameTag.setLayoutParams(params);
    }

    /**
     * Shows the given tag name on the front card's label, hiding the label when the name is
     * UNSORTED. The bottom margin comes from ImageUtils.calculateMarginBottom rather than from the
     * drawable size used in updateCardStatus.
     */
    @Override
    public void setTag(String tagName) {
        if (isAdded()) {
            if (tagName.equals(SystemTags.UNSORTED.toString())) {
                mFrontCard.findViewById(R.id.layout_tag).setVisibility(View.GONE);
            } else {
                mFrontCard.findViewById(R.id.layout_tag).setVisibility(View.VISIBLE);
            }
            ((TextView) mFrontCard.findViewById(R.id.tv_tag_name)).setText(tagName);
            LinearLayout ll = (LinearLayout) mFrontCard.findViewById(R.id.layout_tag);

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) ll.getLayoutParams();
            params.bottomMargin = ImageUtils.calculateMarginBottom(getActivity(), mFrontCard);
            ll.setLayoutParams(params);
        }
    }

    /**
     * Completes a leftward swipe: the front card slides one screen width off to the left while the
     * back card fades in, and at the end the presenter is told of the swipe and updates the stack.
     * With withUndoAction the swipe is recorded through addAction and the fade resumes from the
     * back card's current alpha; without it the fade starts from 0.
     */
    @Override
    public void onSwipeLeft(final boolean withUndoAction, final boolean comeFromTag) {

        if (isAdded()) {
            // Marks forward movement so the next setCard can reuse the back card's drawable for
            // the front card.
            mIsGoingForward = true;

            if (comeFromCamera) {
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(Category.CAMERA_STACK.getName(), GlobalEnums.Action.CAM_STACK_NEXT.getName());
            } else {
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(Category.UNSORTED_STACK.getName(), GlobalEnums.Action.UNSORTED_NEXT.getName());
            }

            float lastAlpha;
            if (withUndoAction) {
                mPresenter.addAction(Action.ACTION_TYPE.SWIPE_LEFT);
                lastAlpha = mBackCard.getAlpha();
            } else {
                lastAlpha = 0;
            }

            // Above KitKat the view's own animator is used; KitKat and below use an ObjectAnimator
            // on translationX. Both branches run the same alpha update and make the same presenter
            // calls at the end.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                final float f = lastAlpha;
                mFrontCard.animate().x(-GalveRo.getScreenWidth()).setDuration(duration).setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {

                        // The arguments pair the play-time range 0 to duration with the alpha
                        // range from f to 1 for the back card.
                        float scaledValue = MathUtils.getScaledValue(0, duration, f, 1, valueAnimator.getCurrentPlayTime());
                        Logger.debug("scaledValue - autocomplete left: " + scaledValue);
                        mBackCard.setAlpha(scaledValue);
                    }
                }).withEndAction(new Runnable() {
                    @TargetApi(Build.VERSION_CODES.KITKAT)
                    @Override
                    public void run() {
                        // The view's animator keeps its update listener for later animations on
                        // the same view, such as the reset in onStop, so it is cleared before the
                        // presenter runs.
                        mFrontCard.animate().setUpdateListener(null);
                        mPresenter.swipeLeft();
                        mPresenter.updateStack(comeFromTag);
                    }
                }).start();
            } else {

                ObjectAnimator oa = ObjectAnimator.ofFloat(mFrontCard, View.TRANSLATION_X, -GalveRo.getScreenWidth()).setDuration(duration);

                final float f = lastAlpha;
                oa.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {

                        float scaledValue = MathUtils.getScaledValue(0, duration, f, 1, valueAnimator.getCurrentPlayTime());
                        Logger.debug("scaledValue - autocomplete left: " + scaledValue);
                        mBackCard.setAlpha(scaledValue);
                    }
                });
                oa.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        mPresenter.swipeLeft();
                        mPresenter.updateStack(comeFromTag);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
                oa.start();
            }
        }
    }

    private void relocateCards() {
        onNormal();
        mFrontCard.setX(0);
        mFrontCard.setY(0);
        mFrontCard.setAlpha(1);
        mBackCard.setAlpha(0);
        mPreviousCard.setX(-GalveRo.getScreenWidth());
    }

    /**
     * Completes a rightward swipe: the previous card slides in from the left to x = 0 while the
     * front card fades out, then the presenter steps back. With withUndoAction the swipe is
     * recorded and the fade starts from the front card's current alpha; without it the front fades
     * from fully opaque.
     */
    @Override
    public void onSwipeRight(final boolean withUndoAction) {
        if (isAdded()) {
            // Backward movement lets setCard reuse the previous card's drawable for the new front
            // card.
            mIsGoingForward = false;
            if (comeFromCamera) {
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(Category.CAMERA_STACK.getName(), GlobalEnums.Action.CAM_STACK_PREV.getName());
            } else {
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(Category.UNSORTED_STACK.getName(), GlobalEnums.Action.UNSORTED_PREV.getName());
            }
            float lastAlpha;
            if (withUndoAction) {
                mPresenter.addAction(Action.ACTION_TYPE.SWIPE_RIGHT);
                lastAlpha = mFrontCard.getAlpha();
            } else {
                lastAlpha = 1;
            }

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                final float f = lastAlpha;
                mPreviousCard.animate().x(0).setDuration(duration).setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {

                        // Here the alpha target is 0: the front card fades out as the previous
                        // card covers its place.
                        float scaledValue = MathUtils.getScaledValue(0, duration, f, 0, valueAnimator.getCurrentPlayTime());
                        Logger.debug("scaledValue - autocomplete right: " + scaledValue);
                        if (withUndoAction)
                            mFrontCard.setAlpha(scaledValue);
                        mFrontCard.setAlpha(scaledValue);
                    }
                }).withEndAction(new Runnable() {
                    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                    @Override
                    public void run() {
                        // Clears the kept update listener so later animations of the previous card
                        // do not keep changing the front card's alpha.
                        mPreviousCard.animate().setUpdateListener(null);
                        mPresenter.swipeRight();
                    }
                }).start();
            } else {

                ObjectAnimator oa = ObjectAnimator.ofFloat(mPreviousCard, View.TRANSLATION_X, 0).setDuration(duration);
                final float f = lastAlpha;
                oa.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {

                        float scaledValue = MathUtils.getScaledValue(0, duration, f, 0, valueAnimator.getCurrentPlayTime());
                        Logger.debug("scaledValue - autocomplete right: " + scaledValue);
                        mFrontCard.setAlpha(scaledValue);
                    }
                });
                oa.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        mPresenter.swipeRight();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
                oa.start();
            }
        }
    }

    /**
     * Completes an upward swipe, which deletes the photo. A locked UI just puts the cards back.
     * Otherwise the delete overlay is shown, the front card flies off the top while the back card
     * fades in from its current alpha, and at the end the presenter deletes the photo if canEdit
     * succeeds.
     */
    @Override
    public void onSwipeTop() {
        if (isAdded()) {
            if (mIsLockedUI) {
                relocateCards();
            } else {
                // Deleting moves forward, so the next front card can reuse the back card's
                // drawable.
                mIsGoingForward = true;
                onDelete();

                if (comeFromCamera) {
                    AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(Category.CAMERA_STACK.getName(), GlobalEnums.Action.CAM_STACK_SWUP.getName());
                } else {
                    AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(Category.UNSORTED_STACK.getName(), GlobalEnums.Action.UNSORTED_SWIPEUP.getName());
                }

                final float lastAlpha = mBackCard.getAlpha();
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {

                    mFrontCard.animate().y(-GalveRo.getmScreenHeight()).setDuration(duration_swipe_vertical).setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {

                            // The update can fire after the fragment is detached, so alpha changes
                            // happen only while it is added.
                            if (isAdded()) {
                                float scaledValue = MathUtils.getScaledValue(0, duration_swipe_vertical, lastAlpha, 1, valueAnimator.getCurrentPlayTime());
                                Logger.debug("scaledValue" + scaledValue);
                                mBackCard.setAlpha(scaledValue);
                            }
                        }
                    }).withEndAction(new Runnable() {

                        @Override
                        public void run() {

                            mFrontCard.animate().setUpdateListener(null);

                            // The photo is deleted only after canEdit succeeds. On failure the
                            // no-connection dialog is shown and the cards are put back at rest.
                            mPresenter.canEdit(getActivity(), comeFromCamera, new NetworkUtils.OnNetworkCompleted() {
                                @Override
                                public void onSuccess() {
                                    mPresenter.delete();
                                }

                                @Override
                                public void onFailure() {
                                    GalveRo.getDialogManager().showNoInternetConnection(getActivity());
                                    relocateCards();
                                }
                            });

                            // Clears the delete overlay whatever canEdit answers.
                            onNormal();
                        }
                    }).start();
                } else {
                    ObjectAnimator oa = ObjectAnimator.ofFloat(mFrontCard, View.TRANSLATION_Y, -GalveRo.getmScreenHeight()).setDuration(duration_swipe_vertical);

                    oa.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {

                            if (isAdded()) {
                                float scaledValue = MathUtils.getScaledValue(0, duration_swipe_vertical, lastAlpha, 1, valueAnimator.getCurrentPlayTime());
                                Logger.debug("scaledValue" + scaledValue);
                                mBackCard.setAlpha(scaledValue);
                            }
                        }
                    });
                    oa.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            mPresenter.canEdit(getActivity(), comeFromCamera, new NetworkUtils.OnNetworkCompleted() {
                                @Override
                                public void onSuccess() {
                                    mPresenter.delete();
                                }

                                @Override
                                public void onFailure() {
                                    GalveRo.getDialogManager().showNoInternetConnection(getActivity());
                                }
                            });

                            onNormal();
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                    oa.start();
                }
            }
        }
    }

    /**
     * Completes a downward swipe, which tags the photo. A locked UI just puts the cards back.
     * Otherwise the tag overlay is shown and the front card leaves through the bottom; at the end,
     * if canEdit succeeds, the presenter's selected tag is applied, or the tag search screen opens
     * when no tag is selected.
     */
    @Override
    public void onSwipeBottom() {
        if (isAdded()) {
            if (mIsLockedUI) {
                relocateCards();
            } else {
                mIsGoingForward = true;

                if (comeFromCamera) {
                    AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(Category.CAMERA_STACK.getName(), GlobalEnums.Action.CAM_STACK_SWDOWN.getName());
                } else {
                    AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(Category.UNSORTED_STACK.getName(), GlobalEnums.Action.UNSORTED_SWIPEDOWN.getName());
                }

                // onTag shows the drop area that matches whether a tag is already selected.
                onTag();

                final float lastAlpha = mBackCard.getAlpha();
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {

                    mFrontCard.animate().y(GalveRo.getmScreenHeight()).setDuration(duration_swipe_vertical).setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {

                            if (isAdded()) {
                                float scaledValue = MathUtils.getScaledValue(0, duration_swipe_vertical, lastAlpha, 1, valueAnimator.getCurrentPlayTime());
                                Logger.debug("scaledValue" + scaledValue);
                                mBackCard.setAlpha(scaledValue);
                            }
                        }
                    }).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            mFrontCard.animate().setUpdateListener(null);

                            mPresenter.canEdit(getActivity(), comeFromCamera, new NetworkUtils.OnNetworkCompleted() {
                                @Override
                                public void onSuccess() {
                                    // With no selected tag the photo cannot be tagged directly, so
                                    // the search screen is opened instead.
                                    Tag tag = mPresenter.getSelectedTag();
                                    if( tag != null) {
                                        mPresenter.tagPicture(tag, false);
                                    }
                                    else {
                                        mPresenter.navigateToSearchTag();
                                    }
                                }

                                @Override
                                public void onFailure() {
                                    GalveRo.getDialogManager().showNoInternetConnection(getActivity());
                                    // On failure the cards are reset so the front card comes back
                                    // from below the screen.
                                    relocateCards();
                                }
                            });



                            onNormal();
                        }
                    }).start();
                } else {
                    ObjectAnimator oa = ObjectAnimator.ofFloat(mFrontCard, View.TRANSLATION_Y, GalveRo.getmScreenHeight()).setDuration(duration_swipe_vertical);

                    oa.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {

                            if (isAdded()) {
                                float scaledValue = MathUtils.getScaledValue(0, duration_swipe_vertical, lastAlpha, 1, valueAnimator.getCurrentPlayTime());
                                Logger.debug("scaledValue" + scaledValue);
                                mBackCard.setAlpha(scaledValue);
                            }
                        }
                    });
                    oa.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            mPresenter.canEdit(getActivity(), comeFromCamera, new NetworkUtils.OnNetworkCompleted() {
                                @Override
                                public void onSuccess() {
                                    Tag tag = mPresenter.getSelectedTag();
                                    if( tag != null) {
                                        mPresenter.tagPicture(tag, false);
                                    }
                                    else {
                                        mPresenter.navigateToSearchTag();
                                    }
                                }

                                @Override
                                public void onFailure() {
                                    GalveRo.getDialogManager().showNoInternetConnection(getActivity());
                                }
                            });

                            onNormal();
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                    oa.start();
                }
            }
        }
    }

    /**
     * Shows the tag drag state: a tag icon over the front image, which is darkened, and a drop
     * area. Without a selected tag the create-tag button is highlighted; with one, the second area
     * shows the tag name in styled text.
     */
    @Override
    public void onTag() {

        mFrontCardIcon.setImageResource(R.drawable.tag_drag_icon);
        mFrontCardIcon.setVisibility(View.VISIBLE);
        // Multiplying by grey 123 scales each colour channel to 123/255, about 48%, darkening the
        // photo under the icon.
        mFrontCardImage.setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
        Tag tag = mPresenter.getSelectedTag();
        if( tag == null) {
            btnCreateTag.setBackgroundColor(getActivity().getResources().getColor(R.color.turquoise_snackbar));
            tagArea1.setBackgroundColor(getActivity().getResources().getColor(R.color.dark_button));
        }
        else {

            txtTagArea.setText(getSpannableText(tag.data.name));
            tagArea1.setBackgroundColor(getActivity().getResources().getColor(R.color.turquoise_blue));
            tagArea2.setVisibility(View.VISIBLE);
        }

        tagArea1.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the prompt as the prefix string, a space, and the tag name in quotes, with the prefix
     * in the light font and the rest in the bold font. Both fonts are loaded from assets on each
     * call.
     */
    private SpannableStringBuilder getSpannableText(String tagName) {
        String prefix = getResources().getString(R.string.msg_on_tag_prefix) + " ";
        String text = prefix + "\"" + tagName + "\"";
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/GOTHAM-LIGHT.TTF");
        Typeface font2 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/GOTHAM-BOLD.TTF");
        SpannableStringBuilder SS = new SpannableStringBuilder(text);
        // The light span ends at prefix.length() - 1, before the trailing space. Example: with a
        // prefix of "Tag on " (7 characters), light covers 0 to 6 and bold covers 6 to the end,
        // from the space through the closing quote.
        SS.setSpan(new CustomTypeFaceSpan("", font), 0, prefix.length() - 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        SS.setSpan(new CustomTypeFaceSpan("", font2), prefix.length() - 1, text.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        return SS;
    }

    /**
     * Shows the delete drag state: the delete icon, the same darkening filter onTag uses, and the
     * delete area.
     */
    @Override
    public void onDelete() {
        mFrontCardIcon.setImageResource(R.drawable.delete_drag_icon);
        mFrontCardIcon.setVisibility(View.VISIBLE);
        mFrontCardImage.setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
        deleteArea.setVisibility(View.VISIBLE);
    }

    /**
     * Undoes both drag states: removes the icon and filter, restores the create-tag button's
     * colours and icon, and hides the delete and tag areas.
     */
    @Override
    public void onNormal() {
        mFrontCardIcon.setVisibility(View.GONE);
        mFrontCardImage.setColorFilter(null);
        btnCreateTag.setBackgroundColor(getResources().getColor(R.color.dark_button));
        txtCreateTag.setTextColor(getResources().getColor(R.color.font_light));
        imgCreateTag.setImageResource(R.drawable.magnifying_glass);
        deleteArea.setVisibility(View.GONE);
        tagArea1.setVisibility(View.GONE);
        tagArea2.setVisibility(View.GONE);
    }

    /**
     * Switches the undo icon and its enabled state. The item exists only after
     * onCreateOptionsMenu, so calls before then are ignored.
     */
    @Override
    public void updateMenuItem(boolean active) {
        if (isAdded() && mMenuItemUndo != null) {
            if (active) {
                mMenuItemUndo.setIcon(getResources().getDrawable(R.drawable.undo_icon_2)).setEnabled(true);
            } else {
                mMenuItemUndo.setIcon(getResources().getDrawable(R.drawable.undo_icon_2_inactive)).setEnabled(false);
            }
        }
    }

    /**
     * With show true the front card becomes the end-of-stack card: its image is removed, the
     * special card shows the end message, the blurred background gives way to the gradient, and
     * the tag row and create-tag button are hidden. With false only the button and tag row are
     * shown again; the front card's content is not touched here.
     */
    @Override
    public void showEndOfStack(boolean show) {

        if (isAdded()) {
            if (show) {
                mFrontCard.findViewById(R.id.special_card).setVisibility(View.VISIBLE);
                ((ImageView) mFrontCard.findViewById(R.id.image)).setImageDrawable(null);
                mFrontCard.findViewById(R.id.image).setBackgroundColor(Color.TRANSPARENT);
                ((ImageView) mFrontCard.findViewById(R.id.image_special)).setImageResource(R.drawable.pic);
                ((TextView) mFrontCard.findViewById(R.id.title)).setText(R.string.title_end_of_stack);
                ((TextView) mFrontCard.findViewById(R.id.subtitle)).setText(R.string.msg_end_of_stack);

                imgBackground.setImageResource(R.drawable.gradient_background_list);
                overlayOverBlur.setVisibility(View.GONE);

                mFrontCard.findViewById(R.id.layout_tag).setVisibility(View.GONE);
                mFrontCard.findViewById(R.id.not_backed_up).setVisibility(View.GONE);

                mPreviousCard.setAlpha(1);

                // INVISIBLE rather than GONE keeps their space in the layout.
                btnCreateTag.setVisibility(View.INVISIBLE);
                mScroll.setVisibility(View.INVISIBLE);
            } else {
                btnCreateTag.setVisibility(View.VISIBLE);
                mScroll.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Turns the back card into the end-of-stack card, so it can fade in behind the last photo as
     * that photo is swiped away.
     */
    @Override
    public void setBackcardWithEnd() {
        mBackCard.findViewById(R.id.special_card).setVisibility(View.VISIBLE);
        ((ImageView) mBackCard.findViewById(R.id.image)).setImageDrawable(null);
        ((ImageView) mBackCard.findViewById(R.id.image_special)).setImageResource(R.drawable.pic);
        ((TextView) mBackCard.findViewById(R.id.title)).setText(R.string.title_end_of_stack);
        ((TextView) mBackCard.findViewById(R.id.subtitle)).setText(R.string.msg_end_of_stack);

        mBackCard.findViewById(R.id.image).setBackgroundColor(Color.TRANSPARENT);
        mBackCard.findViewById(R.id.not_backed_up).setVisibility(View.GONE);
        mBackCard.findViewById(R.id.layout_tag).setVisibility(View.GONE);
    }

    /**
     * Sets the screen background from a blurred copy of the photo, with the dark overlay above it.
     * When ImageManager has no bitmap for the photo's internal id, the plain gradient is shown
     * without the overlay. A null photo leaves the background as it is.
     */
    @Override
    public void updateBackgroundImage(Photo photo) {

        if (isAdded() && photo != null) {
            Bitmap imageBlured = ImageManager.getImageForBlured(photo.data.internalId);
            if (imageBlured != null) {

                Bitmap blured = ImageUtils.blurRenderScript(getActivity(), imageBlured, 25);
                overlayOverBlur.setVisibility(View.VISIBLE);
                imgBackground.setImageBitmap(blured);
            } else {
                overlayOverBlur.setVisibility(View.GONE);
                imgBackground.setImageResource(R.drawable.gradient_background_list);
            }
        }
    }

    @Override
    public void setFrontCard(Photo photo, boolean fromUndo) {
        setCard(mFrontCard, photo, fromUndo);
    }

    /**
     * A null photo clears the back card's image and leaves its other views as they were.
     */
    @Override
    public void setBackCard(Photo photo) {

        if (photo != null) {
            setCard(mBackCard, photo, false);
        } else {
            ((ImageView) mBackCard.findViewById(R.id.image)).setImageBitmap(null);
        }
    }

    @Override
    public void setPreviousCard(Photo photo) {
        setCard(mPreviousCard, photo, false);
    }

    /**
     * Hides the front card by alpha only; relocateCards sets it back to 1.
     */
    @Override
    public void setFrontInvisible() {
        mFrontCard.setAlpha(0);
    }

    /**
     * Records the search destination and applies pending changes; TagsActivity opens from the
     * EndApplyingChanges handler with the presenter's current photo.
     */
    @Override
    public void navigateToSearchTag(Photo photo) {

        if (comeFromCamera) {
            AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(Category.CAMERA_STACK.getName(), GlobalEnums.Action.CAM_STACK_SEARCH.getName());
        } else {
            AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(Category.UNSORTED_STACK.getName(), GlobalEnums.Action.UNSORTED_SEARCH.getName());
        }

        mNavigateTo = NavigateTo.SCREEN_SEARCH_TAG;
        mPresenter.applyChanges();
    }

    @Override
    public void hideProgressBar() {
        GalveRo.getDialogManager().hideWaitingDialog();
    }

    private void setUpToolbar(View view) {
        super.generalSetUpToolbar(view).setNavigationIcon(R.drawable.back);
    }

    /**
     * Delivered on the main thread when a photo backup ends; the backed-up photo is handed to the
     * presenter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EndBackupPhotoEvent event) {

        mPresenter.updatePhotos(event.mPhoto);
    }

    /**
     * Second step of every deferred navigation: once changes are applied, the dialog is hidden,
     * the presenter's action counter is reset from the event's action list, and the screen stored
     * in mNavigateTo is opened. NOWHERE opens nothing, and mNavigateTo is not reset here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EndApplyingChanges event) {
        if (isAdded()) {
            hideWaitingDialog();
            mPresenter.restartActionsCounter(event.mActionList);
            switch (mNavigateTo) {
                case SCREEN_STACK_GRID:
                    // A camera stack opens the grid over its own photo ids; any other stack opens
                    // the UNSORTED grid, which matches the menu showing switch-view only for
                    // camera or UNSORTED stacks.
                    if (mPresenter.getTag() == null) {
                        // Stack comming from the camera

                        ScreenManager.navigateToFragment(getActivity(), GridFragment.newInstance(null, null, false, false, mPresenter.getPhotoIds()));
                    } else {
                        Tag tag = new Tag();
                        tag.tagId = GlobalEnums.SystemTags.UNSORTED.toString();
                        tag.data.name = getResources().getString(R.string.unsorted_name);
                        ScreenManager.navigateToFragment(getActivity(), GridFragment.newInstance(null, tag, false, false, null));
                    }
                    break;
                case SCREEN_SEARCH_TAG:
                    // Request code 0 is matched in onActivityResult to read the chosen tag.
                    Bundle args = new Bundle();
                    args.putSerializable("KEY_PHOTO", mPresenter.getCurrentPhoto());
                    ScreenManager.navigateToActivityForResult(this, TagsActivity.class, args, 0);
                    break;
                case SCREEN_DETAIL:

                    // Request code 1 brings back the index the detail screen ended on.
                    ScreenManager.navigateToDetailForResult(this, null, mPresenter.getPhotoIds(), mPresenter.getIndex(), comeFromCamera, 1);
                    break;
                case SCREEN_CAMERA:
                    // Navigate to camera
                    requestCameraPermissions(mPresenter.getTag());
                    break;
                case SCREEN_JUMP_TO:
                    ScreenManager.navigateToFragment(getActivity(), JumpToFragment.newInstance(mPresenter.getIndex(), mPresenter.getPhotoIds()));
                    break;
                case BACK:
                    // Back is replayed on the activity now that the changes are applied, as onBack
                    // set up.
                    getActivity().onBackPressed();
                    break;
            }

        }
    }

    /**
     * Rebuilds the tag row: a 20 dp spacer first, then one button per tag, with the selected tag
     * put at index 1 so it comes first after the spacer. An empty list leaves the row's visibility
     * unchanged. At the end the row scrolls to its start and all three cards are shown, with the
     * back card transparent.
     */
    @Override
    public void populateTagList(ArrayList<Tag> tags) {

        if (isAdded()) {
            // Old buttons are removed so repeated calls do not duplicate the row.
            tagRow1.removeAllViews();
            if(tags.size() > 0) {
                tagRow1.setVisibility(View.VISIBLE);
            }

            View emptyView = new View(getActivity());
            float scale = getResources().getDisplayMetrics().density;
            // Converts dp to pixels with rounding: at density 2.625, 20 * 2.625 + 0.5 = 53.0, so
            // the spacer is 53 px wide.
            int px = (int) (20 * scale + 0.5f);
            emptyView.setLayoutParams(new LinearLayout.LayoutParams(px, 0));
            tagRow1.addView(emptyView);

            for (final Tag tag : tags) {
                View view = getActivity().getLayoutInflater().inflate(R.layout.button_tag1, null);
                TextView tv = (TextView) view.findViewById(R.id.tv_tag);
                tv.setText(tag.data.name);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // A click resets the last highlighted button, then highlights this one
                        // unless its tag was already selected, in which case it is reset, and
                        // passes the tag to selectTag. isTagSelected is read before selectTag, so
                        // the background follows the selection as it was before the click.
                        if (!mIsLockedUI) {
                            if (mLastTagSelected != null && mLastTagSelected != view) {
                                mLastTagSelected.findViewById(R.id.frame_tag).setBackgroundResource(R.drawable.selector_btn_tag);
                            }
                            if (comeFromCamera) {
                                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(Category.CAMERA_STACK.getName(), GlobalEnums.Action.CAM_STACK_TAG.getName());
                            } else {
                                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(Category.UNSORTED_STACK.getName(), GlobalEnums.Action.UNSORTED_TAG.getName());
                            }
                            if (mPresenter.isTagSelected(tag)) {
                                view.findViewById(R.id.frame_tag).setBackgroundResource(R.drawable.selector_btn_tag);
                            } else {
                                view.findViewById(R.id.frame_tag).setBackgroundResource(R.drawable.tag_shape_pressed);
                            }
                            mLastTagSelected = view;
                            mPresenter.selectTag(tag);
                        }

                    }
                });
                // The selected tag goes right after the spacer and is highlighted, and
                // mLastTagSelected points at it so a click on another tag can reset it.
                if (mPresenter.getSelectedTag() != null && mPresenter.getSelectedTag().equals(tag)) {
                    view.findViewById(R.id.frame_tag).setBackgroundResource(R.drawable.tag_shape_pressed);
                    mLastTagSelected = view;
                    tagRow1.addView(view, 1);
                } else {
                    tagRow1.addView(view);
                }
            }

            mScroll.smoothScrollTo(0, 0);

            mFrontCard.setVisibility(View.VISIBLE);
            mPreviousCard.setVisibility(View.VISIBLE);
            mBackCard.setVisibility(View.VISIBLE);
            // The back card starts transparent; the swipe animations fade it in.
            mBackCard.setAlpha(0);
        }
    }

    /**
     * Back is deferred until changes are applied. A camera stack hands its photo ids to GalveRo;
     * any other stack clears them.
     */
    private void onBack() {
        mNavigateTo = NavigateTo.BACK;
        if (mPresenter.isComeFromCamera()) {
            GalveRo.setmPhotos(mPresenter.getPhotoIds());
        } else {
            GalveRo.setmPhotos(null);
        }
        mPresenter.applyChanges();
    }

    /**
     * Shows a short turquoise snackbar at least as tall as the search button, with white text in
     * the light font; the isAdded check keeps getView and the resources available.
     */
    @Override
    public void showSnackBar(String msg) {
        if (isAdded()) {
            Snackbar snackbar = Snackbar.make(getView(), msg, Snackbar.LENGTH_SHORT);
            snackbar.getView().setMinimumHeight((int) getResources().getDimension(R.dimen.height_search_button));
            snackbar.getView().setBackgroundColor(getResources().getColor(R.color.turquoise_snackbar));
            TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            textView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/GOTHAM-LIGHT.TTF"));
            snackbar.show();
        }
    }

    /**
     * Only the front card's badge is hidden; the back and previous cards keep theirs until setCard
     * fills them again.
     */
    @Override
    public void updateBackupStatus() {
        mFrontCard.findViewById(R.id.not_backed_up).setVisibility(View.GONE);
    }

    @Override
    public void showWaitingDialog(boolean withText) {
        GalveRo.getDialogManager().showWaitingDialog(getActivity(), false, withText);
    }

    @Override
    public void hideWaitingDialog() {
        GalveRo.getDialogManager().hideWaitingDialog();
    }

    @Override
    public void lockUI() {
        mIsLockedUI = true;
    }

    @Override
    public void unlockUI() {
        mIsLockedUI = false;
    }

    @Override
    public void setFindingPictures(boolean find) {
        mIsFindingUnsortedPictures = find;
    }

    /**
     * Clears a pending destination so the next EndApplyingChanges opens nothing.
     */
    @Override
    public void setNavigateToNoWhereScreen() {
        mNavigateTo = NavigateTo.NOWHERE;
    }

    /**
     * Each resume reloads the tags, locks the screen to portrait, leaves fullscreen and gives the
     * root view focus so its key listener receives the back key.
     */
    @Override
    public void onResume() {
        super.onResume();
        mPresenter.getAllTags();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ScreenManager.hideFullscreen(getActivity());

        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        // Only the back key's down event is handled, so one press calls onBack
                        // once; the up event falls through to false.
                        case KeyEvent.KEYCODE_BACK:

                            onBack();
                            return true;
                    }
                }
                return false;
            }
        });


    }

    /**
     * Registers for the bus events handled above before anything else here.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);

        // The service is looked up by name; while it runs, neither setAllActionsSaved nor the
        // dialog change happens. setAllActionsSaved is skipped when returning from the tag search,
        // and the dialog stays while the presenter is finding pictures.
        if (!ServiceManager.isServiceRunning(getActivity(), "ApplyChangesService")) {
            if (mNavigateTo != NavigateTo.SCREEN_SEARCH_TAG) {
                mPresenter.setAllActionsSaved();
            }

            if (!mIsFindingUnsortedPictures) {
                hideWaitingDialog();
            }
        }

    }

    /**
     * Leaving the screen resets the drag overlays and card positions, unregisters from the bus,
     * then applies changes. Because the bus is unregistered first, this fragment receives that
     * call's EndApplyingChanges only if onStart has registered it again by the time the event is
     * posted.
     */
    @Override
    public void onStop() {
        super.onStop();

        onNormal();
        mBackCard.setAlpha(0);
        // Animates rather than sets the position, so the front card glides back from wherever a
        // drag left it.
        mFrontCard.animate().x(0).y(0).start();
        deleteArea.setVisibility(View.GONE);

        EventBus.getDefault().unregister(this);

        mPresenter.applyChanges();
    }

    /**
     * Only CAMERA_PERMISSION results reach the base class; any other request code is dropped.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CAMERA_PERMISSION:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Clearing first keeps items from being added twice. The camera item is hidden for a camera
     * stack, switch-view shows only for camera and UNSORTED stacks, and the undo item is kept for
     * updateMenuItem.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        inflater.inflate(R.menu.menu_stack, menu);
        if (mPresenter.isComeFromCamera()) {

            menu.findItem(R.id.action_camera).setVisible(false);
        } else {
            menu.findItem(R.id.action_camera).setVisible(true);
        }

        menu.findItem(R.id.action_switch_view).setVisible(mPresenter.getTag() == null || mPresenter.getTag().tagId.equals(SystemTags.UNSORTED.toString()));

        mMenuItemUndo = menu.findItem(R.id.action_undo);

    }

    /**
     * While the UI is locked every item, home included, is consumed and ignored. Destinations are
     * stored in mNavigateTo and opened after applyChanges; undo acts at once through removeAction.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (!mIsLockedUI) {

            switch (item.getItemId()) {

                case android.R.id.home:
                    if (comeFromCamera) {
                        AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(Category.CAMERA_STACK.getName(), GlobalEnums.Action.CAM_STACK_BACK.getName());
                    } else {
                        AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(Category.UNSORTED_STACK.getName(), GlobalEnums.Action.UNSORTED_BACK.getName());
                    }
                    onBack();
                    break;
                case R.id.action_camera:
                    AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(Category.UNSORTED_STACK.getName(), GlobalEnums.Action.UNSORTED_CAM.getName());
                    mNavigateTo = NavigateTo.SCREEN_CAMERA;
                    mPresenter.applyChanges();
                    break;

                case R.id.action_switch_view:
                    if (comeFromCamera) {
                        AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(Category.CAMERA_STACK.getName(), GlobalEnums.Action.CAM_STACK_GRID.getName());
                    } else {
                        AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(Category.UNSORTED_STACK.getName(), GlobalEnums.Action.UNSORTED_GRID.getName());
                    }
                    mNavigateTo = NavigateTo.SCREEN_STACK_GRID;
                    mPresenter.applyChanges();
                    break;
                case R.id.action_jump_to:
                    mNavigateTo = NavigateTo.SCREEN_JUMP_TO;
                    mPresenter.applyChanges();
                    break;
                case R.id.action_undo:
                    if (comeFromCamera) {
                        AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(Category.CAMERA_STACK.getName(), GlobalEnums.Action.CAM_STACK_UNDO.getName());
                    } else {
                        AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(Category.UNSORTED_STACK.getName(), GlobalEnums.Action.UNSORTED_UNDO.getName());
                    }
                    mPresenter.removeAction();
                    break;
                default:
                    return super.onOptionsItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Handles the two request codes used by the EndApplyingChanges handler. Code 0, tag search:
     * the chosen tag is rebuilt from the extras, selected and applied, and mIsComingFromDetail
     * forces a fresh image load. Code 1, detail: the presenter is rebuilt at the index returned by
     * the detail screen. Any result other than RESULT_OK leaves everything as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                // RESULT_OK is expected to come with an Intent carrying both tag extras.
                Bundle bundle = data.getExtras();
                String tagName = bundle.getString("FIELD_TAG_NAME");
                String tagId = bundle.getString("FIELD_TAG_ID");

                Tag tag = new Tag(tagName);
                tag.tagId = tagId;
                showSnackBar(getString(R.string.image_tagged));
                mIsComingFromDetail = true;
                mPresenter.selectTag(tag);
                mPresenter.tagPicture(tag, false);
            }
        } else if (requestCode == 1) {

            if (resultCode == Activity.RESULT_OK) {

                int index = data.getExtras().getInt("KEY_INDEX");
                mIsComingFromDetail = true;

                Tag tag = mPresenter.getSelectedTag();

                // The new presenter replaces the one built in onCreateView; the selected tag is
                // read from the old one first so it carries over to the new one.
                mPresenter = new StackPresenter(getActivity(), dbManager, (Tag) getArguments().getSerializable(KEY_TAG), this, index);

                if (tag != null) {
                    mPresenter.selectTag(tag);
                }
            }
        }
    }

    /**
     * Reports true only for a completed single tap; every other gesture keeps the
     * SimpleOnGestureListener default of false, so the touch listener treats it as a possible
     * drag.
     */
    private class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return true;
        }
    }

    /**
     * Pending destination stored before applyChanges and acted on by the EndApplyingChanges
     * handler; NOWHERE means nothing to open.
     */
    public enum NavigateTo {
        NOWHERE,
        SCREEN_STACK_GRID,
        SCREEN_CAMERA,
        SCREEN_DETAIL,
        SCREEN_SEARCH_TAG,
        SCREEN_JUMP_TO,
        BACK
    }
}
