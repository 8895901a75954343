// Stand-in for the VK Android SDK (a remote sign-in and API service); see README.md.
package com.vk.sdk.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiPhoto;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** Shows the post and the first attached image; Post sends wall.post, Cancel cancels. */
public class VKShareDialog extends DialogFragment {
    public interface VKShareDialogListener {
        void onVkShareComplete(int postId);

        void onVkShareCancel();

        void onVkShareError(VKError error);
    }

    VKShareDialogBuilder builder;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ArrayList<CharSequence> lines = new ArrayList<>();
        for (CharSequence line : new CharSequence[] {builder.text, builder.linkTitle, builder.link}) {
            if (line != null) {
                lines.add(line);
            }
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                .setMessage(TextUtils.join("\n", lines))
                .setPositiveButton("Post", (d, which) -> post())
                .setNegativeButton("Cancel", (d, which) -> builder.listener.onVkShareCancel());
        // Only the first image is shown, and no image is uploaded or attached: post() sends only
        // the uploaded photos and the link, where the VK dialog uploads these images and attaches
        // them to the post.
        if (builder.images != null) {
            ImageView image = new ImageView(getActivity());
            image.setImageBitmap(builder.images[0].mImageData);
            dialog.setView(image);
        }
        return dialog.create();
    }

    private void post() {
        ArrayList<String> attachments = new ArrayList<>();
        for (VKApiPhoto photo : builder.photos) {
            attachments.add("photo" + photo.id);
        }
        if (builder.link != null) {
            attachments.add(builder.link);
        }
        VKParameters parameters = new VKParameters();
        if (builder.text != null) {
            parameters.put("message", builder.text);
        }
        parameters.put("attachments", TextUtils.join(",", attachments));
        final VKShareDialogListener listener = builder.listener;
        new VKRequest("wall.post", parameters).executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    listener.onVkShareComplete(new JSONObject(response.responseString).getJSONObject("response").getInt("post_id"));
                } catch (JSONException e) {
                    onError(new VKError(VKError.VK_REQUEST_HTTP_FAILED, e.toString()));
                }
            }

            @Override
            public void onError(VKError error) {
                listener.onVkShareError(error);
            }
        });
    }
}
