package com.valtebex.ibxmodule;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.valtebex.ibxmodule.listener.IOpenWXMiniProgramListener;

/**
 * 显示 H5 入口页面的 WebView；H5 通过 JavaScript 接口 "ibxsdk" 请求打开微信小程序
 */
public class IBXFragment extends Fragment {
    private static final String KEY_URL = "url";
    private static final String JS_INTERFACE = "ibxsdk";
    private WebView webView;

    public static IBXFragment getInstance(String url) {
        IBXFragment fragment = new IBXFragment();
        Bundle arguments = new Bundle();
        arguments.putString(KEY_URL, url);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(inflater.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside this WebView, not in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(this, JS_INTERFACE);
        webView.loadUrl(requireArguments().getString(KEY_URL));
        return webView;
    }

    /**
     * Back goes back in the page's history; with none left the activity finishes.
     */
    public void onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return;
        }
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Called by the H5 page: hands the mini program to the host's listener, if one is set.
     */
    @JavascriptInterface
    public void openWXMiniProgram(String userName, String path) {
        IOpenWXMiniProgramListener listener = IBXSdk.getInstance().getOpenWXMiniProgramListener();
        if (listener != null) {
            listener.openMiniProgram(userName, path);
        }
    }
}
