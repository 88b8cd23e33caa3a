/*
 * Builds the app download link and opens the ShareSDK one-key share dialog with a caller-supplied
 * title, link and text. Both read the suny_channel resource: buildDownloadUrl puts it in the link
 * path, and showShareDialog uses it to choose which platforms to hide.
 */
package com.renvevik.android.utils;

import android.content.Context;
import android.text.TextUtils;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.alibaba.mobileim.YWChannel;
import com.renvevik.android.R;

public class ShareHelper {
    public final static String iconBaseUrl = ApiEndpoints.iconsBaseUrl;

    public static String buildDownloadUrl(Context context) {
        // With channel zj00100 and stored code ab12, the result is appBaseUrl +
        // "ZJ00100/download?code=ab12"; the code is appended without URL encoding.
        String shareCode = (String) PreferenceHelper.get(context, ApiEndpoints.sharedCodeKey, "");

        String url = ApiEndpoints.appBaseUrl + context.getResources().getString(R.string.suny_channel).toUpperCase() + "/download";

        if (!TextUtils.isEmpty(shareCode)) {
            url = url + "?code=" + shareCode;
        }

        return url;
    }

    public static void showShareDialog(final Context context, final String title, final String url, final String content) {
        String channel = context.getResources().getString(R.string.suny_channel);

        ShareSDK.initSDK(context);
        OnekeyShare oks = new OnekeyShare();
        // These two cases never overlap. When only_qq is "true" and the channel is none of the
        // four listed, four platforms are hidden. The four listed channels hide only SinaWeibo,
        // whatever only_qq says.
        if ("true".equals(context.getResources().getString(R.string.only_qq)) && !channel.equals("zj00100") && !channel.equals("zj00070") && !channel.equals("zj00048") && !channel.equals("zj00072")) {
            oks.addHiddenPlatform("SinaWeibo");
            oks.addHiddenPlatform("Wechat");
            oks.addHiddenPlatform("WechatMoments");
            oks.addHiddenPlatform("WechatFavorite");
        }
        if (channel.equals("zj00100") || channel.equals("zj00070")|| channel.equals("zj00072") || channel.equals("zj00048")) {
            oks.addHiddenPlatform("SinaWeibo");
        }

        oks.disableSSOWhenAuthorize();
        oks.setTitle(title);
        oks.setTitleUrl(url);
        oks.setText(content);
        oks.setImageUrl(ShareHelper.iconBaseUrl + YWChannel.getResources().getString(R.string.share_icon));
        oks.setUrl(url);
        oks.setComment(title);
        oks.setSite(context.getResources().getString(R.string.app_name));
        oks.setSiteUrl(url);

        // 启动分享GUI
        oks.show(context);
    }
}
