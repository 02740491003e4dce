/*
 * The one-argument constructor puts the share object into the arguments, and onCreateView reads it
 * back from there. Each target row hands the object to a static SharingView helper together with
 * the host activity, then dismisses the sheet. The empty constructor is the one the framework uses
 * when it recreates the sheet from saved state.
 */
package io.dalvimex.snappy.client.main.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.tencent.mm.sdk.openapi.SendMessageToWX;

import io.dalvimex.snappy.R;

/**
 * Bottom sheet of share targets for a SharingView.ShareObject: WeChat friends, WeChat moments, or
 * the system share chooser. The share object travels in the arguments, so the sheet survives
 * recreation.
 */
public class ShareBottomSheetFragment extends BottomSheetDialogFragment {

    private static final String ARG_SHARE_OBJECT = "shareObject";

    public ShareBottomSheetFragment() {
    }

    public ShareBottomSheetFragment(SharingView.ShareObject shareObject) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_SHARE_OBJECT, shareObject);
        setArguments(args);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share_bottom_sheet, container, false);
        // Missing arguments leave shareObject null. The sheet still shows, but its target rows
        // then only dismiss it.
        SharingView.ShareObject shareObject = getArguments() != null ? getArguments().getParcelable(ARG_SHARE_OBJECT) : null;

        TextView title = view.findViewById(R.id.share_title);
        // Without a title, the text from the layout stays.
        if (shareObject != null && shareObject.title != null) {
            title.setText(shareObject.title);
        }

        view.findViewById(R.id.share_wechat_session).setOnClickListener(v -> {
            // getActivity returns null once the fragment is detached. In that case the share is
            // skipped, but the sheet still closes.
            Activity activity = getActivity();
            if (activity != null && shareObject != null) {
                SharingView.showToWechat(activity, SendMessageToWX.Req.WXSceneSession, shareObject);
            }
            dismiss();
        });
        view.findViewById(R.id.share_wechat_timeline).setOnClickListener(v -> {
            Activity activity = getActivity();
            if (activity != null && shareObject != null) {
                SharingView.showToWechat(activity, SendMessageToWX.Req.WXSceneTimeline, shareObject);
            }
            dismiss();
        });
        view.findViewById(R.id.share_more).setOnClickListener(v -> {
            Activity activity = getActivity();
            if (activity != null && shareObject != null) {
                SharingView.shareMore(activity, shareObject);
            }
            dismiss();
        });
        view.findViewById(R.id.share_cancel).setOnClickListener(v -> dismiss());
        return view;
    }
}
