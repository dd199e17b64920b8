/*
 * newInstance stores the five values in the fragment's arguments, which the framework keeps when
 * it recreates the fragment. onCreateView reads them back by the same literal keys to fill the
 * title and age views and load the web view.
 */
package com.mivorio.dev711371.app835458;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One page of the item pager: the item's title, its age and its content in a web view (an
 * ExtendedWebView, so that WebViewPager lets it scroll sideways first). With openLinkInApp the web
 * view shows the item's link instead.
 */
public class RSSContentFragment extends Fragment {

    public static RSSContentFragment newInstance(String title, String link, String content, String timeAgo, boolean openLinkInApp) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("link", link);
        args.putString("content", content);
        args.putString("timeAgo", timeAgo);
        args.putBoolean("openLinkInApp", openLinkInApp);
        RSSContentFragment fragment = new RSSContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rss_content_page, container, false);
        Bundle args = getArguments();
        // Read before the branch because it is both the page to open and the base URL for the
        // content.
        String link = args.getString("link");
        ((TextView) view.findViewById(R.id.title)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.date)).setText(args.getString("timeAgo"));
        ExtendedWebView webView = (ExtendedWebView) view.findViewById(R.id.webview);
        // Falls back to the stored content when the link is null or empty, even with openLinkInApp
        // set.
        if (args.getBoolean("openLinkInApp") && link != null && !link.isEmpty()) {
            webView.loadUrl(link);
        } else {
            // The link is the base URL, so relative links and images in the content resolve
            // against the item's page.
            webView.loadDataWithBaseURL(link, args.getString("content"), "text/html", "utf-8", null);
        }
        return view;
    }
}
