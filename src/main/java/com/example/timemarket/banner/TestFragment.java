/*
 * Shows one banner picture in a pager page. On tap it opens ShowBigImage with either a local file
 * Uri for the picture or its remote path. newInstance hands in the Banner, and the saved state
 * keeps it across recreation.
 */
package com.example.timemarket.banner;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.example.timemarket.R;
import com.example.timemarket.activity.ShowBigImage;
import com.example.timemarket.bean.Banner;
import com.example.timemarket.common.ImageManager2;
import com.example.timemarket.common.ImageUtils;

import java.io.File;

public final class TestFragment extends Fragment {

    private static final String KEY_CONTENT = "TestFragment:Content";
    /**
     * Static, so every instance shares it, and the latest newInstance call sets it for all of
     * them.
     */
    private static int height;

    public static TestFragment newInstance(Banner content, int height) {
        TestFragment fragment = new TestFragment();
        // Set on the instance, not in the arguments Bundle, so a fragment the system recreates
        // gets it back only through onSaveInstanceState.
        fragment.mContent = content;
        TestFragment.height = height;
        return fragment;
    }

    private Banner mContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system with no content: it comes back from the saved state.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CONTENT)) {
            mContent = (Banner) savedInstanceState.getSerializable(KEY_CONTENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root of the banner_item layout must be an ImageView for this cast to succeed.
        ImageView image = (ImageView) LayoutInflater.from(getActivity()).inflate(R.layout.banner_item, null);
        // 下载图片
        ImageManager2.from(getActivity()).displayImage(image, mContent.getUrl(), R.drawable.banner_default);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = mContent.getAction();
                url = url.substring(url.indexOf("$") + 1);
                Intent intent = new Intent(getActivity(), ShowBigImage.class);
                intent.putExtra("isBanner", true);
                String filePath = ImageUtils.getImagePath(url);
                File file = new File(filePath);
                // When a copy exists at the local path ImageUtils gives for this url, ShowBigImage
                // opens it from disk. Otherwise it gets the remote path to load.
                if (file.exists()) {
                    Uri uri = Uri.fromFile(file);
                    intent.putExtra("uri", uri);
                    System.err.println("here need to check why download everytime");
                } else {
                    intent.putExtra("secret", "");
                    intent.putExtra("remotepath", url);
                }
                startActivity(intent);

            }
        });
        return image;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_CONTENT, mContent);
    }
}
