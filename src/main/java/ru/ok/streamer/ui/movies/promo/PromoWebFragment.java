/*
 * Web page for a promo's localized link, with a JavaScript object named okLive whose createStream
 * and openUrl calls go to the hosting PromoInfoActivity's openCamera and openUrl.
 */
package ru.ok.streamer.ui.movies.promo;

import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import ru.ok.streamer.ui.movies.promo.model.LocalizedText;
import ru.ok.streamer.ui.movies.promo.model.Promo;
import ru.ok.streamer.ui.web.BaseWebFragment;

public class PromoWebFragment extends BaseWebFragment {
  public static PromoWebFragment newInstance(Promo promo) {
    PromoWebFragment fragment = new PromoWebFragment();
    Bundle args = new Bundle();
    args.putParcelable("promo", promo);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  protected void configureWebView(WebView webView) {
    super.configureWebView(webView);
    // The bridge is added after the base setup. Its calls act only when the host is a
    // PromoInfoActivity; under any other activity, or when detached, they do nothing.
    webView.addJavascriptInterface(new Object() {
      @JavascriptInterface
      public void createStream() {
        startCamera();
      }

      @JavascriptInterface
      public void openUrl(String url) {
        openLink(url);
      }

    }, "okLive");
  }

  private Promo getPromo() {
    Bundle args = getArguments();
    return args.getParcelable("promo");
  }

  @Override
  protected String getUrl() {
    // Expects a promo with a link; PromoInfoActivity adds this fragment only in that case.
    LocalizedText link = getPromo().link;
    return link.localize();
  }

  private void startCamera() {
    FragmentActivity activity = getActivity();
    if (activity instanceof PromoInfoActivity) {
      ((PromoInfoActivity) activity).openCamera();
    }
  }

  private void openLink(String url) {
    FragmentActivity activity = getActivity();
    if (activity instanceof PromoInfoActivity) {
      ((PromoInfoActivity) activity).openUrl(url);
    }
  }

}
