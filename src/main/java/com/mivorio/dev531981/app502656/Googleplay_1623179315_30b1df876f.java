package com.mivorio.dev531981.app502656;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Googleplay_1623179315_30b1df876f {
  public Googleplay_1623179315_30b1df876f() {
    super();
  }

  public void runIntent(Context context) {
    Resources res = context.getApplicationContext().getResources();

    String subLink = res.getString(R.string.Googleplay_1623179315_30b1df876f_sublink);

    if (BrowserIntents.isAmazon()) {
      String appId = BrowserIntents.extractAppId(subLink);
      // With no id no link can be built, so only a toast is shown.
      if (appId.length() > 0) {
        BrowserIntents.openLink(context,
                                "amzn://apps/" + appId,
                                "http://www.amazon.com/gp/mas/dl/" + appId);
      }
      else {
        Toast.makeText(context,
                       R.string.unable_to_open_market_link,
                       Toast.LENGTH_SHORT).show();
      }
    }
    else if (BrowserIntents.isChromebook()) {
      String appId = BrowserIntents.resolveMarketId(context, subLink);
      // A null or empty result opens nothing and shows no message.
      if (appId != null && !appId.equals("")) {
        BrowserIntents.openLink(context, appId, appId);
      }
    }
    else {
      // Google Play
      String uri = "market://" + subLink;
      String url = "http://play.google.com/store/";
      // details? and developer? suffixes go under store/apps/ over http, dev? under store/apps/
      // over https, and anything else straight under store/.
      if (subLink.startsWith("details?")
      || subLink.startsWith("developer?")) {
        url = "http://play.google.com/store/apps/";
      }
      else if (subLink.startsWith("dev?")) {
        url = "https://play.google.com/store/apps/";
      }
      url += subLink;

      BrowserIntents.openLink(context, uri, url);
    }
  }
}
