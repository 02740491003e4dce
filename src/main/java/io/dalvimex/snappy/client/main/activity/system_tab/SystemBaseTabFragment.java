/*
 * Provides the shared base for tab fragments. It owns a blocking view controller for loading
 * overlays, keeps lifecycle flags, and reports tab visibility to a host that implements
 * OnFragmentInteractionListener. Subclasses build their layout in doViewCreate; onCreateView then
 * requires that layout to contain a ViewGroup with id snappy_view_root and gives it to the
 * controller as its root. showLoading and hideLoading keep a counter, so overlapping loads hide
 * the overlay only when the last one ends.
 */
package io.dalvimex.snappy.client.main.activity.system_tab;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.util.SnappyBlockingViewController;
import io.dalvimex.snappy.util.SnappyBlockingViewControllerDelegate;

public abstract class SystemBaseTabFragment extends Fragment implements SnappyBlockingViewControllerDelegate {

    protected SystemBaseTabFragment.OnFragmentInteractionListener mListener;
    private SnappyBlockingViewController blockingViewController;
    protected boolean isInitialized = false;
    protected boolean isDetached = false;
    protected boolean isViewInitialized = false;

    private int loadingCounter = 0;

    protected SystemBaseTabFragment(boolean showLoadingByDefault) {
        // The controller is built in the constructor, before any view exists; its root is supplied
        // later in onCreateView.
        blockingViewController = new SnappyBlockingViewController(false, showLoadingByDefault, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isInitialized = true;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View parentView = doViewCreate(inflater, container, savedInstanceState);
        // Any ViewGroup passes this check. A missing view or one that is not a group throws a
        // RuntimeException, so a subclass layout without snappy_view_root fails at view creation.
        View view = parentView.findViewById(R.id.snappy_view_root);

        if (view instanceof ViewGroup) {
            this.blockingViewController.setRootView((ViewGroup) view);
        } else {
            throw new RuntimeException("Fragments inheriting  " + SystemBaseTabFragment.class.getSimpleName() + "must have a Relative layout with the id R.id.snappy_view_root");
        }
        // Set only after the root is handed over, so subclasses that check it know their view
        // fields are filled.
        isViewInitialized = true;
        return parentView;
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);

        // Only becoming visible is reported; becoming hidden sends nothing.
        if (isVisibleToUser) {
            if (mListener != null) {
                mListener.onFragmentSelected(this);
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        isDetached = false;
        super.onAttach(context);
        // The host becomes the listener only if it implements the interface; otherwise mListener
        // stays null and visibility goes unreported.
        if (context instanceof SystemBaseTabFragment.OnFragmentInteractionListener) {
            mListener = (SystemBaseTabFragment.OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        isDetached = true;
        super.onDetach();
        mListener = null;
    }


    public boolean isSnappyDetached() {
        return this.isDetached;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // All three flags reset, so later isViewInitialized checks skip view work.
        isDetached = true;
        isViewInitialized = false;
        isInitialized = false;
    }


    @Override
    public Context getDelegateContext() {
        return getContext();
    }

    @Override
    public Activity getDelegateActivity() {
        return getActivity();
    }

    protected abstract View doViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    //from SnappyBlockingViewControllerDelegate
    @Override
    public boolean handleOnInternetStatusChange(boolean isOnline) {
        return false;
    }

    @Override
    public boolean handleOnBluetoothStatusChange() {
        return false;
    }

    @Override
    public void onBlockingViewShown() {

    }

    @Override
    public void onBlockingViewHidden() {

    }

    public void showLoading() {
        loadingCounter++;
        blockingViewController.showLoading();
    }

    public void hideLoading() {

        // Two showLoading calls make the count 2. The first hideLoading leaves 1 and the overlay
        // stays; the second reaches 0 and hides it. An extra hide is clamped back to 0 and calls
        // hideLoading on the controller again.
        loadingCounter--;

        if (loadingCounter < 0) {
            loadingCounter = 0;
        }

        if (loadingCounter == 0) {
            blockingViewController.hideLoading();
        }
    }


    /**
     * Returns false by default; subclasses override it to report an action bar.
     */
    public boolean hasActionBar() {
        return false;
    }

    public abstract void onSelected();

    public abstract void onRefresh(boolean hard);

    public interface OnFragmentInteractionListener {

        void onFragmentCreated(SystemBaseTabFragment fragment);

        void onFragmentSelected(SystemBaseTabFragment fragment);
    }

}
